package ru.dalnotia.wificardriver;

public final class BuildConfig {

    public static final boolean DEBUG = true;

}
