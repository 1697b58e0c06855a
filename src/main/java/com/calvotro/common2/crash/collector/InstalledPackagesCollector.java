/*
 * Lists every package the package manager reports as installed, one line a package, in a single
 * INSTALLED_PACKAGES value.
 */
package com.calvotro.common2.crash.collector;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.calvotro.common2.crash.DataMap;

import java.util.Map;

/**
 * The installed packages, one a line: "package versionCode versionName".
 */
public class InstalledPackagesCollector extends Collector {
  @Override
  public Map<String, String> collect(Context context) {
    Map<String, String> data = new DataMap();
    StringBuilder sb = new StringBuilder();
    for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
      // A newline goes only between entries, so there is none at the end. For example, package
      // com.example with code 12 and name 1.2 gives the line "com.example 12 1.2".
      sb.append(sb.length() > 0 ? "\n" : "")
          .append(info.packageName).append(' ').append(info.versionCode).append(' ').append(info.versionName);
    }
    data.put("INSTALLED_PACKAGES", sb.toString());
    return data;
  }
}
