/*
 * Opens a socket to the car off the UI thread and reports the result to CarConnectionWatcherRace.
 * doInBackground takes the host as args[0] and the port as a decimal string in args[1]. It opens
 * the socket and its output stream through SocketHelper and returns "ok" only when both exist.
 * onPostExecute then passes the stream and socket to connectionSet, or calls connectionFailed on
 * "error".
 */
package ru.dalnotia.wificardriver;

import android.os.AsyncTask;
import android.util.Log;

import java.io.DataOutputStream;
import java.net.Socket;

public class ConnectionOpener extends AsyncTask<String, Void, String>{

    private final String LOG_OPENER = "log_connection_opener";

    private DataOutputStream outStream;
    private Socket socket;
    private CarConnectionWatcherRace connectionEngine;

    protected ConnectionOpener(CarConnectionWatcherRace ccwr) {
        connectionEngine = ccwr;
    }

    @Override
    protected String doInBackground(String... args) {

        Log.d(LOG_OPENER, "ConnectionOpener:: execute");

        String connectionStatus;

        socket = SocketHelper.openSocket(args[0], Integer.parseInt(args[1]));
        if (socket != null) {
            outStream = SocketHelper.setOutputStream(socket);
            connectionStatus = (outStream != null) ? "ok" : "error";
        } else connectionStatus = "error";

        return connectionStatus;

    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(null);

        switch (result) {
            case "ok":
                connectionEngine.connectionSet(outStream, socket);
                break;
            case "error":
                connectionEngine.connectionFailed();
                break;
        }
    }
}
