package com.calvotro.core;

import android.content.Context;

import java.util.Locale;

/**
 * The Accept-Language header value: the language tag of the context's current locale (e.g.
 * "en-US"), or of the default locale when there is no context.
 */
public class AcceptLanguage {
  Context context;

  public AcceptLanguage() {
  }

  public AcceptLanguage(Context context) {
    this.context = context;
  }

  public String value() {
    Locale locale = context == null ? Locale.getDefault() : context.getResources().getConfiguration().locale;
    return locale.toLanguageTag();
  }
}
