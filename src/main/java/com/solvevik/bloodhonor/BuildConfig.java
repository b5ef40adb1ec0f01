package com.solvevik.bloodhonor;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.solvevik.bloodhonor";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "5.75.1";
  public static final int VERSION_CODE = 300246;
}
