/*
 * Sends one command on a background thread over an output stream that is already open, then
 * reports "ok" or "error" to the CarConnectionWatcherRace on the main thread. It neither opens nor
 * closes the socket, so the stream's owner controls its lifetime.
 */
package ru.dalnotia.wificardriver;

import android.os.AsyncTask;
import android.util.Log;

import java.io.DataOutputStream;

public class SocketSender extends AsyncTask<String, Void, String> {
	
	private final String LOG_SENDER = "log_socket_send_new";

	private DataOutputStream outStream;
	private CarConnectionWatcherRace connectionEngine;

	protected SocketSender(CarConnectionWatcherRace ccwr, DataOutputStream dOut) {
		connectionEngine = ccwr;
		outStream = dOut;
	}

	@Override
	protected String doInBackground(String... args) {
		byte[] output = CarCommandGenerator.makeByteOutput(args);

		final String message = new String(output);
		Log.d(LOG_SENDER, "Start write buffer: " + message);
		
		String result = SocketHelper.writeBytes(outStream, output); // if result = "error", connection failed.
		
		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(null);

		// Only the two values that writeBytes returns are handled.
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
