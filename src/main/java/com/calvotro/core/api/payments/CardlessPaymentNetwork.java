/*
 * Lists the networks that a cardless payment can belong to.
 */
package com.calvotro.core.api.payments;

public enum CardlessPaymentNetwork {
    ALIPAY,
    WECHAT,
}
