/*
 * Resolves a help-center URL and reports it through a callback. The constructor starts a
 * Contentful Vault sync at once. When the sync callback fires, whether or not the sync succeeded,
 * fetchUrl runs a background task that reads the cached SupportedCountry records, gets Clover from
 * the weakly held connector, and builds the URL through HelpUtils. The outcome reaches
 * onSafePostExecute, which calls onFetchComplete with the URL, or onFetchFailed if an exception
 * was caught.
 */
package com.calvotro.common.appcompat.help.contentful;

import android.annotation.SuppressLint;
import android.content.Context;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.appcompat.help.HelpUtils;
import com.calvotro.common.appcompat.help.vault.Article;
import com.calvotro.common.appcompat.help.vault.Category;
import com.calvotro.common.appcompat.help.vault.Language;
import com.calvotro.common.appcompat.help.vault.SupportedCountry;
import com.calvotro.common2.ConnectorSafeAsyncTask;
import com.calvotro.common2.clover.Clover;
import com.calvotro.common2.clover.CloverConnector;
import com.contentful.java.cda.CDAClient;
import com.contentful.vault.Space;
import com.contentful.vault.SyncCallback;
import com.contentful.vault.SyncConfig;
import com.contentful.vault.SyncResult;
import com.contentful.vault.Vault;

import java.lang.ref.WeakReference;
import java.util.List;

public class ContentFetchTask {
    private final Context mContext;
    private final String mContentfulId;
    private final ContentFetchCallback mContentFetchCallback;
    /**
     * Held weakly so this task does not keep the connector alive. If it has been collected,
     * getClover returns null and the main-page URL falls back to HELP_URL.
     */
    private final WeakReference<CloverConnector> mCloverConnector;


    public ContentFetchTask(Context context, CloverConnector cloverConnector, ContentFetchCallback cb) {
        mContentFetchCallback = cb;
        mContext = context;
        // Fixed permalink that the article and category branch uses for its lookup.
        mContentfulId = "supportedCountry"; // permalink for country mapping model
        mCloverConnector = new WeakReference<>(cloverConnector);
        // Sync starts during construction, so the callback must be ready to receive a result at
        // any time afterward.
        requestSync(true); // is main page
    }

    @SuppressLint("StaticFieldLeak")
    private void fetchUrl(final boolean isHelpMainPage) {
        ConnectorSafeAsyncTask<Void, Void, Result> asyncTask = new ConnectorSafeAsyncTask<Void, Void, Result>(mContext) {
            @Override
            protected Result doInBackground(Void... voids) {
                Result result = new Result();
                try {
                    Clover clover = getClover();
                    // Article or category branch: it derives the locale and base URL, then looks
                    // up the permalink in that locale and appends it.
                    if (!isHelpMainPage) {
                        Vault vault = Vault.with(mContext, HelpCenterCountrySupport.class);
                        List<SupportedCountry> supportedCountryArray = vault.fetch(SupportedCountry.class).all();
                        String locale = HelpUtils.getSupportedLocale(clover, supportedCountryArray);
                        String baseUrl = HelpUtils.getMyHelpBaseUrl(clover, locale);

                        // Only an id equal to the fixed signature in isCategory is looked up as a
                        // Category; any other id is looked up as an Article.
                        if (isCategory(mContentfulId)) {
                            Category CategoryObj = vault.fetch(Category.class)
                                    .where("permalink = ?", mContentfulId).first(locale);
                            result.url = HelpUtils.getMyArticleUrl(baseUrl, CategoryObj);
                        } else {
                            Article articleObj = vault.fetch(Article.class)
                                    .where("permalink = ?", mContentfulId).first(locale);
                            result.url = HelpUtils.getMyArticleUrl(baseUrl, articleObj);
                        }


                    } else {
                        // Main-page branch: the base URL comes from all cached supported countries
                        // and is HELP_URL when Clover is missing or the list is empty.
                        Vault vault = Vault.with(mContext, HelpCenterCountrySupport.class);
                        List<SupportedCountry> supportedCountryArray = vault.fetch(SupportedCountry.class).all();
                        String baseUrl = HelpUtils.getMyHelpBaseUrl(clover, supportedCountryArray);
                        result.url = baseUrl;
                    }
                    // Success is reported even when the URL is the fallback; only an exception
                    // marks the fetch as failed.
                    result.isFetchSuccessful = true;

                } catch (Exception e) {
                    // Any exception from Clover, Vault or HelpUtils is logged and turned into
                    // onFetchFailed.
                    ALog.i(this, "something went wrong - " + e);
                    result.isFetchSuccessful = false;
                }
                return result;
            }

            @Override
            protected void onSafePostExecute(Result result) {

                if (result.isFetchSuccessful) {
                    ALog.i(mContext, "Help Base Url returned - %s", result.url);
                    mContentFetchCallback.onFetchComplete(result.url);
                } else {
                    mContentFetchCallback.onFetchFailed();
                }
            }
        };
        asyncTask.execute();
    }


    private boolean isCategory(String permalink) {
        String categorySignature = "4f4gOQ4sRykYqyMaSsK06Q";
        // Exact, case-sensitive comparison.
        if (permalink.equals(categorySignature))
            return true;
        else
            return false;
    }

    private void requestSync(final boolean isHelpMainPage) {
        Vault vault = Vault.with(mContext, HelpCenterCountrySupport.class);
        CDAClient client = ClientProvider.get();
        ALog.i(this, "sync atarted ");
        // The sync uses the client from ClientProvider for the space declared by
        // HelpCenterCountrySupport.
        vault.requestSync(SyncConfig.builder().setClient(client).build(), new SyncCallback() {
            @Override
            public void onResult(SyncResult result) {
                // A failed sync is only logged; fetchUrl still runs and reads whatever the vault
                // already holds.
                if (!result.isSuccessful()) {
                    ALog.i(this, "sync failed " + result.error());
                }
                ALog.i(this, "synccomplete");
                fetchUrl(isHelpMainPage);
            }
        });
    }

    private Clover getClover() {
        Clover clover = null;
        CloverConnector cloverConnector = mCloverConnector.get();
        try {
            // Connects first if needed, then asks for Clover; any exception is logged and null is
            // returned.
            if (cloverConnector != null && !cloverConnector.isConnected()) {
                cloverConnector.connect();
            }
            if (cloverConnector != null) {
                clover = cloverConnector.getClover();
            }
        } catch (Exception e) {
            ALog.e(mContext, e, "Error getting clover ");
        }
        return clover;
    }

    /**
     * Declares the Vault space, its three locales and the four models cached locally; Vault.with
     * takes this class to open that database.
     */
    @Space(value = "YOUR_CONTENTFUL_SPACE_ID", dbVersion = 2, locales = {"en-US", "de-DE", "es-AR"}, models = {SupportedCountry.class, Language.class, Article.class, Category.class})
    public final class HelpCenterCountrySupport {
    }

    /**
     * Receives exactly one of the two calls per fetch.
     */
    public interface ContentFetchCallback {
        void onFetchComplete(String baseUrl);

        void onFetchFailed();
    }

    /**
     * Carries the URL and success flag from doInBackground to onSafePostExecute; doInBackground
     * sets the flag on both paths.
     */
    public class Result {
        private String url = null;
        private boolean isFetchSuccessful = true;
    }
}
