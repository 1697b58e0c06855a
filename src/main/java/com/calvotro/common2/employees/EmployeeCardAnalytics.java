/*
 * Reports manager-override card authorization results as analytics events. Each public method
 * builds an event with a fixed category, action and label, then passes it to sendGa. sendGa
 * decides from the constructor's flags whether sending is allowed, picks the tracking id, attaches
 * merchant and device-serial dimensions, and hands the event to the analytics client.
 */
package com.calvotro.common2.employees;

import android.os.Build;

import com.calvotro.ga.lib.CloverAnalytics;
import com.calvotro.ga.lib.Hit;

public class EmployeeCardAnalytics {
    private CloverAnalytics cloverAnalytics;
    private boolean isSystemSecure;
    private boolean isAnalytics;
    private boolean isProd;
    private String merchantId;

    /**
     * Only this constructor assigns the fields, so the send decision for an instance is fixed once
     * it is built.
     */
    public EmployeeCardAnalytics(boolean isSystemSecure, boolean isAnalytics, CloverAnalytics cloverAnalytics, boolean isProd, String merchantId) {
        this.cloverAnalytics = cloverAnalytics;
        this.isSystemSecure = isSystemSecure;
        this.isAnalytics = isAnalytics;
        this.isProd = isProd;
        this.merchantId = merchantId;
    }

    public void sendGaManagerOverride() {
        // The enum constant names become the category and action strings, for example "OVERRIDE"
        // and "CARD_AUTHORIZE_SUCCESSFUL".
        sendGa(new com.calvotro.ga.lib.Event()
                .category(Category.OVERRIDE.toString())
                .action(Event.CARD_AUTHORIZE_SUCCESSFUL.toString())
                .label("cardOverride"), cloverAnalytics, isSystemSecure, isAnalytics, isProd, merchantId);
    }

    public void sendGaManagerOverrideFailure() {
        sendGa(new com.calvotro.ga.lib.Event()
                .category(Category.OVERRIDE.toString())
                .action(Event.CARD_AUTHORIZE_UNSUCCESSFUL.toString())
                .label("cardOverride"), cloverAnalytics, isSystemSecure, isAnalytics, isProd, merchantId);
    }

    private void sendGa(Hit hit, CloverAnalytics cloverAnalytics, boolean isSystemSecure, boolean isAnalytics, boolean isProd, String merchantId) {
        // Sending requires a client, and in production also requires both the secure flag and the
        // analytics flag. Outside production the flags are ignored. Example: isProd=true with
        // isAnalytics=false drops the event; isProd=false with isSystemSecure=false still sends,
        // using the non-production tracking id.
        boolean safeToSend = (cloverAnalytics != null) && ((isSystemSecure && isAnalytics) || !isProd); // prod must be secured
        if (!safeToSend) return;

        hit.trackingId = isProd ? "UA-00000000-1" : "UA-00000000-2";
        // Dimension 1 carries the merchant id and dimension 3 the device serial. A null for either
        // is sent as an empty string.
        hit.customDimension(1, normalize(merchantId))
                .customDimension(3, normalize(android.os.Build.SERIAL));
        cloverAnalytics.send(hit);
    }

    private static String normalize(String x) {
        return x == null ? "" : x;
    }

    private enum Category {
        ADD_REMOVE_EMPLOYEE,
        KEYGUARD,
        OVERRIDE
    }
    private enum Event {
        ASSIGN_CARD_SUCCESSFUL,
        ASSIGN_CARD_UNSUCCESSFUL,
        CARD_LOGIN_SUCCESSFUL,
        CARD_LOGIN_UNSUCCESSFUL,
        CARD_AUTHORIZE_SUCCESSFUL,
        CARD_AUTHORIZE_UNSUCCESSFUL,
        DISASSOCIATE_CARDS
    }

}
