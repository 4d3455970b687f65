package com.valrovo.video;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
