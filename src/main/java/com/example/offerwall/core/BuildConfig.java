package com.example.offerwall.core;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.example.offerwall.core";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG_PANEL_ENABLED = false;
  public static final String SDK_VERSION = "0.1.0-beta";
  public static final String TYRADS_API_SECRET = "";
  public static final String TYRADS_ENC_KEY = "";
}
