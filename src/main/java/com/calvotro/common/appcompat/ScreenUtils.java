/*
 * Static helpers that read values from the current theme and resources for action bar and
 * navigation drawer setup. The icon and layout getters all go through
 * resolveThemeResourseIdAttribute, which fails fast when the theme lacks the attribute. The
 * test-mode helpers swap the action bar background between a fixed drawable and the theme's own.
 */
package com.calvotro.common.appcompat;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.app.ActionBar;
import android.util.TypedValue;

import com.calvotro.common2.CommonActivity;

public class ScreenUtils {
  public static boolean isLargeActionBar(Context context) {
    return context.getResources().getBoolean(R.bool.large_actionbar);
  }
  
  public static boolean isLightTheme(Context context) {
    TypedValue outValue = new TypedValue();
    // True only when the attribute resolves and its data is non-zero; an undefined attribute
    // counts as not light.
    return !(!context.getTheme().resolveAttribute(R.attr.isLightTheme, outValue, true) || outValue.data == 0);
  }
  
  public static int getActionBarCloseIcon(Context context) {
    return resolveThemeResourseIdAttribute(context, R.attr.actionBarCloseIcon);
  }
  
  public static int getActionBarHamburgerIcon(Context context) {
    return resolveThemeResourseIdAttribute(context, R.attr.actionBarHamburgerIcon);
  }
  
  public static int getActionBarArrowBackIcon(Context context) {
    return resolveThemeResourseIdAttribute(context, R.attr.actionBarArrowBackIcon);
  }
  
  public static int getNavigationDrawerHeaderLayout(Context context) {
    return resolveThemeResourseIdAttribute(context, R.attr.navigationDrawerHeaderLayout);
  }
  
  public static int getNavigationDrawerFooterLayout(Context context) {
    return resolveThemeResourseIdAttribute(context, R.attr.navigationDrawerFooterLayout);
  }
  
  public static int resolveThemeResourseIdAttribute(Context context, int attrId) {
    TypedValue typedValue = new TypedValue();
    // Also rejected when the attribute resolves to a value that carries no resource id.
    if (!context.getTheme().resolveAttribute(attrId, typedValue, true) || typedValue.resourceId <= 0)
      throw new RuntimeException("Couldn't resolve theme attribute, you must define it in your theme"); 
    return typedValue.resourceId;
  }
  
  public static void updateTestModeDisplay(ActionBar actionBar, CommonActivity context) {
    // A null Clover counts as not testing.
    boolean isTestMode = (context.getClover() != null && context.getClover().isTesting());
    updateTestModeDisplay(context, actionBar, isTestMode);
  }
  
  public static void updateTestModeDisplay(Context context, ActionBar actionBar, boolean isTestMode) {
    if (isTestMode) {
      actionBar.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.testmode));
    } else {
      // Restores the background from the theme's actionBarBackground attribute.
      TypedArray ta = context.getTheme().obtainStyledAttributes(new int[] { R.attr.actionBarBackground });
      actionBar.setBackgroundDrawable(ta.getDrawable(0));
    } 
  }
}
