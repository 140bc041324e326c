package com.brarovex.ezqpresenter2;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
