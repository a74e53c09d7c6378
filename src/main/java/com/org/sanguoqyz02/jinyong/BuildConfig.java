package com.org.sanguoqyz02.jinyong;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
