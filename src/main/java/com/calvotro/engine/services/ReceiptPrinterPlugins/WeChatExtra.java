/*
 * Holds the WeChat Pay transaction id, taken from a transaction's extras map, for
 * WeChatExtraElement to print.
 */
package com.calvotro.engine.services.ReceiptPrinterPlugins;

import java.util.Map;

class WeChatExtra {

  private String wechatTransId;

  public WeChatExtra(Map<String, String> extras) {
    // A missing weChatPayTransId key leaves the id null, and a null map throws.
    wechatTransId = extras.get("weChatPayTransId");
  }

  public String getWechatTransId() {
    return wechatTransId;
  }

  public void setWechatTransId(String wechatTransId) {
    this.wechatTransId = wechatTransId;
  }
}
