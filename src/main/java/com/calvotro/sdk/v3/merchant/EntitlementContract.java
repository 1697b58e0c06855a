/*
 * Names the provider authority and the content URIs of two tables, each built under AUTHORITY_URI;
 * the table classes take _ID and _COUNT from BaseColumns.
 */
package com.calvotro.sdk.v3.merchant;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The engine's entitlements provider (engine/providers/EntitlementProvider): the merchant's gateway
 * entitlements and their configurations.
 */
public final class EntitlementContract {

  public static final String AUTHORITY = "com.calvotro.entitlements_v3";
  public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

  /**
   * Private because the class only holds constants.
   */
  private EntitlementContract() {
  }

  public static final class Entitlement implements BaseColumns {

    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "entitlements");
  }

  public static final class EntitlementConfiguration implements BaseColumns {

    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "entitlement_configurations");
  }
}
