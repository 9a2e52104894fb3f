package com.alneDex.syleliaApp;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.alneDex.syleliaApp";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "armv7";
    public static final int VERSION_CODE = 1650548402;
    public static final String VERSION_NAME = "4.8.1";
}
