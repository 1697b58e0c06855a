package com.calvotro.common2.logosync;

import android.content.Context;
import android.graphics.Bitmap;

import com.calvotro.common2.clover.Clover;
import com.calvotro.sdk.Merchant;

/**
 * Provides the most recent receipt logo image downloaded from a URL within Clover.
 * Static (cache) and persisted (preference) values insure garbage collection has no
 * effect on availability of the logo image.
 */
public class ReceiptLogoSync extends LogoSync {

    /**
     * Built from the receipt service class name, which keeps this key apart from the business logo
     * key.
     */
    private static final String PREF_LOGO_URL = ReceiptLogoSyncService.class.getName() + ".logo_url";

    public ReceiptLogoSync(Context context) {
        super(context);
    }

    /**
     * @param clover the clover from which to retrieve the receipt logo URL
     * @return the receipt logo URL for the provided {@link Clover}
     */
    @Override
    protected String getLogoUrl(final Clover clover) {
        return clover.getReceiptLogoUrl();
    }

    /**
     * @param merchant the {@link Merchant} from which to retrieve the receipt logo URL
     * @return the receipt logo URL for the provided {@link Merchant}
     */
    @Override
    protected String getLogoUrl(final Merchant merchant) {
        return merchant.getReceiptLogoUrl();
    }

    /**
     * @return the previously persisted logo URL from preferences
     */
    @Override
    protected String getLogoUrlPref() {
        return prefs.getString(PREF_LOGO_URL, null);
    }

    @Override
    protected void setLogoUrlPref(String logoUrl) {
        prefs.edit().putString(PREF_LOGO_URL, logoUrl).apply();
    }

    /**
     * @return the previously persisted receipt logo image bitmap
     */
    @Override
    protected Bitmap getCachedBitmap() {
        return cache;
    }

    /**
     * Clears the bitmap cache.
     */
    @Override
    protected void clearCachedBitmap() {
        // The next getLogo call decodes the file again.
        cache = null;
    }

    /**
     * Sets the cached receipt logo image bitmap
     *
     * @param bitmap the bitmap to cache
     */
    @Override
    protected void setCachedBitmap(Bitmap bitmap) {
        // Static per class: shared by all instances in the process, separate from the business
        // logo cache.
        cache = bitmap;
    }

    /**
     * @return the file name of the downloaded image
     */
    @Override
    protected String getLogoFilename() {
        // Must stay distinct from the business logo file name, since both live in the same private
        // files directory.
        return "receipt-logo.bin";
    }

    /**
     * Stash local copy of receipt logo bitmap so garbage collector can't eat it.
     */
    private static Bitmap cache;
}
