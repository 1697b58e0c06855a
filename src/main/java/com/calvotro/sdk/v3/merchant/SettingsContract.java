package com.calvotro.sdk.v3.merchant;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The engine's settings provider (engine/providers/SettingsProvider): the settings and feature flags table, and
 * the METHOD_* calls of SettingsConnector on the authority.
 */
public final class SettingsContract {

  public static final String AUTHORITY = "com.calvotro.settings";
  public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

  private SettingsContract() {
  }

  public static final class Setting implements BaseColumns {

    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "settings");
  }
}
