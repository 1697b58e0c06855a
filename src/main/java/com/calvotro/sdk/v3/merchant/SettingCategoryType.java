package com.calvotro.sdk.v3.merchant;

/**
 * Whether a setting row is a setting or a feature flag.
 */
public enum SettingCategoryType {
  SETTING,
  FEATURE_FLAG
}
