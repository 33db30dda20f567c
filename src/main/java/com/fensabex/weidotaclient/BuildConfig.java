package com.fensabex.weidotaclient;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
