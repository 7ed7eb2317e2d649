package com.lorbevex.app_player;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.lorbevex.app_player";
  public static final String BUILD_TYPE = "release";
}
