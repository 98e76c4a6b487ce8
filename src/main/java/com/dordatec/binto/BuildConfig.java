package com.dordatec.binto;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
