/*
 * Copies identity values from android.os.Build into the report: brand, maker, model, device,
 * product, build id, fingerprint, release and SDK level. It adds the serial number, read through
 * SystemProperties with the context.
 */
package com.calvotro.common2.crash.collector;

import android.content.Context;
import android.os.Build;

import com.calvotro.common.util.SystemProperties;
import com.calvotro.common2.crash.DataMap;

import java.util.Map;

/**
 * The device: make, model, build and serial number.
 */
public class DeviceInfoCollector extends Collector {
  @Override
  public Map<String, String> collect(Context context) {
    Map<String, String> data = new DataMap();
    data.put("BRAND", Build.BRAND);
    data.put("MANUFACTURER", Build.MANUFACTURER);
    data.put("MODEL", Build.MODEL);
    data.put("DEVICE", Build.DEVICE);
    data.put("PRODUCT", Build.PRODUCT);
    data.put("BUILD_ID", Build.ID);
    data.put("BUILD_FINGERPRINT", Build.FINGERPRINT);
    data.put("ANDROID_VERSION", Build.VERSION.RELEASE);
    // SDK_INT is an int and is turned to text; the Build strings go in as they are.
    data.put("SDK_INT", Integer.toString(Build.VERSION.SDK_INT));
    // String.valueOf stores a null serial as "null" instead of failing.
    data.put("SERIAL", String.valueOf(SystemProperties.getSerial(context)));
    return data;
  }
}
