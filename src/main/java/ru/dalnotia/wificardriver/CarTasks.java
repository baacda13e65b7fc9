/*
 * Runs delayed car actions and watches the battery. Other code starts, restarts or cancels a named
 * action through ResetTask and RemoveTask. Each action is a Runnable on one Handler; when it
 * fires, it sends a state through CarControllerCommands, sets flags in CarData, or both.
 * setBatteryCharge turns the reported charge into a warning level. showLowBattery and
 * showNormalBattery then update the battery text colour, the blink runner and a looping warning
 * sound, and at the lowest level they block the car. finalize stops the sound and releases the
 * SoundPool.
 */
package ru.dalnotia.wificardriver;

import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.widget.TextView;

public class CarTasks {

    private TextView battery_txt;

    private CarControllerCommands carControllerCommands;
    private CarRunners carRunners;
    private ActivityDriver drvActivity;
    private int lowBatteryLevel = 0; // 0 - не разряжен; 1 - разряжен; 2 - сильно разряжен; 3 - полностью разряжен
    /**
     * Id of the looping warning sound stream; -1 means no stream is playing.
     */
    private int soundStreamID = -1;
    private int siLowBattery;
    /**
     * Thresholds in volts: above battery_norm is normal, above battery_low is level 1, above
     * battery_critical is level 2, and at or below battery_critical is level 3.
     */
    private float battery_norm = 8.8f, battery_low = 7.7f, battery_critical = 7.4f;
    private Handler handler;
    private SoundPool soundPool;

    protected CarTasks(CarControllerCommands ccc, CarRunners cr, TextView tvBattery, Context context, ActivityDriver drv){

        carControllerCommands = ccc;
        battery_txt = tvBattery;
        carRunners = cr;
        handler = new Handler();
        // At most two streams play at once; siLowBattery is the sample id of the warning sound,
        // used by later play calls.
        soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
        siLowBattery = soundPool.load(context, R.raw.low_battery, 1);
        drvActivity = drv;
    }

    @Override
    protected void finalize(){
        soundPool.stop(soundStreamID);
        soundPool.release();
        soundPool = null;

        handler.removeCallbacks(maxPowerOFF);
        handler.removeCallbacks(turnRelayOFF);
        handler.removeCallbacks(breaksStop);
        handler.removeCallbacks(mainPowerRelayOFF);
        handler.removeCallbacks(setBatteryCharge);
        handler.removeCallbacks(farLightON);
        handler = null;
        carControllerCommands = null;
    }


    /**
     * Cancels a pending action by name without running it; names without a case are ignored.
     */
    public void RemoveTask(String taskName)
    {
        switch (taskName){
            case "max_power_OFF":
                handler.removeCallbacks(maxPowerOFF);
                break;
            case "turn_relay_OFF":
                handler.removeCallbacks(turnRelayOFF);
                break;
            case "breaks_stop":
                handler.removeCallbacks(breaksStop);
                break;
            case "main_power_relay_OFF":
                handler.removeCallbacks(mainPowerRelayOFF);
                break;
            case "set_battery_charge":
                handler.removeCallbacks(setBatteryCharge);
                break;
            case "far_light_ON":
                handler.removeCallbacks(farLightON);
                break;
        }

    }

    /**
     * Removing before posting keeps at most one pending copy of an action and restarts its timer.
     * For example, two calls 300 ms apart with delay 1000 run the action once, 1300 ms after the
     * first call.
     */
    public void ResetTask(String taskName, int delay)
    {
        switch (taskName){
            case "max_power_OFF":
                handler.removeCallbacks(maxPowerOFF);
                handler.postDelayed(maxPowerOFF, delay);
                break;
            case "turn_relay_OFF":
                handler.removeCallbacks(turnRelayOFF);
                handler.postDelayed(turnRelayOFF, delay);
                break;
            case "breaks_stop":
                handler.removeCallbacks(breaksStop);
                handler.postDelayed(breaksStop, delay);
                break;
            case "breaks_lights_OFF":
                handler.removeCallbacks(breaksLightsOFF);
                handler.postDelayed(breaksLightsOFF, delay);
                break;
            case "main_power_relay_OFF":
                handler.removeCallbacks(mainPowerRelayOFF);
                handler.postDelayed(mainPowerRelayOFF, delay);
                break;
            case "set_battery_charge":
                handler.removeCallbacks(setBatteryCharge);
                handler.postDelayed(setBatteryCharge, delay);
                break;
            case "far_light_ON":
                handler.removeCallbacks(farLightON);
                handler.postDelayed(farLightON, delay);
                break;
        }

    }

    private Runnable setBatteryCharge = new Runnable() {
        @Override
        public void run() {

                // The charge arrives as an integer in tenths of a volt; a non-numeric string makes
                // parseInt throw NumberFormatException.
                int i_batteryChargeLvl = Integer.parseInt(CarData.s_batteryChargeLvl);
                float f_lvl = i_batteryChargeLvl / 10f;

                // Worked cases: 80 gives 8.0 V and level 1; 75 gives 7.5 V and level 2; 74 gives
                // 7.4 V and level 3; 90 gives 9.0 V and normal.
                if ((f_lvl > battery_low) && (f_lvl <= battery_norm)) showLowBattery(1);
                else if ((f_lvl > battery_critical) && (f_lvl <= battery_low)) showLowBattery(2);
                else if (f_lvl <= battery_critical) showLowBattery(3);
                else if (f_lvl > battery_norm) showNormalBattery();


                String s_lvl = Parser.formatToDecimail(f_lvl);
                battery_txt.setText(s_lvl);
            }
    };

    private Runnable maxPowerOFF = new Runnable() {
        @Override
        public void run() {
            carControllerCommands.newState("max_power_OFF");
        }
    };

    private Runnable turnRelayOFF = new Runnable() {
        @Override
        public void run() {
            carControllerCommands.newState("wheel_rotator_OFF");
        }
    };

    private Runnable breaksStop = new Runnable() {
        @Override
        public void run() {
            carControllerCommands.newState("run_stop");
        }
    };

    private Runnable breaksLightsOFF = new Runnable() {
        @Override
        public void run() {
            CarData.areBreaksLightsON = false;
            CarData.isWheelsLightOn = false;
            CarData.areBreaksApplied = false;
            carControllerCommands.newState("all_breaks_lights_OFF");
        }
    };

    private Runnable mainPowerRelayOFF = new Runnable() {
        @Override
        public void run() {
            CarData.isPowerRelayON = false;
            carControllerCommands.newState("main_power_relay");
        }
    };

    private Runnable farLightON = new Runnable() {
        @Override
        public void run() {
            CarData.isUserLightFarON = true;
        }
    };

    /**
     * Acts only when the level changes. Rising to 1 or 2 turns the text red and restarts the blink
     * runner. Rising to 2 also starts the warning sound looped without end (loop -1), unless a
     * stream is already recorded. Rising to 3 stops the sound, disables the buttons, sends
     * STOP_ALL and sets CarData.isBlocked. Falling back to 1 stops the sound; other drops only
     * record the new level. Example: 0 to 2 starts the sound, 2 to 1 stops it, and 1 to 2 starts
     * it again.
     */
    private void showLowBattery(int level){

        if (level > lowBatteryLevel) {
            if (level == 1) {
                    battery_txt.setTextColor(Color.RED);
                    carRunners.RestartRunner("battery_icon_blink", 0);
            } else if (level == 2) {
                    battery_txt.setTextColor(Color.RED);
                    carRunners.RestartRunner("battery_icon_blink", 0);
                if (soundStreamID == -1)
                    soundStreamID = soundPool.play(siLowBattery, 1, 1, 0, -1, 1);
            } else if (level == 3) {
                    battery_txt.setTextColor(Color.RED);
                    carRunners.RestartRunner("battery_icon_blink", 0);
                if (soundStreamID != -1) soundPool.stop(soundStreamID);
                    drvActivity.buttonsSetDisabled();
                    carControllerCommands.newState("STOP_ALL");
                    CarData.isBlocked = true;
            }
        }
        else if (level < lowBatteryLevel) {
            if (level == 1) {
                soundPool.stop(soundStreamID);
                soundStreamID = -1;
            }
        }

        lowBatteryLevel = level;
    }

    /**
     * Undoes the colour, the blink and the sound and sets the level to 0, so a later drop counts
     * as a rise again; CarData.isBlocked is left as it is.
     */
    private void showNormalBattery(){
        battery_txt.setTextColor(Color.WHITE);
        carRunners.StopRunner("battery_icon_blink");
        soundPool.stop(soundStreamID);
        soundStreamID = -1;
        lowBatteryLevel = 0;
    }


}
