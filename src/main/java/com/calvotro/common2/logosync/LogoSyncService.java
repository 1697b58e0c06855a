package com.calvotro.common2.logosync;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common2.clover.CloverConnector;
import com.calvotro.sdk.util.CloverAccount;

import java.io.File;

/**
 * Base class for services that keep a logo image up to date by downloading it from its URL
 * when it changes and broadcast an intent on sync completion.  Subclasses MUST provide {@link
 * #newLogoSync()} and {@link #getLogoChangedAction()}.
 */
/* package */ abstract class LogoSyncService extends IntentService {
    private static final String TAG = "LogoSyncService";

    protected CloverConnector cloverConnector = null;

    public LogoSyncService(String name) {
        super(name);
    }

    /**
     * Establishes a CloverConnector instance and establishes connection.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Connected here so the connection exists before onHandleIntent runs on the worker thread;
        // onDestroy disconnects it.
        cloverConnector = new CloverConnector(this, CloverAccount.getAccount(this), null);
        cloverConnector.connect();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final LogoSync logoSync = newLogoSync();

        try {
            final String logoUrl = logoSync.getLogoUrl(cloverConnector.getClover());
            final String prefsLogoUrl = logoSync.getLogoUrlPref();
            final String fileName = logoSync.getLogoFilename();
            final String action = getLogoChangedAction();

            ALog.i(this, "logo URL: %s", logoUrl);
            ALog.i(this, "prefs logo URL: %s", prefsLogoUrl);
            ALog.i(this, "logo file name: %s", fileName);
            ALog.i(this, "logo changed action: %s", action);

            /* Delete the file when there is no logo */
            if (TextUtils.isEmpty(logoUrl)) {
                // The file is removed before the check below, so an empty URL never counts as
                // unchanged and always reaches the preference update and broadcast.
                deleteFile(fileName);
                ALog.i(this, "null or empty logo URL: %s, deleting file: %s", logoUrl, fileName);
            }

            final File logoFile = getFileStreamPath(fileName);

            /* If the logo URL and file path are as expected, there is nothing to do. */
            if (LogoSync.equal(logoUrl, prefsLogoUrl) && logoFile.exists()) {
                ALog.i(this, "unchanged, logo URL: %s", logoUrl);
                return;
            } else {
                // Stored before the download. If the fetch leaves no file, the exists check above
                // still triggers a retry on the next run.
                logoSync.setLogoUrlPref(logoUrl);
            }

            /* If the logo URL is empty, skip the fetch image step to avoid
             * creation of an empty file.
             */
            if (!TextUtils.isEmpty(logoUrl)) {
                ALog.i(this, "started fetching logo image from: %s ...", logoUrl);
                // The static cache is cleared afterwards so the next getLogo in this process
                // decodes the new file.
                logoSync.fetchImage(logoUrl, fileName);

                /* force re-read in memory cache */
                logoSync.clearCachedBitmap();
                ALog.i(this, "finished fetching logo image from: %s", logoUrl);
            }

            /* Broadcast a synchronization complete intent to this package. */
            sendBroadcast(new Intent(action).setPackage(getPackageName()));
        } catch (final Exception ex) {
            // Any exception ends the run without sending the broadcast.
            ALog.e(this, ex, "logo sync failed");
        }
    }

    @Override
    public void onDestroy() {
        if (cloverConnector != null) {
            cloverConnector.disconnect();
            // Cleared so the connector is disconnected at most once.
            cloverConnector = null;
        }
        super.onDestroy();
    }

    /**
     * Returns the sub-class specific instance of {@link LogoSync} for use in caching
     * and retrieving sub-type-specific {@link android.graphics.Bitmap}  image used as logo.
     *
     * @return the logo sync implementation
     */
    protected abstract LogoSync newLogoSync();

    /**
     * Returns the sub-class specific logo changed intent action.
     *
     * @return the logo changed action
     */
    protected abstract String getLogoChangedAction();
}
