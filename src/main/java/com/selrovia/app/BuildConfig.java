package com.selrovia.app;

/**
 * Constants known at compile time.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.selrovia.hd";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "hd";
    public static final int VERSION_CODE = 6;
    public static final String VERSION_NAME = "0.6.0";
    public static final boolean HD = true;
}
