/*
 * Sets the payment rules for the UK and Ireland on top of the default regional rules. Four
 * features are switched off and the no-CVM and signature verification screens are shown. Sending
 * the terminal id follows a terminal parameter. Manual Maestro entry is limited to a few card
 * prefixes, and the offline spending amount is hidden for two Mastercard AIDs.
 */
package com.calvotro.core.regionalization;

import com.calvotro.core.TxType;
import com.calvotro.core.api.payments.PaymentCardHelper;
import com.calvotro.core.api.terminal.ApplicationIdentifier;
import com.calvotro.core.api.terminal.fd40.TerminalParams;

import javax.annotation.Nullable;

public class UkIeRegionalPaymentRules extends DefaultRegionalPaymentRules {
  public UkIeRegionalPaymentRules(TerminalParams params) {
    super(params);
  }

  @Override
  public boolean isCloverGoAvailable() {
    return false;
  }

  @Override
  public boolean isInvoiceIdSupported() {
    return false;
  }

  @Override
  public boolean isQuickPaySupported() {
    return false;
  }

  @Override
  public boolean isWebRefundSupported() {
    return false;
  }

  @Override
  public boolean isShowNoCvmRequired() {
    return true;
  }

  @Override
  public boolean isShowSignatureVerificationScreen() {
    return true;
  }

  @Override
  public boolean sendTerminalIdToGateway() {
    // This flag is read from the configured terminal parameter each time, not fixed like the flags
    // above.
    return configuredParams.isParamTrue(TerminalParams.Param.SEND_TERMINAL_ID_TO_GATEWAY);
  }

  @Override
  public boolean isAllowManualMaestroCardTransaction(TxType txnType, String cardNumber) {
    // Manual entry is allowed only when the number matches one of these BINs; e.g. a number
    // starting 676770 returns true on the second entry, and any other number falls through to
    // false.
    String[] countryBins = {"6759", "676770", "676774"};
    for (String bin : countryBins) {
      if (PaymentCardHelper.matchesBINOrRange(cardNumber, bin)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean isShowAvailableOfflineSpendingAmountEnabled(@Nullable ApplicationIdentifier aid) {
    // Calling equals on the constants lets a null aid pass: neither matches null, so the amount is
    // shown.
    return !(ApplicationIdentifier.MASTERCARD_CREDIT_OR_DEBIT.equals(aid) ||
        ApplicationIdentifier.MASTERCARD_MAESTRO.equals(aid));
  }
}
