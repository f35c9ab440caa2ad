package com.solderio.app;

/**
 * 构建时版本信息（由 Gradle 注入）
 */
public final class BuildConfig {
    public static final String VERSION_NAME = "1.3.0";
    public static final int VERSION_CODE = 8;
    public static final String APPLICATION_ID = "com.solderio.app";
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
}
