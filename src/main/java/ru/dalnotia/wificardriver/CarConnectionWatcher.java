/*
 * Tracks the link to the car and routes outgoing commands and incoming replies. It owns a
 * CommandQueue and a SocketWatcher, both built with this object. It also owns a Handler bound to
 * the constructing thread's Looper, and the three status runnables run there. connectionFailed
 * sets CarData.connectionFailed, blinks the connect label and schedules a socket reopen;
 * connectionOK cancels those, starts the command sender and restores the label. setRunner,
 * setTasks and setEngineModule must be called before runConnectionOK and voltage replies use those
 * objects.
 */
package ru.dalnotia.wificardriver;

import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

public class CarConnectionWatcher {
    private static int CONNECT_REOPEN_DELAY = 3000;
    private static int CONNECT_BLINK_DELAY = 500;
    private CarEngineModule carEngineModule;
    private CarRunners carRunners;
    private CarTasks carTasks;
    private CommandQueue commandQueue;
    private Handler handler;
    private SocketWatcher socketWatcher;
    private TextView tv_connect;
    private Runnable connectReopener = new Runnable() {
        @Override
        public void run() {
            if (socketWatcher != null)
                socketWatcher.reopenSocket();
        }
    };
    /**
     * Toggles the label every 500 ms while CarData.connectionFailed stays set. Once the flag is
     * clear, the next tick restores the pilot name and stops re-posting.
     */
    private Runnable connectionFailedBlink = new Runnable() {
        @Override
        public void run() {
            tv_connect.setTextColor(Color.RED);
            tv_connect.setText("connect");
            if (tv_connect.getVisibility() == View.INVISIBLE)
                tv_connect.setVisibility(View.VISIBLE);
            else
                tv_connect.setVisibility(View.INVISIBLE);
            if (CarData.connectionFailed)
                handler.postDelayed(this, CONNECT_BLINK_DELAY);
            else {
                tv_connect.setTextColor(Color.WHITE);
                tv_connect.setText(CarData.db_pilotName);
                tv_connect.setVisibility(View.VISIBLE);
            }
        }
    };
    private Runnable runConnectionOK = new Runnable() {
        @Override
        public void run() {
            tv_connect.setTextColor(Color.WHITE);
            tv_connect.setText(CarData.db_pilotName);
            tv_connect.setVisibility(View.VISIBLE);
            carRunners.StartRunner("get_voltage", 3000);
            // Volume is sent as two uppercase hex digits: 10 becomes "A" and then "0A". Values
            // from 0 to 255 give exactly two digits.
            String carVolume = Integer.toHexString(CarData.settings_carVolume).toUpperCase();
            if (carVolume.length() == 1)
                carVolume = "0" + carVolume;
            sendCommand("sound_lvl", carVolume);
            sendCommand("sound_mode", "00");
        }
    };

    protected CarConnectionWatcher(TextView _tv_connect) {
        commandQueue = new CommandQueue(this);
        handler = new Handler();
        socketWatcher = new SocketWatcher(this);
        tv_connect = _tv_connect;
    }

    /**
     * Cancels everything posted on the handler and nulls commandQueue. connectionFailed and
     * connectionOK check that field and do nothing once it is null.
     */
    protected void finalize() {
        handler.removeCallbacks(connectReopener);
        handler.removeCallbacks(connectionFailedBlink);
        handler.removeCallbacks(runConnectionOK);
        commandQueue.stopCommandSender();
        commandQueue = null;
        socketWatcher.finalize();
        socketWatcher = null;
    }

    public void setRunner(CarRunners _carRunners) {
        carRunners = _carRunners;
    }
    public void setTasks(CarTasks _carTasks) {
        carTasks = _carTasks;
    }
    public void setEngineModule(CarEngineModule _carEngineModule) {
        carEngineModule = _carEngineModule;
    }

    /**
     * Commands are dropped silently while CarData.isBlocked is set.
     */
    public void sendCommand(String _command, String _arg) {
        if (!CarData.isBlocked)
            commandQueue.toCommandQueue(_command, _arg);
    }

    public void clearCommandQueue() {
        if (!CarData.isBlocked)
            commandQueue.clearCommandBuffer();
    }

    public void connectionFailed() {
        // The open thread may answer after finalize, once the screen has gone: nothing is left to do.
        if (commandQueue == null) return;
        // Only the first failure in a run stops the watch and the runners. Repeated failures just
        // restart the blink and add another reopen 3 s later.
        if (!CarData.connectionFailed) {
            CarData.connectionFailed = true;
            // A quick failure of the first open may come before the constructor and createEngine
            // have set these; nothing is started yet then.
            if (socketWatcher != null)
                socketWatcher.stopSocketWatch();
            if (carRunners != null) {
                carRunners.StopRunner("get_voltage");
                carRunners.StopRunner("alarm_light_blink");
            }
        }
        // Removing before posting keeps a single blink chain alive, however often this is called.
        handler.removeCallbacks(connectionFailedBlink);
        handler.post(connectionFailedBlink);
        handler.postDelayed(connectReopener, CONNECT_REOPEN_DELAY);
    }

    public void connectionOK() {
        if (commandQueue == null) return; // after finalize, as in connectionFailed
        CarData.connectionFailed = false;
        handler.removeCallbacks(connectReopener);
        handler.removeCallbacks(connectionFailedBlink);
        // Queued commands start going out only once the link is confirmed.
        commandQueue.startCommandSender();
        handler.post(runConnectionOK);
    }

    /**
     * For voltage_lvl, battery charge comes in _args[0] and engine voltage in _args[1]; both are
     * stored in CarData, then the two display tasks are reset with 0. accel_data and unknown
     * replies are ignored.
     */
    public void receiveCarResponce(String _response, String... _args) {
        switch (_response) {
            case "accel_data":
                break;
            case "voltage_lvl":
                CarData.s_batteryChargeLvl = _args[0];
                CarData.s_engineVoltageLvl = _args[1];
                carTasks.ResetTask("set_battery_charge", 0);
                carEngineModule.ResetTask("set_engine_power", 0);
                break;
            default: break;
        }
    }
}
