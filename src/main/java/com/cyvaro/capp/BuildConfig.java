package com.cyvaro.capp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.josapps.mosaicapp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "c41784";
  public static final int VERSION_CODE = 412912;
  public static final String VERSION_NAME = "4.29.12";
}
