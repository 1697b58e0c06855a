/*
 * Reads the bundled barcodereader.usbids asset into memory in 1 KB chunks and hands the whole byte
 * array to Csf's writeBarcodeReaderUsbIds. Any failure while reading or writing is logged, and the
 * stream is closed in finally.
 */
package com.calvotro.engine.usb;

import android.app.IntentService;
import android.content.Intent;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common2.csf.Csf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class WriteUsbBarcodeReaderService extends IntentService {
  public WriteUsbBarcodeReaderService() {
    super(WriteUsbBarcodeReaderService.class.getName());
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    InputStream is = null;
    try {
      is = getAssets().open("barcodereader.usbids");
      byte[] buf = new byte[1024];
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      // read returns -1 at the end of the stream; only bytesRead bytes of each chunk are copied,
      // so a short final chunk adds no stale bytes.
      for (int bytesRead; ( (bytesRead = is.read(buf)) != -1);) {
        baos.write(buf, 0, bytesRead);
      }
      Csf.instance(this).writeBarcodeReaderUsbIds(baos.toByteArray());
    } catch (Exception e) {
      ALog.e(this, e, "failed writing barcode reader USB IDs");
    } finally {
      if (is != null) try { is.close(); } catch (IOException x) { }
    }
  }
}
