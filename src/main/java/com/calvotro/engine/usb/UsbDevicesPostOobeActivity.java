/*
 * Starts UsbDevicesPostOobeService, then returns RESULT_OK and finishes at once, so the activity
 * shows nothing.
 */
package com.calvotro.engine.usb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UsbDevicesPostOobeActivity extends Activity {
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    startService(new Intent(this, UsbDevicesPostOobeService.class));
    setResult(RESULT_OK);
    finish();
  }
}
