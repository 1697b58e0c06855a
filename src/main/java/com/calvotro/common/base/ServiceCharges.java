package com.calvotro.common.base;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.merchant.TaskQueueHelper;
import com.calvotro.core.api.servicecharge.ServiceCharge;
import com.calvotro.core.api.servicecharge.requests.CreateServiceChargeRequest;
import com.calvotro.core.api.servicecharge.requests.UpdateServiceChargeRequest;
import com.calvotro.core.internal.calc.Decimal;
import com.calvotro.provider.MerchantsContract;
import com.calvotro.sdk.Ids;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.util.CloverAccount;

public class ServiceCharges {

    /**
     * Looks at the first row whether or not it is enabled, and reports false when there is no row.
     */
    public static boolean isServiceChargeEnabled(Context ctx, Merchant merchant) {
        ServiceCharge sc = getServiceCharge(ctx, merchant);
        return sc != null ? sc.enabled : false;
    }
    private static final Decimal HUNDRED = new Decimal("100");

    /**
     * Unlike getServiceCharge, this filters on enabled equal to 1, so a disabled charge yields
     * null.
     */
    public static ServiceCharge getEnabledServiceCharge(Context ctx, Merchant merchant) {
        ServiceCharge serviceCharge = null;
        Uri uri = MerchantsContract.ServiceCharge.contentUriWithToken(merchant.getToken());
        Cursor c = ctx.getContentResolver().query(uri, null, "enabled=?", new String[]{"1"}, null);
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            serviceCharge = fromCursor(c);
        }
        if (c != null) { c.close(); }
        return serviceCharge;
    }

    /**
     * Prefers percentageDecimal, which holds the percentage scaled by 10000, and scales a plain
     * percentage up to match; both paths then share one division. For example, percentageDecimal
     * 125000 gives 12.5, and a percentage of 5 becomes 50000 and gives 5.0. Logs a warning and
     * returns null when the charge is null or both values are missing.
     */
    public static Double toDouble(com.calvotro.sdk.v3.base.ServiceCharge serviceCharge) {
        if (serviceCharge == null || serviceCharge.getPercentage() == null && serviceCharge.getPercentageDecimal() == null) {
            ALog.w(ServiceCharges.class.getName(), "Service charge toDouble() is returning null");
            return null;
        }
        Long value = serviceCharge.getPercentageDecimal();
        if (value == null) {
            value = serviceCharge.getPercentage() * 100 * 100L;
        }
        // Multiplying by 1.0 forces floating-point division, so the fraction is kept.
        return (1.0 * value) / (100 * 100);
    }

    public static ServiceCharge getServiceCharge(Context ctx, Merchant merchant) {
        return getServiceCharge(ctx, merchant.getToken());
    }

    /**
     * Shared reader for both URI forms; the cursor is closed even when it holds no rows.
     */
    private static ServiceCharge getServiceCharge(Context ctx, Uri uri) {
        ServiceCharge serviceCharge = null;
        Cursor c = ctx.getContentResolver().query(uri, null, null, null, null);
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            serviceCharge = fromCursor(c);
        }
        if (c != null) { c.close(); }
        return serviceCharge;
    }

    public static ServiceCharge getServiceCharge(Context ctx, Account account) {
        return getServiceCharge(ctx, MerchantsContract.ServiceCharge.contentUriWithAccount(account));
    }

    public static ServiceCharge getServiceCharge(Context ctx, String token) {
        return getServiceCharge(ctx, MerchantsContract.ServiceCharge.contentUriWithToken(token));
    }

    public static void updateServiceCharge(Context ctx, Merchant merchant, ServiceCharge serviceCharge) {
        updateServiceCharge(ctx, serviceCharge, merchant.getToken(), merchant.getId());
    }

    /**
     * Token form: the URI comes from the token, while the account for the queued request is looked
     * up from the context.
     */
    public static void updateServiceCharge(Context ctx, ServiceCharge serviceCharge, String token, String merchantId) {
        Uri uri = MerchantsContract.ServiceCharge.contentUriWithToken(token);
        Account account = CloverAccount.getAccount(ctx);
        updateServiceCharge(ctx, serviceCharge, merchantId, uri, account);
    }

    public static void updateServiceCharge(Context ctx, ServiceCharge serviceCharge, Account account, String merchantId) {
        Uri uri = MerchantsContract.ServiceCharge.contentUriWithAccount(account);
        updateServiceCharge(ctx, serviceCharge, merchantId, uri, account);
    }

    /**
     * The local update matches rows by the charge id. The POST to the per-charge URL is queued
     * whatever the update returned.
     */
    private static void updateServiceCharge(Context ctx, ServiceCharge serviceCharge, String merchantId, Uri uri, Account account) {
        ContentValues contentValues = toContentValues(serviceCharge);
        ctx.getContentResolver().update(uri, contentValues, "id=?", new String[]{serviceCharge.id});

        String url = "/v2/merchant/" + merchantId + "/service_charges/" + serviceCharge.id;
        UpdateServiceChargeRequest updateServiceChargeRequest = UpdateServiceChargeRequest.createInstance(serviceCharge);
        TaskQueueHelper.queue(ctx, account, url, updateServiceChargeRequest, 0, null, TaskQueueHelper.Method.POST, false);
    }

    /**
     * Creates a charge with a new id, a zero percentageDecimal and enabled set, but no name. It
     * inserts that charge locally, then posts a create request asynchronously to the merchant's
     * collection URL, and returns the object that was written.
     */
    public static ServiceCharge createServiceCharge(Context ctx, Merchant merchant) {
        ServiceCharge serviceCharge = new ServiceCharge();
        serviceCharge.id = Ids.nextBase32Id();
        serviceCharge.percentageDecimal = 0l;
        serviceCharge.enabled = true;

        Uri uri = MerchantsContract.ServiceCharge.contentUriWithToken(merchant.getToken());
        ContentValues contentValues = toContentValues(serviceCharge);
        ctx.getContentResolver().insert(uri, contentValues);

        String url = "/v2/merchant/" + merchant.getId() + "/service_charges";
        CreateServiceChargeRequest createServiceChargeRequest = CreateServiceChargeRequest.createInstance(serviceCharge);
        TaskQueueHelper.addPostAsync(ctx, url, createServiceChargeRequest, 0, null);
        return serviceCharge;
    }

    /**
     * Reads the row the cursor is already on, so callers must move it first. Columns are found by
     * name, and enabled is true only when the stored value is 1.
     */
    public static ServiceCharge fromCursor(Cursor cursor) {
        ServiceCharge serviceCharge = new ServiceCharge();
        serviceCharge.name = (cursor.getString(cursor.getColumnIndex("name")));
        serviceCharge.enabled = (cursor.getInt(cursor.getColumnIndex("enabled")) == 1);
        serviceCharge.percentageDecimal = (cursor.getLong(cursor.getColumnIndex("percentageDecimal")));
        serviceCharge.id = (cursor.getString(cursor.getColumnIndex("id")));
        return serviceCharge;
    }

    /**
     * Writes the same four columns that fromCursor reads back.
     */
    private static ContentValues toContentValues(ServiceCharge serviceCharge) {
        ContentValues cv = new ContentValues();
        cv.put("id", serviceCharge.id);
        cv.put("name", serviceCharge.name);
        cv.put("percentageDecimal", serviceCharge.percentageDecimal);
        cv.put("enabled", serviceCharge.enabled);
        return cv;
    }
}
