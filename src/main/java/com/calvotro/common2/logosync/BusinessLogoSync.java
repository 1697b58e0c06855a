package com.calvotro.common2.logosync;

import android.content.Context;
import android.graphics.Bitmap;

import com.calvotro.common2.clover.Clover;
import com.calvotro.sdk.Merchant;

/**
 * Provides the most recent business logo image downloaded from a URL within Clover.
 * Static (cache) and persisted (preference) values insure garbage collection has no
 * effect on availability of the logo image.
 */
public class BusinessLogoSync extends LogoSync {

    /**
     * Built from the service class name so the business and receipt URLs are stored under
     * different preference keys.
     */
    private static final String PREF_LOGO_URL = BusinessLogoSyncService.class.getName() + ".logo_url";

    public BusinessLogoSync(Context context) {
        super(context);
    }

    /**
     * @param clover the clover from which to retrieve the business logo URL
     * @return the business logo URL for the provided {@link Clover}
     */
    @Override
    protected String getLogoUrl(final Clover clover) {
        return clover.getLogoUrl();
    }

    /**
     * @param merchant the {@link Merchant} from which to retrieve the business logo URL
     * @return the business logo URL for the provided {@link Merchant}
     */
    @Override
    protected String getLogoUrl(final Merchant merchant) {
        return merchant.getLogoUrl();
    }

    /**
     * @return the previously persisted logo URL from preferences
     */
    @Override
    protected String getLogoUrlPref() {
        return prefs.getString(PREF_LOGO_URL, null);
    }

    /**
     * Persists the provided URL to preferences. The provided URL, ideally, came from
     * the business logo URL from one of the URL accessors
     * {@link #getLogoUrl(Clover)} and {@link #getLogoUrl(com.calvotro.sdk.Merchant)}.
     *
     * @param logoUrl the URL to persist
     */
    @Override
    protected void setLogoUrlPref(String logoUrl) {
        prefs.edit().putString(PREF_LOGO_URL, logoUrl).apply();
    }

    /**
     * @return the previously persisted business logo image bitmap from memory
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
        // Makes the next getLogo call decode the file again.
        cache = null;
    }

    /**
     * Sets the cached business logo image bitmap in memory
     *
     * @param bitmap the bitmap to cache
     */
    @Override
    protected void setCachedBitmap(Bitmap bitmap) {
        // Static, so the bitmap is shared by every instance in the process; LogoSyncService clears
        // it after each download.
        cache = bitmap;
    }

    /**
     * @return the file name of the downloaded image
     */
    @Override
    protected String getLogoFilename() {
        // Stored in the app's private files directory; the name must differ from the receipt
        // logo's so the two downloads never overwrite each other.
        return "business-logo.bin";
    }

    /**
     * Stash local copy of business logo bitmap so garbage collector can't eat it.
     */
    private static Bitmap cache;
}
