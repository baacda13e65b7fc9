/*
 * Sends one text command per task. doInBackground builds the bytes from a command key, opens a
 * fresh socket to the car address on port 8080, writes them and returns "ok" or "error".
 * onPostExecute runs on the main thread, reports only failures to the CarConnectionWatcher and
 * then closes the socket held in the socket field, so every command uses its own short-lived
 * connection.
 */
package ru.dalnotia.wificardriver;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.util.Log;

import java.io.DataOutputStream;
import java.net.Socket;
import java.nio.charset.Charset;

public class SocketSenderOld extends AsyncTask<String, Void, String> {

	private final String LOG_SENDER = "log_socket_send";

	/**
	 * The address is read once, when the task is created, so each command uses the address that is
	 * current at that moment.
	 */
	private final String ip = DivisionCarApp.getCarIp();
	private final int port = 8080;

	/**
	 * Command frames are fixed prefixes and suffixes, and makeByteOutput places the variable part
	 * between them.
	 */
	private final String commandRelayBegin = ":01100001000204";
	private final String commandRelayEnd = "D0FB\r\n";

	private final String commandSoundBegin = ":010F00010018037E";
	private final String commandSoundPlayPrefix = "04A1";
	private final String commandSoundLevelPrefix = "03A7";
	private final String commandSoundModePrefix = "03A9";
	private final String commandSoundStop = "02A4";
	private final String commandSoundEnd = "7E\r\n";

	private final String commandVoltageLvl = ":010300010003FB\r\n";
	private final String commandAccelerometerSettings = ":010F00030002011609FB\r\n";
	private final String commandaccelerometerData = ":01030003000FFB\r\n";

	private Socket socket = null;

	CarConnectionWatcher carConnectionWatcher;

	protected SocketSenderOld(CarConnectionWatcher ccw) {
		carConnectionWatcher = ccw;
	}

	@Override
	protected String doInBackground(String... args) {
		byte[] output = makeByteOutput(args);
		
		String result;

		// The socket is kept in a field because it is closed later, in onPostExecute, after the
		// result is delivered.
		socket = SocketHelper.openSocket(ip, port);
		if (socket != null) {
			DataOutputStream dOut = SocketHelper.setOutputStream(socket);
			if (dOut != null) {
				final String message = new String(output);
				Log.d(LOG_SENDER, "Start write buffer: " + message);
				result = SocketHelper.writeBytes(dOut, output);
			} else {
				result = "error";
			}
		} else {
			result = "error";
		}

		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(null);

		// Success is not reported here; only "error" reaches the watcher.
		switch(result) {
			case "error":
				carConnectionWatcher.connectionFailed();
				break;
		}
		
		SocketHelper.closeSocket(socket);
	}

	/**
	 * args[0] selects the command and must not be null, since a switch on a null string throws;
	 * relay, sound_lvl and sound_mode also need args[1]. For "relay" with args[1] = "0003", the
	 * frame is ":01100001000204" + "0003" + "D0FB\r\n". An unknown key leaves command empty, so
	 * zero bytes are written and writeBytes still reports "ok".
	 */
	@SuppressLint("NewApi")
	private byte[] makeByteOutput(String... args) {
		String command = "";
		switch (args[0]) {
			case "voltage_lvl":
				command = commandVoltageLvl;
				break;

			case "accel_ask":
				command = commandaccelerometerData;
				break;
			
			case "accel_set":
				command = commandAccelerometerSettings;
				break;
		
		// relays
			case "relay":
				command = commandRelayBegin + args[1] + commandRelayEnd;
				break;
	
		// sound commands
			case "sound_stop":
				command = commandSoundBegin + commandSoundStop + commandSoundEnd;
				break;
	
			case "sound_lvl":
				command = commandSoundBegin + commandSoundLevelPrefix + args[1] + commandSoundEnd;
				break;
	
			case "sound_mode":
				command = commandSoundBegin + commandSoundModePrefix + args[1] + commandSoundEnd;
				break;
	
		//---> commands for modes
	
			case "sound_ALARM":
				// Each sound_* mode key below differs only in the fixed four-character code placed
				// between commandSoundPlayPrefix and commandSoundEnd.
				command = commandSoundBegin + commandSoundPlayPrefix	+ "0004" + commandSoundEnd;
				break;
	
			case "sound_alarm_ON":
				command = commandSoundBegin + commandSoundPlayPrefix + "0005" + commandSoundEnd;
				break;
	
			case "sound_alarm_OFF":
				command = commandSoundBegin + commandSoundPlayPrefix + "0006" + commandSoundEnd;
				break;
	
			case "sound_horn_1":
				command = commandSoundBegin + commandSoundPlayPrefix + "0008" + commandSoundEnd;
				break;
	
			case "sound_reverse":
				command = commandSoundBegin + commandSoundPlayPrefix + "0009" + commandSoundEnd;
				break;
	
			case "sound_engineStop":
				command = commandSoundBegin + commandSoundPlayPrefix + "000C" + commandSoundEnd;
				break;
	
			case "sound_engineNoLoad":
				command = commandSoundBegin + commandSoundPlayPrefix + "000B" + commandSoundEnd;
				break;
	
			case "sound_RPM_max":
				command = commandSoundBegin + commandSoundPlayPrefix + "000F" + commandSoundEnd;
				break;
	
			case "sound_engineStart":
				command = commandSoundBegin + commandSoundPlayPrefix + "000E" + commandSoundEnd;
				break;
	
			case "sound_powerUp":
				command = commandSoundBegin + commandSoundPlayPrefix + "0010" + commandSoundEnd;
				break;
	
			case "sound_breaks_short":
				command = commandSoundBegin + commandSoundPlayPrefix + "0011" + commandSoundEnd;
				break;
	
			case "sound_breaks_long":
				command = commandSoundBegin + commandSoundPlayPrefix + "000D" + commandSoundEnd;
				break;
	
			case "sound_horn_2":
				command = commandSoundBegin + commandSoundPlayPrefix + "0012" + commandSoundEnd;
				break;
	
			case "sound_horn_3":
				command = commandSoundBegin + commandSoundPlayPrefix + "0013" + commandSoundEnd;
				break;
	
			case "sound_horn_4":
				command = commandSoundBegin + commandSoundPlayPrefix + "0014" + commandSoundEnd;
				break;
	
			case "sound_speed_up":
				command = commandSoundBegin + commandSoundPlayPrefix + "0001" + commandSoundEnd;
				break;
		}

		// The text is sent as UTF-8 bytes with nothing added; the trailing \r\n comes from the end
		// constants.
		return command.getBytes(Charset.forName("UTF-8"));
	}
}
