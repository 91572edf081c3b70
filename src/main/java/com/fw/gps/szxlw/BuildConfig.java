package com.fw.gps.szxlw;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
