package com.calvotro.engine.providers;

import android.os.Bundle;

/**
 * Contract to communicate with Finger Print Unlock service.
 *
 */
public class FingerprintUnlockContract {

    // Intents
    /**
     * Broadcast when finger print is authenticated
     * EXTRA_FINGERPRINT_NAME -> to string
     * EXTRA_FINGERPRINT_GROUP_ID -> group id int
     * EXTRA_FINGERPRINT_FINGER_ID -> finger id
     * EXTRA_FINGERPRINT_DEVICE_ID -> device id of the finger reader
     */
    public static final String ACTION_FINGERPRINT_AUTHENTICATED = "com.calvotro.android.intent.action.FINGERPRINT_AUTHENTICATED";

    // Extras
    private static final String EXTRA_FINGERPRINT_NAME = "name";
    /**
     * Extra keys stay private and are read only through the getters below.
     */
    private static final String EXTRA_FINGERPRINT_GROUP_ID = "group_id";
    private static final String EXTRA_FINGERPRINT_FINGER_ID = "finger_id";
    private static final String EXTRA_FINGERPRINT_DEVICE_ID = "device_id";

    /**
     * Returns null for a null bundle.
     */
    public static String getName(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        return bundle.getString(EXTRA_FINGERPRINT_NAME);
    }

    /**
     * -1 marks a null bundle. A non-null bundle without the key yields 0, per Bundle.getInt.
     */
    public static int getGroupId(Bundle bundle) {
        if (bundle == null) {
            return -1;
        }
        return bundle.getInt(EXTRA_FINGERPRINT_GROUP_ID);
    }

    public static int getFingerId(Bundle bundle) {
        if (bundle == null) {
            return -1;
        }
        return bundle.getInt(EXTRA_FINGERPRINT_FINGER_ID);
    }

    /**
     * -1 marks a null bundle. A missing key in a non-null bundle yields 0.
     */
    public static long getDeviceId(Bundle bundle) {
        if (bundle == null) {
            return -1;
        }
        return bundle.getLong(EXTRA_FINGERPRINT_DEVICE_ID);
    }
}
