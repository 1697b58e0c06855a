package com.calvotro.sdk.v3;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Carries a value (a model, a list or a map of models) across Binder. The value is written to a
 * parcel of its own; small values go in-line, larger ones through a pipe whose read end is passed
 * as a file descriptor, since a Binder transaction is limited to about 1 MB.
 */
public abstract class FdParcelable<V> implements Parcelable {

  private static final String TAG = "FdParcelable";
  private static final int IN_LINE = 0;
  private static final int PIPE = 1;
  /** Values larger than this go through a pipe. */
  static final int MAX_IN_LINE_BYTES = 256 * 1024;

  private final V value;

  protected FdParcelable(V value) {
    this.value = value;
  }

  /** Reads what writeToParcel wrote. */
  protected FdParcelable(Parcel in) {
    byte[] bytes = in.readInt() == IN_LINE ? in.createByteArray() : readPipe(in.readFileDescriptor());
    Parcel p = Parcel.obtain();
    try {
      p.unmarshall(bytes, 0, bytes.length);
      p.setDataPosition(0);
      value = p.readInt() == 0 ? null : readValue(p);
    } finally {
      p.recycle();
    }
  }

  public V getValue() {
    return value;
  }

  protected abstract void writeValue(Parcel out, V value);

  protected abstract V readValue(Parcel in);

  @Override
  public void writeToParcel(Parcel out, int flags) {
    Parcel p = Parcel.obtain();
    final byte[] bytes;
    try {
      p.writeInt(value == null ? 0 : 1);
      if (value != null) {
        writeValue(p, value);
      }
      bytes = p.marshall();
    } finally {
      p.recycle();
    }
    if (bytes.length <= MAX_IN_LINE_BYTES) {
      out.writeInt(IN_LINE);
      out.writeByteArray(bytes);
      return;
    }
    final ParcelFileDescriptor[] pipe;
    try {
      pipe = ParcelFileDescriptor.createPipe();
    } catch (IOException e) {
      throw new IllegalStateException("no pipe for " + bytes.length + " bytes", e);
    }
    out.writeInt(PIPE);
    out.writeFileDescriptor(pipe[0].getFileDescriptor());
    // The reader can only drain the pipe once the transaction has handed it the descriptor, so the
    // bytes are written from a thread of their own; both ends are closed when it is done.
    new Thread(new Runnable() {
      @Override
      public void run() {
        try (OutputStream os = new ParcelFileDescriptor.AutoCloseOutputStream(pipe[1])) {
          os.write(bytes);
        } catch (IOException e) {
          Log.w(TAG, "writing " + bytes.length + " bytes to the pipe failed", e);
        } finally {
          try {
            pipe[0].close();
          } catch (IOException e) {
            Log.w(TAG, "closing the pipe failed", e);
          }
        }
      }
    }, TAG).start();
  }

  private static byte[] readPipe(ParcelFileDescriptor fd) {
    try (InputStream is = new ParcelFileDescriptor.AutoCloseInputStream(fd)) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[16 * 1024];
      int n;
      while ((n = is.read(buffer)) != -1) {
        bytes.write(buffer, 0, n);
      }
      return bytes.toByteArray();
    } catch (IOException e) {
      throw new IllegalStateException("reading the value's pipe failed", e);
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }
}
