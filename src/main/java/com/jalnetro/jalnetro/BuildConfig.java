package com.jalnetro.jalnetro;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.jalnetro.indiantasteblasindiach";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "6.25.0";
  public static final int VERSION_CODE = 589;
  public static final String ServerStartPoint = "https://api.ordering-service.example/api/";
  public static final String MobilePay = "MOBILEPAY_APP_ID";
}
