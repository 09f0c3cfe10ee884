package com.obtania.sidsdk;

import android.os.Build;

/**
 * Tells the phone's brand, for the brands whose audio needs its own handling.
 */
public class Compatibility {

    public enum BRAND {
        XIAOMI,
        OTHER
    }

    public static BRAND getBrand() {
        String brand = Build.BRAND;
        if (brand != null && brand.equalsIgnoreCase("xiaomi")) {
            return BRAND.XIAOMI;
        }
        return BRAND.OTHER;
    }
}
