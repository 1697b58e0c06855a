package com.calvotro.common2;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Provides a Context whose configuration uses a specific locale.
 */
public class LocalizedResources {

  private Context context;
  private Locale desiredLocale;

  /**
   * Constructor
   * @param context Context to get the resources from
   * @param locale The desired locale.
   */
  public LocalizedResources(Context context, Locale locale) {
    this.context = context;
    this.desiredLocale = locale;
  }

  /**
   * Returns a Context derived from the underlying context.
   * @return A Context that has a configuration matching the desired Locale
   */
  public Context getContext() {
    Context context;
    Configuration conf = this.context.getResources().getConfiguration();
    // The configuration is copied so that the underlying context's configuration is not changed by
    // setLocale.
    Configuration confCopy = new Configuration(conf);
    confCopy.setLocale(desiredLocale);
    // A new context is created on every call, and the locale only applies to that returned
    // context.
    context = this.context.createConfigurationContext(confCopy);
    return context;
  }
}
