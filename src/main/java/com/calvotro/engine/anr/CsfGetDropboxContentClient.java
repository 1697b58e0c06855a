/*
 * Fetches the text of a DropBox entry through a content provider call instead of reading the entry
 * directly. getEntryContent sends the tag and a time as call extras, expects a
 * ParcelFileDescriptor in the result bundle, and reads that descriptor to the end as UTF-8 text.
 * Any failure along the way gives null, so callers treat null as no content.
 */
package com.calvotro.engine.anr;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import com.calvotro.common.analytics.ALog;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

class CsfGetDropboxContentClient {
  private static final String AUTHORITY = "com.calvotro.service.provider";
  private static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
  private static final String CALL_METHOD_GET_DROPBOX_CONTENT = "getDropBoxContent";
  private static final String EXTRA_GET_DROPBOX_TAG = "getDropBoxContentTag";
  private static final String EXTRA_GET_DROPBOX_MSEC = "getDropBoxContentMsec";
  private static final String RESULT_GET_DROPBOX_FD = "getDropBoxFd";

  private final Context context;

  CsfGetDropboxContentClient(Context context) {
    this.context = context;
  }

  String getEntryContent(String tag, long msec) {
    Bundle extras = new Bundle();
    extras.putString(EXTRA_GET_DROPBOX_TAG, tag);
    extras.putLong(EXTRA_GET_DROPBOX_MSEC, msec);
    try {
      // The provider method receives the tag and the caller's time in its extras; a null bundle
      // means nothing usable came back.
      Bundle extrasRtn = context.getContentResolver().call(CONTENT_URI, CALL_METHOD_GET_DROPBOX_CONTENT, null, extras);
      if (extrasRtn == null) return null;
      ParcelFileDescriptor pfd = extrasRtn.getParcelable(RESULT_GET_DROPBOX_FD);
      if (pfd == null) return null;
      // AutoCloseInputStream closes the descriptor when the stream is closed in the finally block,
      // so the fd is released both after a full read and after a read error.
      InputStream stream = new BufferedInputStream(new ParcelFileDescriptor.AutoCloseInputStream(pfd));
      try {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[64 * 1024];
        int count;
        // read returns -1 at end of stream, which ends the loop; the bytes are gathered in 64 KiB
        // chunks, so the whole entry is held in memory before decoding.
        while ((count = stream.read(buf)) > 0) {
          baos.write(buf, 0, count);
        }
        return new String(baos.toByteArray(), "UTF-8");
      } finally {
        try { stream.close(); } catch (IOException ignored) {}
      }
    } catch (Exception e) {
      // Provider, descriptor and read failures all land here, are logged, and fall through to a
      // null result.
      ALog.e(this, e, "Failed reading DropBox content through CSF");
    }
    return null;
  }
}
