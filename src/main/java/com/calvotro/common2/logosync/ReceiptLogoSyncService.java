package com.calvotro.common2.logosync;

/**
 * Keeps the receipt logo image up to date by downloading it from its URL
 * when it changes and broadcasts an intent on sync completion.
 */
public class ReceiptLogoSyncService extends LogoSyncService {
    private static final String TAG = "ReceiptLogoSyncService";

    public ReceiptLogoSyncService() {
        // IntentService uses this name for its worker thread.
        super(ReceiptLogoSyncService.class.getName());
    }

    @Override
    protected LogoSync newLogoSync() {
        return new ReceiptLogoSync(this);
    }

    @Override
    protected String getLogoChangedAction() {
        // Broadcast only within this app's package after each completed sync.
        return "com.calvotro.intent.action.RECEIPT_LOGO_CHANGED";
    }
}
