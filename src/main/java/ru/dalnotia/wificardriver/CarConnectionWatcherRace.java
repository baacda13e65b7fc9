/*
 * Keeps a socket link to the car open and, while connected, sends a relay state every 50 ms from
 * one Handler. The constructor and the reopen timer start a ConnectionOpener. connectionSet and
 * connectionFailed post messages, so connect and disconnect handling, the blinking status label
 * and the send loop all run on the handler's thread. Each loop tick either sends the one waiting
 * external command from the two-slot buffer or asks CarControllerCommandsRace for a fresh joystick
 * state. close stops the timers and turns off reopening, and on a live link sends the last
 * commands before it drops the stream and socket.
 */
package ru.dalnotia.wificardriver;

import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.io.DataOutputStream;
import java.net.Socket;

public class CarConnectionWatcherRace {
	
	private final String LOG_CONNECTION_WATCH_RACE = "log_connection_watch_race";
	/**
	 * Message codes for the handler. connectionSet and connectionFailed send them, so the state
	 * changes happen on the handler's thread.
	 */
	private final int CONNECTION_SET = 0, CONNECTION_FAILED = 1;
	
	/**
	 * Holds this instance so the anonymous Runnables, where this means the Runnable, can pass the
	 * watcher to ConnectionOpener and SocketSender.
	 */
	private CarConnectionWatcherRace watcher = this;
	private DataOutputStream outStream;
	private Handler handler;
	private Object object;
	private Socket socket = null;
	
	private CarControllerCommandsRace commandsEngine;
	/**
	 * Slot 0 is the command type and slot 1 its data. An empty type means nothing is waiting. Only
	 * one command fits, so a second externalCommand before the next tick replaces the first.
	 */
	private String[] extCommandBuffer;
	
	private boolean connected = false;
	private boolean connectionReopen = true;
	
	private static int CONNECT_REOPEN_DELAY = 3000;
	private static int CONNECT_BLINK_DELAY = 500;
	private static int COMMANDS_DELAY = 50;
	
	
	private TextView tv_connect;
	private final String ip = DivisionCarApp.getCarIp();
	private final String port = "8080";

	protected CarConnectionWatcherRace(TextView tvConnect){
		Log.d(LOG_CONNECTION_WATCH_RACE, "create::");
		// A Handler built with no Looper argument binds to the thread running the constructor,
		// which must have one. The TextView calls made through it also need the UI thread.
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what){
				case CONNECTION_SET: //SOCKET CONNECTION SUCCEEDED
					// The connected guard makes a repeated success message do nothing, so the send
					// loop is posted only once.
					if(!connected){
						connected = true;
						handler.removeCallbacks(connectReopener);
						handler.removeCallbacks(connectionFailedBlink);
						handler.post(commandsSender);
						setVisual();
						// Queues the volume command, which the send loop picks up on its first
						// tick instead of a joystick state.
						sendCarSettings();
					}
					break;
				case CONNECTION_FAILED: //SOCKET CONNECTION FAILED
						if(connected){
							handler.removeCallbacks(commandsSender);
							connected = false;
							setVisual();
						}
						// After close sets connectionReopen to false, a failure no longer
						// schedules another attempt. Otherwise the next try starts 3000 ms later.
						if(connectionReopen){
							handler.postDelayed(connectReopener, CONNECT_REOPEN_DELAY);
						}
					break;
				}
			}
		};
		
		commandsEngine = new CarControllerCommandsRace();
		tv_connect = tvConnect;
		extCommandBuffer = new String[2];
		cleanExtBuffer();
		object = new Object();
		setVisual();
		ConnectionOpener cOpener = new ConnectionOpener(watcher);
		cOpener.execute(ip, port);
	}

	protected void close(){
		Log.d(LOG_CONNECTION_WATCH_RACE, "close::");
		handler.removeCallbacks(commandsSender);
		handler.removeCallbacks(connectReopener);
		handler.removeCallbacks(connectionFailedBlink);
		// Holds the calling thread for up to 75 ms after the timers are removed, since nothing
		// here calls notify on this object.
		synchronized(object){
			try { object.wait(75); } catch (InterruptedException e) { Log.d(LOG_CONNECTION_WATCH_RACE, "close:: InterruptedException:: " + e.getMessage()); }
		}
		DivisionCarApp.isPowerRelayON = false;
		connectionReopen = false;
		// The zero relay command goes out only on a live connection, after a waiting external
		// command (such as sound_stop) and before the stream and socket are dropped.
		if(connected){
			if(!extCommandBuffer[0].equals("")) new SocketSender(watcher, outStream).execute(extCommandBuffer[0], extCommandBuffer[1]);
			sendZeroCommand();
			synchronized(object){
				try { object.wait(75); } catch (InterruptedException e) { Log.d(LOG_CONNECTION_WATCH_RACE, "close:: InterruptedException:: " + e.getMessage()); }
			}
			outStream = null;
			SocketHelper.closeSocket(socket);
			socket = null;
		}
	}
	
	@Override
	protected void finalize(){
		Log.d(LOG_CONNECTION_WATCH_RACE, "finalize::");
	}
	
	private void sendZeroCommand(){
		SocketSender socketSender = new SocketSender(watcher, outStream);
		String zeroCommand = "00000010";
		socketSender.execute("relay", zeroCommand);
	}
	
//PUBLIC INTERFACE
	public void connectionSet(DataOutputStream dOut, Socket s){
		outStream = dOut;
		socket = s;
		handler.obtainMessage(CONNECTION_SET).sendToTarget();
	}
	
	public void connectionFailed(){
		handler.obtainMessage(CONNECTION_FAILED).sendToTarget();
	}
	
	public void connectionOK(){
	}
	
	public void externalCommand(String type, String data){
			extCommandBuffer[0] = type;
			extCommandBuffer[1] = data;
	}
//PRIVATE FIELDS	
	
	private Runnable connectReopener = new Runnable() {
		
		@Override
		public void run() {
			ConnectionOpener cOpener = new ConnectionOpener(watcher);
			cOpener.execute(ip, port);
		}
	};
	
	private Runnable connectionFailedBlink = new Runnable() {
		
		@Override
		public void run() {
			if(tv_connect.getVisibility() == View.INVISIBLE){
				tv_connect.setVisibility(View.VISIBLE);
			}else{
				tv_connect.setVisibility(View.INVISIBLE);
			}
			// Flips visibility every 500 ms until setVisual or a connect success removes the
			// callback.
			handler.postDelayed(this, CONNECT_BLINK_DELAY);
		}
	};
	
	private Runnable commandsSender = new Runnable() {
		
		@Override
		public void run() {
			// It is rescheduled before the send, so ticks start 50 ms apart whatever the send
			// below takes.
			handler.postDelayed(this, COMMANDS_DELAY);
			SocketSender socketSender = new SocketSender(watcher, outStream);
			// An empty type means no external command is waiting, so the current joystick relay
			// state is sent. sound_stop goes out with empty data.
			if(extCommandBuffer[0].equals("")){
				commandsEngine.newState();
				String fCommand = commandsEngine.formatCommand();
				socketSender.execute("relay", fCommand);
			}else{
				socketSender.execute(extCommandBuffer[0], extCommandBuffer[1]);
				cleanExtBuffer();
			}
		}
	};
	
//PRIVATE METHODS	
	private void cleanExtBuffer(){
		extCommandBuffer[0] = "";
		extCommandBuffer[1] = "";
	}
	
	private void sendCarSettings(){
		// The volume becomes upper-case hex padded to two digits: 10 gives A and then 0A, and 255
		// gives FF.
		String carVolume = Integer.toHexString(DivisionCarApp.settings_carVolume).toUpperCase();
		if(carVolume.length() == 1) carVolume = "0" + carVolume;
		externalCommand("sound_lvl", carVolume);
	}
	
	private void setVisual(){
		if(connected){
			// On connect, the blink is removed and the label is left visible. On disconnect, the
			// blink starts and toggles from the label's current visibility.
			handler.removeCallbacks(connectionFailedBlink);
			tv_connect.setTextColor(Color.YELLOW);
			tv_connect.setText("connected");
			tv_connect.setVisibility(View.VISIBLE);
		}else{
			tv_connect.setTextColor(Color.RED);
			tv_connect.setText("connect");
			handler.post(connectionFailedBlink);
		}
	}
}
