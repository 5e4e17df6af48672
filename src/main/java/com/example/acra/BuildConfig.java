package com.example.acra;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
