/*
 * Sets Canada's payment rules; most overrides centre on Interac cards. Interac cards are the only
 * ones refunded or voided in person, and they are refused for pre-auth and vaulting and kept off
 * the manual refund entry path. China UnionPay cards are also kept from manual card entry and
 * vaulting. The map-based checks read the card from the "cardType" entry of the extra map, and the
 * remaining overrides return fixed flags.
 */
package com.calvotro.core.regionalization;

import com.calvotro.core.CardType;
import com.calvotro.core.api.terminal.fd40.TerminalParams;

import java.util.HashMap;
import java.util.Map;

public class CanadaRegionalPaymentRules extends DefaultRegionalPaymentRules {

    /**
     * The constructor is package-private, so although the class is public, instances are created
     * only from within this package.
     */
    CanadaRegionalPaymentRules(final TerminalParams terminalParams) {
        super(terminalParams);
    }

    @Override
    public boolean isCardPresentRefund(CardType cardType) {
        // equals is called on the constant, so a null card type yields false rather than throwing.
        return CardType.INTERAC.equals(cardType);
    }

    @Override
    public boolean isCardPresentVoid(CardType cardType) {
        return CardType.INTERAC.equals(cardType);
    }

    @Override
    public boolean isManualRefundManualCardEntry(CardType cardType) {
        // The inverse of the card-present checks: every card but Interac, including a null type,
        // goes through manual entry on refund.
        return !CardType.INTERAC.equals(cardType);
    }

    @Override
    public boolean isSignatureEntryModeConfigurationSupported() {
        return false;
    }

    @Override
    public boolean isDisableCardLogos() {
        return true;
    }

    @Override
    public boolean isPreauthSupportsCvm() {
        return true;
    }

    @Override
    public boolean isInvoiceIdSupported() {
        return true;
    }

    @Override
    public boolean shouldShowBackendMidForSupport() {
        return true;
    }

    @Override
    public boolean isAllowCustomerPrintDeclinedReceipts() {
        return true;
    }

    @Override
    public boolean isAllowManualCloseout() {
        return false;
    }

    @Override
    public boolean isAutoPrintVoidReceipts() {
        return true;
    }

    @Override
    public boolean isCloverGoAvailable() {
        return false;
    }

    @Override
    public boolean isContactlessToggleEnabled() {
        return true;
    }

    @Override
    public boolean isPaymentCardConfigEnabled() {
        return true;
    }

    @Override
    public boolean isWebRefundSupported() {
        return false;
    }

    @Override
    public boolean isQuickPaySupported() {
        return false;
    }

    @Override
    public boolean isTipAdjustableAuthSupported() {
        return false;
    }

    @Override
    public boolean isManualCardEntryAllowed(CardType cardType) {
        // Compared by enum name. A null card type is allowed, and so is every type except China
        // UnionPay.
        return cardType == null || !CardType.CHINA_UNION_PAY.name().equals(cardType.name());
    }

    @Override
    public boolean isShowSignatureVerificationScreen() {
        return true;
    }

    @Override
    public boolean isRefundFullEmvFlow(Map<String, Object> extra) {
        if (extra != null) {
            // A missing "cardType" entry gives null and so false. A value that is not a CardType
            // makes the cast throw ClassCastException.
            return (CardType) extra.get("cardType") == CardType.INTERAC;
        } else {
            return false;
        }
    }

    @Override
    public boolean isAllowPersonalDataOnReceipt(final Map<String, Object> extra) {
        // Interac cards never allow personal data. The parent is asked only for other cards or a
        // null map, because the && stops before super when the card is Interac.
        return !(extra != null && (CardType) extra.get("cardType") == CardType.INTERAC)
                && super.isAllowPersonalDataOnReceipt(extra);
    }

    @Override
    public boolean isCardPresentVoidPaymentRefund(CardType cardType) {
        return CardType.INTERAC.equals(cardType);
    }

    @Override
    public boolean isPreauthSupportedOnCard(CardType type) {
        // Uses an identity comparison, so a null type counts as supported.
        return type != CardType.INTERAC;
    }

    @Override
    public Map<TerminalParams.Param, String> getSecureBoardDefaultTerminalParams() {
        // Returns a new empty map on each call, so there are no secure-board defaults, and a
        // caller may change the map without affecting later calls.
        return new HashMap<>();
    }

    @Override
    public boolean isCardVaultable(CardType cardType) {
        // The null guard is needed because switching on a null enum throws NullPointerException; a
        // null card falls through to true.
        if (cardType != null) {
            switch (cardType) {
                case INTERAC:
                case CHINA_UNION_PAY:
                    return false;
            }
        }
        return true;
    }

}
