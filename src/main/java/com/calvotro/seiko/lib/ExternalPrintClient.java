/*
 * Prints and opens a cash drawer by forwarding each operation as a ContentResolver call to a
 * separate printer app's provider, using a new UnstableCallClient per request. Bitmaps travel as
 * PNG bytes through pipes: a pooled writer task fills each write end while the provider reads the
 * matching read end passed in the call bundle. Multi-bitmap jobs first ask the provider for its
 * interface version, then choose between one call per bitmap and a single call carrying every
 * pipe. Failures are logged and reported as false, zero or an empty list rather than thrown.
 */
package com.calvotro.seiko.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common2.printer.PrinterBitmapProvider;
import com.calvotro.sdk.internal.util.UnstableCallClient;
import com.calvotro.sdk.printers.PrinterStatus;
import com.calvotro.sdk.v1.printer.Printer;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ExternalPrintClient extends PrintClient {
  /**
   * Shared by all instances; a cached pool starts a thread per concurrent pipe writer and reuses
   * idle ones, so printAll can run one writer per bitmap at the same time.
   */
  private static final ExecutorService printExec = Executors.newCachedThreadPool();

  /** The Seiko remote printer app's provider. */
  private static final Uri AUTHORITY_URI = Uri.parse("content://com.calvotro.seiko.remote");

  public ExternalPrintClient(Context context) {
    super(context);
  }

  @Override
  public boolean openCashDrawer() {
    boolean result = false;

    try {
      UnstableCallClient client = new UnstableCallClient(context.getContentResolver(), AUTHORITY_URI);
      Bundle outBundle = client.call("openCashDrawer", null, null, null);

      // Only an explicit true under this key counts; a null bundle and a missing key both give
      // false.
      result = outBundle != null && outBundle.getBoolean("result_open_cash_drawer", false);

      if (!result) {
        ALog.e(this, "open cash drawer failed");
      }
    } catch (Exception e) {
      ALog.e(this, e,"open cash drawer failed");
    }

    return result;
  }

  @SuppressWarnings("unchecked")
  @Override
  public List<Printer> discover() {
    try {
      Bundle inBundle = new Bundle();

      UnstableCallClient client = new UnstableCallClient(context.getContentResolver(), AUTHORITY_URI);
      Bundle outBundle = client.call("discover", null, inBundle, null);

      if (outBundle == null) {
        return Collections.emptyList();
      }

      ClassLoader loader = context.getClassLoader();
      // Without the app's class loader the bundle could not unparcel the Printer objects it
      // carries.
      outBundle.setClassLoader(loader);

      return outBundle.getParcelableArrayList("result_discover");
    } catch (Exception e) {
      ALog.e(this, e, "discovery failed");
    }
    return Collections.emptyList();
  }

  @SuppressWarnings("unchecked")
  @Override
  public List<PrinterStatus> getStatus() {
    try {
      Bundle inBundle = new Bundle();

      UnstableCallClient client = new UnstableCallClient(context.getContentResolver(), AUTHORITY_URI);
      Bundle outBundle = client.call("status", null, inBundle, null);

      if (outBundle == null) {
        return Collections.emptyList();
      }

      ClassLoader loader = context.getClassLoader();
      // Same class-loader step as in discover, here for the PrinterStatus objects.
      outBundle.setClassLoader(loader);

      return outBundle.getParcelableArrayList("result_status");
    } catch (Exception e) {
      ALog.e(this, e, "get status failed");
    }
    return Collections.emptyList();
  }

  @Override
  public boolean print(Bitmap bitmap, boolean cut) {
    ParcelFileDescriptor bitmapFd;
    ParcelFileDescriptor writeFd;
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    // The quality value is ignored for lossless PNG; the whole image is held in memory before the
    // pipe is opened.
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

    try {
      ParcelFileDescriptor[] pipeFd = ParcelFileDescriptor.createPipe();
      bitmapFd = pipeFd[0];
      writeFd = pipeFd[1];
    } catch (IOException e) {
      e.printStackTrace();
      return false;
    }

    // The write runs on the pool because a pipe buffers only a limited amount: writing the whole
    // PNG on this thread before the call could block forever, since the provider only starts
    // reading once the call is made.
    Future<?> future = write(stream.toByteArray(), writeFd);

    try {
      Bundle in = new Bundle();
      in.putParcelable("bitmapFd", bitmapFd);
      in.putBoolean("cut", cut);
      UnstableCallClient client = new UnstableCallClient(context.getContentResolver(), AUTHORITY_URI);
      Bundle out = client.call("print", null, in, null);
      if (out == null) {
        return false;
      }
      out.setClassLoader(context.getClassLoader());
      return out.getBoolean("result_print");
    } catch (Exception e) {
      ALog.e(this, e, "print failed");
    } finally {
      // Runs on every exit, including the null-result return, so a writer still blocked on an
      // undrained pipe is released when the read end closes.
      future.cancel(true);
      try {
        bitmapFd.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    return false;
  }

  @Override
  public boolean print(PrinterBitmapProvider provider) {
    // A failed or null version query yields 0, so the per-bitmap path is also the fallback
    // whenever the provider's version is unknown.
    if (getInterfaceVersion() < 1) {
      return printSerial(provider);
    }
    else {
      return printAll(provider);
    }
  }

  private boolean printSerial(PrinterBitmapProvider provider) {
    boolean result = true;

    boolean first = true;
    while (provider.hasNext()) {
      Bitmap bitmap = provider.next();
      // Only the last bitmap is cut: with three bitmaps the flags are false, false, true, so the
      // job comes out as one piece.
      boolean cut = !provider.hasNext();

      /* Add linefeeds to the first bitmap only */
      if (first) {
        bitmap = addLinefeeds(bitmap, 100);
        first = false;
      }

      // The loop stops at the first failure and leaves later bitmaps unread; an empty provider
      // returns true without making any call.
      result = print(bitmap, cut);
      if (!result) {
        break;
      }
    }

    return result;
  }

  /** The bitmap with lines white rows added below it. */
  private static Bitmap addLinefeeds(Bitmap src, int lines) {
    // The new bitmap is lines rows taller, so a 100x40 source becomes 100x140; it is filled white
    // first and the source drawn at the top-left, so the added rows and any transparent source
    // pixels print as white, since RGB_565 has no alpha.
    Bitmap target = Bitmap.createBitmap(src.getWidth(), src.getHeight() + lines, Bitmap.Config.RGB_565);
    Canvas canvas = new Canvas(target);
    canvas.drawColor(Color.WHITE);
    canvas.drawBitmap(src, 0, 0, null);
    return target;
  }

  /**
   * Unlike printSerial, no cut flag or extra linefeeds are sent; every read end goes to the
   * provider in one printAll call, so all writer tasks run together and each must stay alive until
   * the provider has read its pipe.
   */
  private boolean printAll(PrinterBitmapProvider provider) {
    List<Future<?>> futureList = new ArrayList<>();
    boolean result = true;
    ArrayList<ParcelFileDescriptor> bitmapFds = new ArrayList<>();

    while (provider.hasNext()) {
      Bitmap bitmap = provider.next();

      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteStream);
      byte[] bitmapBytes = byteStream.toByteArray();


      ParcelFileDescriptor bitmapFd = null;
      ParcelFileDescriptor writeFd;

      try {
        ParcelFileDescriptor[] pipeFd = ParcelFileDescriptor.createPipe();
        bitmapFd = pipeFd[0];
        writeFd = pipeFd[1];
      } catch (IOException e) {
        e.printStackTrace();
        // A pipe failure ends the job before any provider call is made.
        return false;
      }

      futureList.add(write(bitmapBytes, writeFd));
      bitmapFds.add(bitmapFd);
    }

    try {
      Bundle in = new Bundle();
      in.putParcelableArrayList("bitmapFds", bitmapFds);

      Bundle out = new UnstableCallClient(context.getContentResolver(), AUTHORITY_URI)
          .call("printAll", null, in, null);

      if (out == null) {
        // The finally block below still cancels every writer and closes every read end on this
        // early return.
        return false;
      }
      out.setClassLoader(context.getClassLoader());
      result = out.getBoolean("result_print");
    } catch (Exception e) {
      result = false;
      ALog.e(this, e, "print failed");
    } finally {
      // Cancelling interrupts any writer still blocked, and closing the read ends then makes a
      // pending write fail so its task can finish.
      for (Future<?> future : futureList) {
        future.cancel(true);
      }
      for (ParcelFileDescriptor fd : bitmapFds) {
        try {
          fd.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

    return result;
  }

  /**
   * Starts an asynchronous copy of the bytes into the write end; callers use the returned future
   * only to cancel the task.
   */
  private Future<?> write(final byte[] bitmapBytes, final ParcelFileDescriptor writeFd) {
    return printExec.submit(new Runnable() {
      @Override
      public void run() {
        // AutoCloseOutputStream closes writeFd along with the stream, so the reader sees end of
        // file once all bytes are written or the write fails.
        FileOutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(writeFd);
        try {
          out.write(bitmapBytes);
        } catch (IOException e) {
          e.printStackTrace();
        } finally {
          try {
            out.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    });
  }

  private int getInterfaceVersion() {
    try {
      Bundle in = new Bundle();

      UnstableCallClient client = new UnstableCallClient(context.getContentResolver(), AUTHORITY_URI);
      Bundle out = client.call("getInterfaceVersion", null, in, null);

      if (out == null) {
        return 0;
      }

      // A provider that does not return this key counts as version 0, the same as a failed call.
      return out.getInt("result_get_interface_version", 0);
    } catch (Exception e) {
      ALog.e(this, e, "get interface version failed");
    }
    return 0;
  }
}
