/*
 * Sends one command per task over its own connection. doInBackground builds the bytes, opens a
 * socket to the car on port 8080 and writes them. onPostExecute, on the main thread, reports "ok"
 * or "error" to the CarConnectionWatcherRace and then closes that socket.
 */
package ru.dalnotia.wificardriver;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.util.Log;

import java.io.DataOutputStream;
import java.net.Socket;
import java.nio.charset.Charset;

public class SocketSenderRace extends AsyncTask<String, Void, String> {

	private final String LOG_SENDER = "log_socket_send_race";

	private final String ip = DivisionCarApp.getCarIp();
	private final int port = 8080;

	private final String commandRelayBegin = ":01100001000204";
	private final String commandRelayEnd = "D0FB\r\n";

	private final String commandSoundBegin = ":010F00010018037E";
	private final String commandSoundPlayPrefix = "04A1";
	private final String commandSoundLevelPrefix = "03A7";
	private final String commandSoundModePrefix = "03A9";
	private final String commandSoundStop = "02A4";
	private final String commandSoundEnd = "7E\r\n";

	private Socket socket = null;

	CarConnectionWatcherRace connectionEngine;

	protected SocketSenderRace(CarConnectionWatcherRace ccwr) {
		connectionEngine = ccwr;
	}

	@Override
	protected String doInBackground(String... args) {
		byte[] output = makeByteOutput(args);
		String result;

		// A failed open and a failed stream setup both end as "error", the same as a failed write.
		socket = SocketHelper.openSocket(ip, port);
		
		if(socket != null) { //open socket ok
			
			DataOutputStream dOut = SocketHelper.setOutputStream(socket);
			if(dOut != null) { //DataOutObject ok
			
				final String message = new String(output);
				Log.d(LOG_SENDER, "Start write buffer: " + message);
	
				result = SocketHelper.writeBytes(dOut, output); // if result = "error", connection failed.
				
			} else { //DataOutObject error
				result = "error";
			}
		} else { //open socket error
			result = "error";
		}
		
		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(null);

		// Both outcomes are reported, so the watcher also hears of each successful write.
		switch(result) {
			case "ok":
				connectionEngine.connectionOK();
				break;
				
			case "error":
				connectionEngine.connectionFailed();
				break;
		}
		
		// Closing after reporting means each command leaves no connection open once it is
		// delivered.
		SocketHelper.closeSocket(socket);
	}

	/**
	 * args[0] picks the frame, and every key here except sound_stop also needs args[1]. sound_play
	 * takes the clip code itself: "0004" gives ":010F00010018037E" + "04A1" + "0004" + "7E\r\n".
	 * An unknown key yields an empty array.
	 */
	@SuppressLint("NewApi")
	private byte[] makeByteOutput(String... args) {
		String command = "";
		switch (args[0]) {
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
				
			case "sound_play":
				command = commandSoundBegin + commandSoundPlayPrefix + args[1] + commandSoundEnd;
				break;
		
		// relays
			case "relay":
				command = commandRelayBegin + args[1] + commandRelayEnd;
				break;
		}

		return command.getBytes(Charset.forName("UTF-8"));
	}
}
