package com.calvotro.engine.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import com.calvotro.engine.EngineRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowBinder;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/** Receipt files for other apps to share (ReceiptFileFactoryProvider and the FileProvider com.calvotro.receiptfiles). */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class ReceiptFileFactoryProviderTest {

  @Rule
  public final EngineRule engine = new EngineRule();

  @Test
  public void insertMakesAReceiptFileTheCallerWritesAndReads() throws Exception {
    // The insert is made as uid 10_123, mapped to com.example.pos, as if another app were calling.
    shadowOf(engine.app.getPackageManager()).setPackagesForUid(10_123, "com.example.pos");
    ShadowBinder.setCallingUid(10_123);
    ContentResolver resolver = engine.app.getContentResolver();
    ContentValues values = new ContentValues();
    // file_ext picks the extension, so "pdf" gives a path like /receipts/cr-….pdf.
    values.put("file_ext", "pdf");
    Uri uri = resolver.insert(Uri.parse("content://com.calvotro.receiptfilefactory/receipts"), values);

    assertEquals("com.calvotro.receiptfiles", uri.getAuthority());
    assertTrue(uri.toString(), uri.getPath().startsWith("/receipts/cr-") && uri.getPath().endsWith(".pdf"));
    try (OutputStream out = resolver.openOutputStream(uri)) {
      out.write("Receipt 42".getBytes(StandardCharsets.UTF_8));
    }
    try (InputStream in = resolver.openInputStream(uri)) {
      assertEquals("Receipt 42", new Scanner(in, "UTF-8").useDelimiter("\\A").next());
    }
    // "Receipt 42" is 10 bytes in UTF-8, so the file named by the URI's last segment under
    // cacheDir/receipts must be 10 bytes long.
    assertEquals(10, new File(new File(engine.app.getCacheDir(), "receipts"), uri.getLastPathSegment()).length());

    // without an extension the file takes the default one; another path is refused
    assertTrue(resolver.insert(Uri.parse("content://com.calvotro.receiptfilefactory/receipts"), new ContentValues())
        .getPath().endsWith(".tmp"));
    try {
      // /orders matches no path, so the provider throws UnsupportedOperationException with
      // "Unknown URI" in its message.
      resolver.insert(Uri.parse("content://com.calvotro.receiptfilefactory/orders"), values);
      fail("an unknown path gave a file");
    } catch (UnsupportedOperationException expected) {
      assertTrue(expected.getMessage().contains("Unknown URI"));
    }
  }
}
