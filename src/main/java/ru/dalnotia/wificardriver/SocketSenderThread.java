/*
 * Thread that writes to a shared output stream in a loop and reports each result to the
 * CarConnectionWatcherRace; those callbacks run on this thread, not the main thread.
 */
package ru.dalnotia.wificardriver;

import android.util.Log;

import java.io.DataOutputStream;

public class SocketSenderThread extends Thread {
	private static final String LOG_THREAD_SENDER = "log_thread_sender";
	
	DataOutputStream dOut = null;
	CarConnectionWatcherRace connectionEngine;
	
	public SocketSenderThread(DataOutputStream outStream, CarConnectionWatcherRace ccwr) {
		dOut = outStream;
		connectionEngine = ccwr;
	}
	
	@Override
	public void run() {
		// The loop has no exit condition.
		while(true) {
			byte[] output = null;
			final String message = new String(output);
			Log.d(LOG_THREAD_SENDER, "Start write buffer: " + message);

			String result = SocketHelper.writeBytes(dOut, output); // if result = "error", connection failed.
			
			switch(result) {
				case "ok":
					connectionEngine.connectionOK();
					break;
					
				case "error":
					connectionEngine.connectionFailed();
					break;
			}
		}
	}
}
