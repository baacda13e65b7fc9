/*
 * Holds app-wide car state in static fields and gives static access to the Application instance,
 * which onCreate sets. Other classes read and write the joystick values: CarSoundsRace reads
 * jsk_enginePower, and CarTasksRace zeroes jsk_EPmax.
 */
package ru.dalnotia.wificardriver;

import android.app.Application;

/**
 * Основной класс приложения (одиночка) содержащий все переменные сотояния машинки
 */

public class DivisionCarApp extends Application {

    private static DivisionCarApp singleton;
    static final int TIME = 50;

    /**
     * Returns null until onCreate has run.
     */
    public static DivisionCarApp getInstance(){
        return singleton;
    }

    /**
     * Адрес контроллера машинки: настройка car_ip в DivisionCarPrefs.
     */
    public static String getCarIp(){
        // Reads through singleton, so it throws NullPointerException if called before onCreate; a
        // missing car_ip gives the built-in default.
        return singleton.getSharedPreferences(ActivityCarSettings.PREFS_CAR_SETTINGS, MODE_PRIVATE).getString("car_ip", "192.168.11.200");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        singleton = this;
    }

    public static String jsk_runDirection = "stop", jsk_turnDirection = "no_turn";
    public static int jsk_enginePower = 0, innerLight = 0;
    public static boolean isPowerRelayON = false, isBottomLightON = false, isTurnSignalON = false, isParkingLightON = false, isEngineRunning = false;

    public static int settings_carVolume = 0;

    public static int jsk_EPmax = 0;


    static Object object = new Object();

}
