package com.calvotro.core;

import java.util.List;

/**
 * Response of the android_apps lists.
 */
public class AndroidAppInfoResponse {
  public List<AndroidAppInfo> apps;
}
