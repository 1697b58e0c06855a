package com.calvotro.common.appcompat.model;

import com.calvotro.sdk.v3.apps.App;

import org.json.JSONObject;

/**
 * An app's support, EULA and privacy links in the merchant's language: the app's record may carry a
 * "localizations" object keyed by locale ("de_DE", or the language alone, "de") with its own supportUrl,
 * eula and privacyPolicy; a link missing there is the app's own.
 */
public class LocalizedAppData {
  private final App app;
  private final JSONObject localized;

  public LocalizedAppData(App app, String locale) {
    this.app = app;
    JSONObject localizations = app.getJSONObject().optJSONObject("localizations");
    JSONObject found = null;
    if (localizations != null && locale != null) {
      found = localizations.optJSONObject(locale);
      if (found == null) {
        found = localizations.optJSONObject(locale.split("_")[0]);
      }
    }
    localized = found;
  }

  private String get(String key, String appValue) {
    return localized != null && !localized.isNull(key) ? localized.optString(key) : appValue;
  }

  public String getSupportUrl() {
    return get("supportUrl", app.getSupportUrl());
  }

  public String getEula() {
    return get("eula", app.getEula());
  }

  public String getPrivacyPolicy() {
    return get("privacyPolicy", app.getPrivacyPolicy());
  }
}
