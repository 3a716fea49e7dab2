package com.selravia.mcu;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
