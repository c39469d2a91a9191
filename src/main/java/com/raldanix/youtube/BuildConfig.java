package com.raldanix.youtube;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
