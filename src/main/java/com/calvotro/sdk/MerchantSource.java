package com.calvotro.sdk;

/**
 * Something that holds the merchant its screens work for (an activity).
 */
public interface MerchantSource {

  Merchant getMerchant();
}
