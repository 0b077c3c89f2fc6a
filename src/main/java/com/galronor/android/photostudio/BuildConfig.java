package com.galronor.android.photostudio;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
