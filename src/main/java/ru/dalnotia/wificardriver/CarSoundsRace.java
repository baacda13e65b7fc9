/*
 * Plays race-mode car sounds by sending sound_play, sound_mode and sound_stop commands through the
 * connection watcher, and chains the sounds in time. play accepts a new sound name and sends it.
 * It then schedules on the Handler a repeat-mode command 500 ms later. Through checkNextSound it
 * also schedules a follow-up sound, which runStartSoundAfter later feeds back into play.
 * playingSoundName and forPlay are the state these steps share. close and onPause cancel both
 * pending runnables and set the Handler to null, so after onPause only onResume makes play usable
 * again.
 */
package ru.dalnotia.wificardriver;

import android.os.Handler;
import android.util.Log;

public class CarSoundsRace {

    private static String LOG_SOUNDS_RACE = "log_sounds_sport";

    /**
     * Delays in milliseconds: the first four are how long a sound runs before its follow-up
     * starts; CHANGE_MODE_DELAY is the wait before the repeat mode is sent.
     */
    private static int ENGINE_START_SOUND_LENGTH = 10000;
    private static int ENGINE_SPEED_UP_LENGTH = 21000;
    private static int BREAKS_SHORT_SOUND_LENGTH = 1000;
    private static int HORN_SOUND_LENGTH = 3000;
    private static int CHANGE_MODE_DELAY = 500;

    /**
     * Name of the last sound accepted by play; an empty string means none, so any non-empty
     * request differs from it and passes.
     */
    private String playingSoundName = "";
    /**
     * Follow-up sound for runStartSoundAfter: empty means none, and "?" means choose by engine
     * power when the timer fires.
     */
    private String forPlay = "";
    private boolean isSoundRepetable = false;
    private Handler handler;
    private CarConnectionWatcherRace ccws;

    protected CarSoundsRace(CarConnectionWatcherRace cw) {

        Log.d(LOG_SOUNDS_RACE, "create::");
        handler = new Handler();
        ccws = cw;
    }

    protected void close() {

        Log.d(LOG_SOUNDS_RACE, "close::");

        stop();
        handler.removeCallbacks(runStartSoundAfter);
        handler.removeCallbacks(runChangeSoundMode);
        handler = null;
    }

    @Override
    protected void finalize() { Log.d(LOG_SOUNDS_RACE, "finalize::"); }

    public void play(String soundName) {

        Log.d(LOG_SOUNDS_RACE, "playCarSound:: sound = " + soundName);

        // While "breaksShort" is current, every request but engineStop is ignored. The block lifts
        // when runStartSoundAfter clears playingSoundName in its "?" branch.
        if (playingSoundName.equals("breaksShort") && !soundName.equals("engineStop")) return;
        // A request for the sound already playing is dropped, so repeated calls neither resend it
        // nor restart its follow-up timer.
        if (!soundName.equals(playingSoundName)) {
            playingSoundName = soundName;
            changeRepeatMode(playingSoundName);
        }
        else return;

        checkNextSound(playingSoundName);

        // Names without a case here, such as ALARM, leave the code empty, and that empty code is
        // still sent.
        String soundCode = "";
        switch (playingSoundName) {
            case "engineStart":
                soundCode = CarData.sound_engineStart;
                break;
            case "engineStop":
                soundCode = CarData.sound_engineStop;
                break;
            case "rpm_max":
                soundCode = CarData.sound_RPM_max;
                break;
            case "breaksShort":
                soundCode = CarData.sound_breaksShort;
                break;
            case "speedUp":
                soundCode = CarData.sound_speedUp;
                break;
            case "horn":
                soundCode = CarData.sound_horn_1;
                break;
            case "engineNoLoad":
                soundCode = CarData.sound_engineNoLoad;
                break;

        }

        ccws.externalCommand("sound_play", soundCode);
    }

    /**
     * engineNoLoad, ALARM and rpm_max loop (mode 01) and every other sound plays once (00); the
     * mode goes out CHANGE_MODE_DELAY ms after play has sent the sound itself.
     */
    private void changeRepeatMode(String soundName){

        if (soundName.equals("engineNoLoad") || soundName.equals("ALARM") || soundName.equals("rpm_max")){
            isSoundRepetable = true;
            handler.postDelayed(runChangeSoundMode, CHANGE_MODE_DELAY);
        }
        else {
            isSoundRepetable = false;
            handler.postDelayed(runChangeSoundMode, CHANGE_MODE_DELAY);
        }

    }

    private Runnable runChangeSoundMode = new Runnable() {
        @Override
        public void run() {
            if(isSoundRepetable)
                ccws.externalCommand("sound_mode", "01");
            else
                ccws.externalCommand("sound_mode", "00");
        }
    };

    /**
     * Schedules what follows a sound: engineStart leads to engineNoLoad after 10 s, speedUp to
     * rpm_max after 21 s, horn to rpm_max after 3 s, and breaksShort to a power-based choice after
     * 1 s; names that reach the default case, such as engineNoLoad or rpm_max, cancel a pending
     * follow-up.
     */
    private void checkNextSound(String soundName) {

        switch (soundName) {
            case "engineStart":
                forPlay = "engineNoLoad";
                handler.postDelayed(runStartSoundAfter, ENGINE_START_SOUND_LENGTH);
                break;
            case "engineStop":
                // engineStop cancels any pending follow-up: no engine sound comes after it.
                forPlay = "";
                handler.removeCallbacks(runStartSoundAfter);
                break;
            case "speedUp":
                forPlay = "rpm_max";
                handler.postDelayed(runStartSoundAfter, ENGINE_SPEED_UP_LENGTH);
                break;
            case "breaksShort":
                forPlay = "?";
                handler.postDelayed(runStartSoundAfter, BREAKS_SHORT_SOUND_LENGTH);
                break;
            case "horn":
                forPlay = "rpm_max";
                handler.postDelayed(runStartSoundAfter, HORN_SOUND_LENGTH);
                break;
            default:
                handler.removeCallbacks(runStartSoundAfter);
        }
    }

    private Runnable runStartSoundAfter = new Runnable() {
        @Override
        public void run() {

            Log.d(LOG_SOUNDS_RACE, "startSoundAfter:: forPlay = " + forPlay);

            // Cleared before playing, so the follow-up that play may set (speedUp sets rpm_max) stays.
            String next = forPlay;
            forPlay = "";
            if (!next.equals("?")) play(next);
            else {
                playingSoundName = "";
                // For example, with jsk_enginePower at 200 the car goes back to speedUp; at 150 or
                // below it idles on engineNoLoad.
                if (DivisionCarApp.jsk_enginePower > 150) play("speedUp");
                else play("engineNoLoad");
            }
        }
    };



    public void stop(){

        ccws.externalCommand("sound_stop", "");

    }

    /**
     * Silences the car and cancels both timers; forPlay and playingSoundName are kept, so onResume
     * can pick up from this state.
     */
    protected void onPause() {
        stop();
        handler.removeCallbacks(runStartSoundAfter);
        handler.removeCallbacks(runChangeSoundMode);
        handler = null;
    }

    protected void onResume() {
        handler = new Handler();
        // A pending follow-up is played at once instead of waiting for its cancelled timer; else
        // the current sound, stopped by onPause, is played again.
        if (!forPlay.equals("")) runStartSoundAfter.run();
        else { String current = playingSoundName; playingSoundName = ""; play(current); }
    }
}
