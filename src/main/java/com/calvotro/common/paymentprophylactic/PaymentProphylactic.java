package com.calvotro.common.paymentprophylactic;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.util.concurrent.TimeUnit;

/**
 * Asks the payments content provider of the given authority to delete a payment by its id.
 */
public class PaymentProphylactic {
    static String TAG = PaymentProphylactic.class.getSimpleName();
    /**
     * One hour expressed in milliseconds: 3,600,000.
     */
    static long TIMEOUT = TimeUnit.HOURS.toMillis(1);
    private final Context context;
    private final Uri uri;

    public PaymentProphylactic(Context context, String authority) {
        this.context = context;
        Uri parsedAuthority = Uri.parse("content://" + authority);
        this.uri = Uri.withAppendedPath(parsedAuthority, "payments");
    }

    public void delete(final String paymentId) {
        try {
            ContentResolver contentResolver = context.getContentResolver();
            String selection = "paymentId=?";
            contentResolver.delete(uri, selection, new String[] { paymentId });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
