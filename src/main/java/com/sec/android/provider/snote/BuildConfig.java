package com.sec.android.provider.snote;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
