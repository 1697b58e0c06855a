package com.calvotro.common2.logosync;

/**
 * Keeps the business logo image up to date by downloading it from its URL
 * when it changes and broadcasts an intent on sync completion.
 */
public class BusinessLogoSyncService extends LogoSyncService {
    private static final String TAG = "BusinessLogoSyncService";

    public BusinessLogoSyncService() {
        // IntentService uses this name for its worker thread.
        super(BusinessLogoSyncService.class.getName());
    }

    @Override
    protected LogoSync newLogoSync() {
        return new BusinessLogoSync(this);
    }

    @Override
    protected String getLogoChangedAction() {
        // Sent only to this app's own package after each sync.
        return "com.calvotro.intent.action.BUSINESS_LOGO_CHANGED";
    }
}
