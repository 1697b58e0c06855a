package com.calvotro.core.api.tenders;

import java.io.Serializable;
import java.util.Locale;

/**
 * The tender-type checks below match labelKey, never id.
 */
public class MerchantTender implements Serializable {

  /**
   * These values are compared against labelKey.
   */
  public static final String EXTERNAL_PAYMENT = "com.calvotro.tender.external_payment";

  public static final String CASH = "com.calvotro.tender.cash";

  public static final String CHECK = "com.calvotro.tender.check";

  public static final String CREDIT_CARD = "com.calvotro.tender.credit_card";

  public static final String DEBIT_CARD = "com.calvotro.tender.debit_card";

  public static final String EBT = "com.calvotro.ebt";

  public static final String EXTERNAL_PIN_DEBIT = "com.calvotro.tender.external_pin_debit";

  public static final String GIFT_CARD = "com.calvotro.giftcard";

  public static final String ALIPAY = "com.calvotro.alipay";

  public static final String WECHAT = "com.calvotro.wechat";

  public static final String GYFT = "com.gyft.gyftcard";
  public static final String GYFT_DEV = "com.gyft.gyftcard.sandbox";

  public static final String LEVEL_UP = "com.calvotro.tender.level_up";

  public static final String EXTERNAL_GIFT_CARD = "com.calvotro.tender.external_gift_card";

  /**
   * Keep fixed: changing it stops earlier serialized instances from deserializing.
   */
  private static final long serialVersionUID = -9215497370514036187L;

  /**
   * UUID.
   */
  public String id;

  /**
   * This tender should be able to be edited on the device.
   */
  public boolean editable;

  /**
   * Used by the client to get the displayed localized name of this tender.
   */
  public String labelKey;

  /**
   * Used by the client only if the labelKey is missing. This value is the actual name (non-localized)
   * of the tender.
   */
  public String label;

  /**
   * If true, the cash drawer should open for this tender
   */
  public boolean opensCashDrawer;

  /**
   * If true, this tender should be tenderable
   */
  public boolean enabled;

  /**
   * If false, this tender should never show up in the client.
   */
  public boolean visible;

  /**
   * Instructional text for using this tender.
   */
  public String instruction;

  public MerchantTender() {
  }


  public MerchantTender(String id, boolean editable, String labelKey, String label, boolean opensCashDrawer, boolean enabled,
                        boolean visible, String instruction) {
    this.id = id;
    this.editable = editable;
    this.labelKey = labelKey;
    this.label = label;
    this.opensCashDrawer = opensCashDrawer;
    this.enabled = enabled;
    this.visible = visible;
    this.instruction = instruction;
  }

  public boolean isCreditOrDebit() {
    // A null labelKey makes this and every other type check return false.
    return labelKey != null && (labelKey.equals(CREDIT_CARD) || labelKey.equals(DEBIT_CARD));
  }
  public boolean isEbt() {
    return labelKey != null && labelKey.equals(EBT);
  }
  public boolean isGiftCard() {
    return labelKey != null && labelKey.equals(GIFT_CARD);
  }

  /**
   * True only for Alipay, WeChat, Gyft (production or sandbox), credit and debit. Cash, check, EBT
   * and gift cards return false.
   */
  public boolean isSupportsTipOnTenderSelect() {
    return isAlipay() || isWeChat() || isGyft() || isCreditOrDebit();
  }

  public boolean isAlipay() {
    return labelKey != null && labelKey.equals(ALIPAY);
  }

  public boolean isWeChat() {
    return labelKey != null && labelKey.equals(WECHAT);
  }

  /**
   * Both the production and sandbox Gyft keys count as Gyft.
   */
  public boolean isGyft() { return GYFT.equals(labelKey) || GYFT_DEV.equals(labelKey);  }

  /**
   * Returns the Simplified Chinese tag ("zh_CN") for Alipay and WeChat, and null for every other
   * tender.
   */
  public String getBilingualSecondaryLanguageTag() {
    if (isAlipay()) {
      return Locale.SIMPLIFIED_CHINESE.toString();
    }
    if (isWeChat()) {
      return Locale.SIMPLIFIED_CHINESE.toString();
    }
    return null;
  }
}
