package com.telvator.boctlhmgoogfull;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
