/*
 * Lists the formats that cardless payment data can take: QR code or barcode.
 */
package com.calvotro.core.api.payments;

public enum CardlessPaymentDataType {
    QR_CODE,
    BARCODE,
}
