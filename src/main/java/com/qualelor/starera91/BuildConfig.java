package com.qualelor.starera91;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
