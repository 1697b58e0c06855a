/*
 * Resolves the text shown for a tender and converts a MerchantTender into the v1 SDK Tender. The
 * label key is tried as a string resource name in the calling package, and the tender's stored
 * label is used when the key is empty or has no matching resource.
 */
package com.calvotro.common.util;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.calvotro.core.api.tenders.MerchantTender;
import com.calvotro.sdk.v3.base.Tender;

public class TenderUtils {
    /**
     * A null tender gives an empty string rather than null.
     */
    public static String getTenderLabel(Context context, Tender tender) {
        if (tender != null) {
            String label = tender.getLabel();
            return getTenderLabel(context, tender.getLabelKey(), label);
        } else {
            return "";
        }
    }

    private static String getTenderLabel(Context context, String labelKey, String defaultString) {
        if (!TextUtils.isEmpty(labelKey)) {
            // getIdentifier returns 0 when no string resource has that name. For example, a key
            // with no matching resource keeps the label passed in.
            int resourceId = context.getResources().getIdentifier(labelKey, "string", context.getPackageName());
            if (resourceId != 0) {
                defaultString = context.getString(resourceId);
            }
        }
        return defaultString;
    }

    /**
     * Copies five fields into a Bundle under the key names the v1 Tender is constructed from.
     */
    public static com.calvotro.sdk.v1.tender.Tender fromMerchantTender(MerchantTender merchantTender){
        Bundle bundle = new Bundle();
        bundle.putString("id", merchantTender.id);
        bundle.putString("label", merchantTender.label);
        bundle.putString("labelKey", merchantTender.labelKey);
        bundle.putBoolean("enabled", merchantTender.enabled);
        bundle.putBoolean("opensCashDrawer",merchantTender.opensCashDrawer);

        return new com.calvotro.sdk.v1.tender.Tender(bundle);
    }
}
