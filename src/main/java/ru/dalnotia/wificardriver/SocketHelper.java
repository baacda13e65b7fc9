/*
 * Static wrappers over java.net sockets that log and swallow the exceptions they catch, signalling
 * failure by null, false or the string "error" instead. A caller opens with openSocket, wraps the
 * stream with setOutputStream, writes with writeBytes, polls with readBytes and ends with
 * closeSocket.
 */
package ru.dalnotia.wificardriver;

import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SocketHelper {
	
	private static final String LOG_SOCKET	= "socket_logs";
	
	public static Socket openSocket(String ip, int port) {
		Socket socket = null;

		try {
			socket = new Socket();
			// The connection attempt is capped at 3000 ms. A timeout, an unreachable host or an
			// out-of-range port returns null.
			socket.connect(new InetSocketAddress(ip, port), 3*1000);
			Log.d(LOG_SOCKET, "openSocket:: socket opened");
		} catch (IllegalArgumentException e) {
			socket = null;
			Log.d(LOG_SOCKET, "openSocket:: IllegalArgumentException: " + e.getMessage());
		} catch (IOException e) {
			socket = null;
			Log.d(LOG_SOCKET, "openSocket:: IOException: " + e.getMessage());
		}

		return socket;
	}
	
	public static boolean closeSocket(Socket socket) {
		boolean result = true;
		
		// A null or already closed socket counts as closed and returns true.
		if (socket == null || socket.isClosed()) return result;

		try {
			socket.close();
			Log.d(LOG_SOCKET, "Socket closed");
		} catch (IOException e) {
			result = false;
			Log.d(LOG_SOCKET, "closeSocket:: IOException: " + e.getMessage());
		} catch (RuntimeException e) {
			result = false;
			Log.d(LOG_SOCKET, "closeSocket:: RuntimeException: " + e.getMessage());
		}
		
		return result;
	}
	
	public static DataOutputStream setOutputStream(Socket socket) {
		DataOutputStream dOut = null;
		try {
			dOut = new DataOutputStream(socket.getOutputStream());
		} catch (IOException e) {
			dOut = null;
			Log.d(LOG_SOCKET, "setOutputStream:: IOException: " + e.getMessage());
		}
		return dOut;
	}
	
	/**
	 * Returns "ok" or "error", and the sender classes switch on that string to report the
	 * connection state.
	 */
	public static String writeBytes(DataOutputStream dOut, byte [] buffer) {
		String result = "";
	
		try {
			dOut.write(buffer);
			
			result = "ok";
		} catch (IOException e) {
			Log.d(LOG_SOCKET, "writeBytes:: IOException: " + e.getMessage());
			
			result = "error";
		}
		return result;
	}
	
	public static byte [] readBytes(Socket socket) {
		byte[] buffer = null;
		
		try {
			InputStream dataInput = socket.getInputStream();
			int bytes;
			// available() makes this a non-blocking poll. It returns null when nothing is waiting,
			// and also when socket is null, because the NullPointerException is caught.
			bytes = dataInput.available();

			if(bytes > 0 ) {
		        buffer = new byte[bytes];
		        dataInput.read(buffer);
			}
		} catch (IOException e) {
			Log.d(LOG_SOCKET, "socketRead:: Exception " + e.getMessage());
		} catch (NullPointerException e) {
			Log.d(LOG_SOCKET, "socketRead:: Exception " + e.getMessage());
		}
		return buffer;
	}
}
