package com.galletia.galletia_pro;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
