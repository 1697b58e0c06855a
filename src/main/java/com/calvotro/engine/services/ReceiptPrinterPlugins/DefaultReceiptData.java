/*
 * Receipt data for the default operation mode, which only decides whether blank tip lines are
 * shown.
 */
package com.calvotro.engine.services.ReceiptPrinterPlugins;

public class DefaultReceiptData extends ReceiptData {
  public DefaultReceiptData(Builder builder) {
    super(builder);
  }

  @Override
  public void initOperationModeSpecificData() {
    // Tip lines need tips enabled, gateway tip-adjust support, and a transaction that has no tip
    // yet and can still be adjusted; refunds never get them.
    showTipLines = merchant.isTipsEnabled() &&
        merchant.isGatewaySupportsTipAdjust() &&
        trans != null && !trans.hasTipAmount() && trans.isTipAdjustPossible() &&
        !isRefund; // Not refund (No tip for refund)
  }
}
