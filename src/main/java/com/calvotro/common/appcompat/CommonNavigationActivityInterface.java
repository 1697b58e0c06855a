package com.calvotro.common.appcompat;

/**
 * An activity with the toolbar and navigation drawer of the navigation template.
 */
public interface CommonNavigationActivityInterface {
  /** Reaches the activity's AppCompat action bar support. */
  CommonAppCompatDelegate getDelegate();

  /** Sets up and controls the toolbar and the drawer. */
  CommonNavigation getNavigation();
}
