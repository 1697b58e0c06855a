package com.calvotro.stubs.platform;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.io.File;

/**
 * Stand-in for the device's installer app, for the tests only (stubs/; not part of the app): its
 * provider (authority AUTHORITY), as the SDK's InstallerManager reaches it; register it with
 * Robolectric.setupContentProvider(InstallerProvider.class, AUTHORITY). installPackage installs
 * each APK file of the list into the package manager (the package its archive describes; a file that
 * is no APK fails) and tells the callback as the installer does: 1 as a file begins (package_name:
 * the file), 2 as it ends (return_code: 1 installed, else the package manager's failure code;
 * package_name), 3 when the list is done.
 */
public class InstallerProvider extends CallProvider {

  public static final String AUTHORITY = "com.calvotro.service.installer";

  @Override
  public Bundle call(String method, String arg, Bundle extras) {
    if (!"installPackage".equals(method)) {
      throw new UnsupportedOperationException(method);
    }
    ResultReceiver callback = extras.getParcelable("callback");
    PackageManager pm = getContext().getPackageManager();
    for (String path : extras.getStringArrayList("list")) {
      Bundle begin = new Bundle();
      begin.putString("package_name", path);
      callback.send(1, begin);
      PackageInfo apk = path != null && new File(path).isFile() ? pm.getPackageArchiveInfo(path, 0) : null;
      if (apk != null) {
        shadowOf(pm).installPackage(apk);
      }
      Bundle end = new Bundle();
      end.putString("package_name", apk != null ? apk.packageName : path);
      end.putInt("return_code", apk != null ? PackageManager.INSTALL_SUCCEEDED : PackageManager.INSTALL_FAILED_INVALID_APK);
      callback.send(2, end);
    }
    callback.send(3, new Bundle());
    return new Bundle();
  }
}
