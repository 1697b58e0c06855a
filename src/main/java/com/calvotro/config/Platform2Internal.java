/*
 * Identifies the device platform and the Clover features it supports. Device checks compare
 * Build.DEVICE with a codename constant, and isGmc compares Build.MODEL with one model string.
 * Each Feature constant decides support on its own, and supportsFeature only delegates to it.
 * SECURE_PROCESSOR checks whether a content provider authority resolves. NAV_BAR_LOCK checks a
 * list of codenames and then a declared system feature.
 */
package com.calvotro.config;

import android.content.Context;
import android.os.Build;

/**
 * Helpers for checking the device platform and its Clover-specific features.
 */
public class Platform2Internal {
    public static final String BAYLEAF = "bayleaf";
    public static final String CARDHU = "cardhu";
    public static final String BAMBOOLEAF = "bambooleaf";
    public static final String MAPLECUTTER = "maplecutter";
    public static final String LEAFCUTTER = "leafcutter";
    public static final String HOLLOWPINE = "hollowpine";
    public static final String KNOTTYPINE = "knottypine";
    public static final String GOLDENOAK = "goldenoak";

    private static final String GMC_MODEL = "C503";

    /**
     * True only on an exact, case-sensitive match of Build.DEVICE with the given codename.
     */
    public static boolean isClover(String device) {
        return Build.DEVICE.equals(device);
    }

    public static boolean supportsFeature(Context context, Feature feature) {
        return feature.isSupported(context);
    }

    /**
     * Whether this device is a GMC model.
     */
    public static boolean isGmc() {
        return Build.MODEL.equals(GMC_MODEL);
    }

    /**
     * Clover-specific features such as the Secure Processor.
     */
    public static enum Feature {
        SECURE_PROCESSOR {
            private static final String AUTHORITY = "com.calvotro.secureboardconnector";

            @Override
            public boolean isSupported(Context context) {
                // Any exception from the package manager is printed and reported as unsupported
                // rather than propagated.
                try {
                    return context.getPackageManager().resolveContentProvider(AUTHORITY, 0) != null;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
        },
        NAV_BAR_LOCK {
            @Override
            public boolean isSupported(Context context) {
                // These five codenames are supported without any lookup. Other devices must
                // declare the "clover.software.nav_bar_lock" system feature.
                if (isClover(CARDHU) || isClover(MAPLECUTTER) || isClover(LEAFCUTTER) || isClover(GOLDENOAK) || isClover(KNOTTYPINE)) {
                    return true;
                }
                return context.getPackageManager().hasSystemFeature("clover.software.nav_bar_lock");
            }
        };

        protected abstract boolean isSupported(Context context);
    }
}
