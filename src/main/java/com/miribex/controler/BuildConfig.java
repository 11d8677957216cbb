package com.miribex.controler;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.miribex.controler";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "儿童锁家长助手";
  public static final int VERSION_CODE = 118;
  public static final String VERSION_NAME = "1.1.8";
  public static final String GDT_APPID = "YOUR_GDT_APP_ID";
  public static final String TT_APPID = "YOUR_TT_APP_ID";
}
