package com.braviria.rycdkh;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.braviria.rycdkh";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2010200;
  public static final String VERSION_NAME = "2.1.2";
}
