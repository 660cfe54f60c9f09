package com.dorderio.ccsyzycmztjcscnadmmy;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
