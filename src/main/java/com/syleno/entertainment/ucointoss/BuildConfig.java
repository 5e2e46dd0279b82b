package com.syleno.entertainment.ucointoss;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
