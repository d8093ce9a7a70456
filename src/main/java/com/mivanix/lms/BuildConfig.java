package com.mivanix.lms;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
