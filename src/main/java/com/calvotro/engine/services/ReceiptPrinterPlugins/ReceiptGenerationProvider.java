/*
 * Supplies the flags, timing and text that receipt generation reads from its settings.
 */
package com.calvotro.engine.services.ReceiptPrinterPlugins;

import java.util.Map;

/**
 * Interface for receipt printing
 */
public interface ReceiptGenerationProvider {

    boolean isShowNoCvmRequired();
    boolean isShowCVMOnFailedTransactionsEnabled();
    boolean isShowPrivacyPolicyLinks();
    boolean isPrintedMerchantReceiptLogoEnabled();
    boolean isRequiredNationalDocumentIDEnabled();
    long getQueueTime();
    boolean getTipSuggestionsPreTaxSetting();
    /**
     * PrivacyPolicyLinksElement adds the merchant privacy line only when this value passes
     * URLUtil.isValidUrl.
     */
    String getMerchantPrivacyPolicyUrl();
    String getGreetingMessage();
    boolean isAllowPersonalDataOnReceipt(Map<String, Object> kioskProperties);
}
