package com.cyvazo;

/** Checked-in build constants (the Maven build generates none). */
public final class BuildConfig {
    public static final boolean IS_PRODUCTION = false;
}
