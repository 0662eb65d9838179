package me.galvedex;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
