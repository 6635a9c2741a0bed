package com.drasano.idepstech.utils;

public class FlavorUtils {
    /**
     * This build has no such flavour.
     */
    public static boolean isEutto() {
        return false;
    }
}
