package com.ixvarel.graffitit;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
