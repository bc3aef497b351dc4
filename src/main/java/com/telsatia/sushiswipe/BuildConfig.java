package com.telsatia.sushiswipe;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
