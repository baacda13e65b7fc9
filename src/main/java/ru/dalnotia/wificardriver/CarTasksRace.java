/*
 * Runs two named race tasks on a Handler: playing the horn through CarSoundsRace and zeroing
 * DivisionCarApp.jsk_EPmax. setTask, resetTask and resetTaskDelayed post a task whatever its
 * state. setTaskDelayed and removeTask go through a status that keeps the horn from being
 * scheduled twice. close cancels both tasks and sets the Handler and the sound engine to null, so
 * no call may follow it.
 */
package ru.dalnotia.wificardriver;

import android.os.Handler;
import android.util.Log;

public class CarTasksRace {

    private static String LOG_TASKS_RACE = "log_tasks_race";
    /**
     * Horn status: 0 idle, 1 scheduled by setTaskDelayed, 2 played by hornSoundPlay.
     */
    private byte status_hornSoundPlay;
    private Handler handler;
    private CarSoundsRace soundEngine;


    protected CarTasksRace(CarSoundsRace csr){

        Log.d(LOG_TASKS_RACE, "create::");
        handler = new Handler();
        soundEngine = csr;
    }

    protected void close() {

        Log.d(LOG_TASKS_RACE, "close::");

        handler.removeCallbacks(hornSoundPlay);
        handler.removeCallbacks(highPowerClear);
        handler = null;
        soundEngine = null;
    }

    @Override
    protected void finalize(){
        Log.d(LOG_TASKS_RACE, "finalize::");
    }

    private Runnable findTaskByName(String taskName){

        switch (taskName){
            case "horn_sound_play": return hornSoundPlay;
            case "high_power_clear": return highPowerClear;
            default: return null;
        }
    }


    /**
     * Whether setTaskDelayed may schedule the task; removeTask reads the negation as "something to
     * cancel". breaks_short_sound passes this check but has no Runnable, so the null check in the
     * callers stops it.
     */
    private boolean checkStatus(String taskName){

        switch (taskName){

            case "breaks_short_sound": return true;

            case "horn_sound_play": return status_hornSoundPlay == 0;

            default: return false;
        }

    }


    private void setStatus(String taskName){

        switch (taskName){

            case "horn_sound_play": status_hornSoundPlay = 1; break;

        }
    }


    private void clearTaskStatus(String taskName){

        switch (taskName){

            case "horn_sound_play": status_hornSoundPlay = 0; break;

        }
    }


    public void setTask(String taskName){

        Log.d(LOG_TASKS_RACE, "SetTask:: " + taskName);

        Runnable task = findTaskByName(taskName);

        if(task != null) handler.post(task);

    }


    public void setTaskDelayed(String taskName, int delay){

        Log.d(LOG_TASKS_RACE, "SetTaskDelayed:: " + taskName);

        Runnable task = findTaskByName(taskName);

        boolean status = checkStatus(taskName);

        // Example: setTaskDelayed("horn_sound_play", 500) posts the horn and sets status 1. A
        // second call before removeTask finds status 1 and is ignored, and it is also ignored
        // after the horn has played and set status 2.
        if(task != null && status){
            handler.postDelayed(task, delay);
            setStatus(taskName);
            Log.d(LOG_TASKS_RACE, "SetTaskDelayed:: " + taskName + " set");
        }


    }


    public void removeTask(String taskName){

        Log.d(LOG_TASKS_RACE, "removeTask:: " + taskName);

        Runnable task = findTaskByName(taskName);

        boolean status = checkStatus(taskName);

        // Cancels and resets the status to 0 only when it is not 0, which also lets the horn be
        // scheduled again after it has played.
        if(task != null && !status) {
            handler.removeCallbacks(task);
            clearTaskStatus(taskName);
        }
    }


    public void resetTask(String taskName){

        Log.d(LOG_TASKS_RACE, "resetTask:: " + taskName);

        Runnable task = findTaskByName(taskName);

        if(task != null){
            handler.removeCallbacks(task);
            handler.post(task);
        }

    }


    public void resetTaskDelayed(String taskName, int delay){

        Log.d(LOG_TASKS_RACE, "resetTaskDelayed:: " + taskName);

        Runnable task = findTaskByName(taskName);

        if(task != null){
            handler.removeCallbacks(task);
            handler.postDelayed(task, delay);
        }

    }


    private Runnable hornSoundPlay = new Runnable() {
        @Override
        public void run() {
            Log.d(LOG_TASKS_RACE, "hornSoundPlay");
            soundEngine.play("horn");
            status_hornSoundPlay = 2;
        }
    };


    private Runnable highPowerClear = new Runnable() {
        @Override
        public void run() {
            Log.d(LOG_TASKS_RACE, "highPowerClear");
            DivisionCarApp.jsk_EPmax = 0;
        }
    };

}
