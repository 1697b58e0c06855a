/*
 * Holds the four Alipay values read by fixed keys from a string map at construction; any missing
 * key leaves its field null. The map is read only once, so later changes to it do not reach these
 * fields, while the setters can overwrite them.
 */
package com.calvotro.engine.services.ReceiptPrinterPlugins;

import java.util.Map;

class AlipayExtra {
    private String aliPayTransId;
    private String buyerUserId;
    private String exchangeRate;
    private String cnyTransAmount;

    /**
     * The map must be non-null, because each get is called on it directly.
     */
    public AlipayExtra(Map<String, String> ext) {
        aliPayTransId = ext.get("aliPayTransId");
        buyerUserId = ext.get("buyerUserId");
        exchangeRate = ext.get("exchangeRate");
        cnyTransAmount = ext.get("cnyTransAmount");
    }

    public String getAliPayTransId() {
        return aliPayTransId;
    }

    public void setAliPayTransId(String aliPayTransId) {
        this.aliPayTransId = aliPayTransId;
    }

    public String getBuyerUserId() {
        return buyerUserId;
    }

    public void setBuyerUserId(String buyerUserId) {
        this.buyerUserId = buyerUserId;
    }

    public String getExchangeRate() {
        return exchangeRate;
    }

    public void setExchangeRate(String exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    public String getCnyTransAmount() {
        return cnyTransAmount;
    }

    public void setCnyTransAmount(String cnyTransAmount) {
        this.cnyTransAmount = cnyTransAmount;
    }

}
