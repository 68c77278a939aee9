package com.draravel.fm.pro;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
