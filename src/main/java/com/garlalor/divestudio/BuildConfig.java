package com.garlalor.divestudio;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.garlalor.divestudio.photographer";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "photographer";
    public static final int VERSION_CODE = 10;
    public static final String VERSION_NAME = "2.2";
}
