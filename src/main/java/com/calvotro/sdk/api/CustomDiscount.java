package com.calvotro.sdk.api;

import java.util.List;

/**
 * A merchant-defined discount (merchant property customDiscounts). One with categories is a combo, given
 * when the order holds items of each of those categories; one without is applied by hand.
 */
public class CustomDiscount {

  public List<String> categories;
}
