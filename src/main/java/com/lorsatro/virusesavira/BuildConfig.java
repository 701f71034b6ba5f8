package com.lorsatro.virusesavira;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
