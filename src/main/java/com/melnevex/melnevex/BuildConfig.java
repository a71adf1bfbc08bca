package com.melnevex.melnevex;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.melnevex.melnevex";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "melnevexConfig";
  public static final int VERSION_CODE = 41;
  public static final String VERSION_NAME = "2.7.2";
}
