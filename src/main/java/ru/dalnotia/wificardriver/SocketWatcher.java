/*
 * Keeps one socket to the car open and polls it for controller replies. SocketOpenThread, started
 * by the constructor and by reopenSocket, opens the socket and reports the outcome to the
 * CarConnectionWatcher. On success it starts SocketWatcherThread, which reads every 100 ms and
 * forwards parsed voltage rows. The socket and doWatchSocket fields are shared across these
 * threads.
 */
package ru.dalnotia.wificardriver;

import android.util.Log;

import java.io.IOException;
import java.net.Socket;

public class SocketWatcher {
	private final int SOCKET_WATCH_DELAY		= 100;
	
	private final String LOG_SOCKET_WATCH		= "log_socket_watch";
	
	private final String ip = DivisionCarApp.getCarIp();
	private final int port = 8080;
	
	/**
	 * The field is volatile so that a stop made on another thread is seen by the polling loop on
	 * its next pass.
	 */
	private volatile boolean doWatchSocket = false;
	private SocketWatcherThread socketWatcherThread;
	
	private Socket socket = null;
    
    private CarConnectionWatcher carConnectionWatcher;
	
	protected SocketWatcher(CarConnectionWatcher mc) {
		Log.d(LOG_SOCKET_WATCH, "SocketWatcher:: create");
		carConnectionWatcher = mc;
		final SocketOpenThread socketOpenThread = new SocketOpenThread();
		socketOpenThread.start();
	}
	
	@Override
	public void finalize() {
		Log.d(LOG_SOCKET_WATCH, "SocketWatcher:: finalize");
		doWatchSocket = false;
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				Log.d(LOG_SOCKET_WATCH, "SocketWatcher:: connection failed");
			}
			socket = null;
		}
	}
	
	public void stopSocketWatch() {
		doWatchSocket = false;
		// No socket is left after a failed open or an earlier stop.
		if (socket == null) return;
		try {
			socket.close();
		} catch (IOException e) {
			Log.d(LOG_SOCKET_WATCH, "SocketWatcher:: connection failed");
		}
		socket = null;
	}
	
	/**
	 * This does not close an open socket first. If a watch is still running, call stopSocketWatch
	 * before this; otherwise socket is overwritten and a second polling thread starts.
	 */
	public void reopenSocket() {
		final SocketOpenThread socketOpenThread = new SocketOpenThread();
		socketOpenThread.start();
	}

	private class SocketOpenThread extends Thread {
		@Override
		public void run() {
			Log.d(LOG_SOCKET_WATCH, "openSocketThread::");
			socket = SocketHelper.openSocket(ip, port);
			
			if(socket != null) {
				Log.d(LOG_SOCKET_WATCH, "SocketWatcher:: connection OK");
				doWatchSocket = true;
				socketWatcherThread = new SocketWatcherThread();
				socketWatcherThread.start();
				
				// connectionOK and connectionFailed are called from this background thread, not
				// the main thread.
				carConnectionWatcher.connectionOK();
			} else {
				Log.d(LOG_SOCKET_WATCH, "SocketWatcher:: connection failed");
				carConnectionWatcher.connectionFailed();
			}
		}
	}
	
	private class SocketWatcherThread extends Thread {
		@Override
		public void run() {
			while(doWatchSocket) {
				// After stopSocketWatch, readBytes returns null for a closed or null socket, so
				// the loop idles until it sees the cleared flag.
				byte[] carResponse = SocketHelper.readBytes(socket);
				if(carResponse != null) {
					final String[][] parsedResponse = Parser.parseControllerResponse(carResponse);
					if(parsedResponse != null) {
						for(int i=0; i<parsedResponse.length; i++) {
							String log_resp = "";
							for(int j=0; j<parsedResponse[i].length; j++) {
								log_resp = log_resp + parsedResponse[i][j] + " ";
							}
							Log.d(LOG_SOCKET_WATCH, "SocketWatcher:: response["+i+"] = " + log_resp);
							checkResponse(parsedResponse[i]);
						}
					}
				}
				
				try {
					sleep(SOCKET_WATCH_DELAY);
				} catch (InterruptedException e) {
					Log.d(LOG_SOCKET_WATCH, "SocketWatcherThread:: InterruptedException " + e.getMessage());
				}
			}
        }
    }

	private void checkResponse(String[] response) {
		// Only voltage_lvl rows are forwarded, passing response[1] and response[2]; the empty rows
		// from Parser fall through.
		switch(response[0]) {
			case "voltage_lvl":
				carConnectionWatcher.receiveCarResponce("voltage_lvl", response[1], response[2]);
				break;
		}
	}
 }
