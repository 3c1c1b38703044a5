package com.belvatix.doznut;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.appsweb.appS20190713c818dd526d14d_e73e137e176as";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 101000;
  public static final String VERSION_NAME = "10.10";
}
