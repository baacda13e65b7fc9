/*
 * Buffers commands for the car and sends them one at a time. toCommandQueue appends a command/data
 * pair to a ten-slot FIFO. Once started, senderRunner checks the queue every 80 ms, hands the head
 * to a new SocketSenderOld and shifts the rest forward. doSendCommands and the pending Handler
 * callback together decide whether the loop keeps rescheduling itself.
 */
package ru.dalnotia.wificardriver;

import android.os.Handler;
import android.util.Log;

public class CommandQueue  {

    CarConnectionWatcher carConnectionWatcher;
    private static int DELAY = 80;

    private Handler  handler;

    private final String LOG_COMMANDS = "command_queue_logs";
    private String[] commandBuffer = new String[10];
    private String[] dataBuffer = new String[10];
    private int queueLength = 0;
    private boolean doSendCommands = false;

    protected CommandQueue(CarConnectionWatcher ccw)
    {
        handler = new Handler();
        clearCommandBuffer();
        carConnectionWatcher = ccw;
    }

    //--------------------------------------------- Очередь команд

    public void toCommandQueue(String command, String data)
    {
        // A pair is dropped when ten are already waiting or when it equals the last queued pair.
        if (queueLength < 10 && (!equalComands(command, data))){
            commandBuffer[queueLength] = command;
            dataBuffer[queueLength] = data;
            Log.d(LOG_COMMANDS,"toCommandQueue:: " + command + " " + data + " length pos = " + queueLength);
            queueLength++;
        } else {
            Log.d(LOG_COMMANDS,"toCommandQueue:: queue is full, command " + command + " " + data + " rejected");
        }
    }

    public void stopCommandSender()
    {
        handler.removeCallbacks(senderRunner);
        doSendCommands = false;
    }

    public void startCommandSender()
    {
        // Clearing first drops anything queued before the sender starts; the flag keeps a second
        // call from posting a second loop.
        clearCommandBuffer();
        if (!doSendCommands) {
            doSendCommands = true;
            handler.post(senderRunner);
        }
    }

    private Runnable senderRunner = new Runnable() {
        @Override
        public void run() {
            if (doSendCommands) {
                if (queueLength > 0){
                    sendCommand();
                }
                // At most one command goes out per 80 ms tick, so a full queue of ten drains in
                // about 800 ms.
                handler.postDelayed(this, DELAY);
            }
        }
    };

    private void sendCommand()
    {
        SocketSenderOld socketSender = new SocketSenderOld(carConnectionWatcher);
        socketSender.execute(commandBuffer[0], dataBuffer[0]);
        for (int i = 0; i < 9; i++){
            commandBuffer[i] = commandBuffer[i+1];
            dataBuffer[i] = dataBuffer[i+1];
        }
        queueLength--;
    }

    /**
     * Empties all ten slots and sets the length to 0, so sending and the duplicate check start
     * fresh.
     */
    public void clearCommandBuffer(){

        for(int i = 0; i < 10; i++){
            commandBuffer[i] = "";
            dataBuffer[i] = "";
            queueLength = 0;
        }

    }
    //------------------------------------------

    private boolean equalComands(String command, String data) {

        // Compared with the last queued command; the slots from queueLength on are empty or stale.
        return (queueLength > 0 && command.equals(commandBuffer[queueLength-1]) && data.equals(dataBuffer[queueLength-1]));
    }
}
