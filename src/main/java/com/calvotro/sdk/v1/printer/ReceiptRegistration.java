/*
 * Holds one receipt registration, an app package and a content URI, and moves it between processes
 * as two strings. writeToParcel writes pkg and then the URI text; CREATOR reads them back in that
 * order through the Builder, which parses the text into a Uri. IReceiptRegistrationService returns
 * lists of these in its getRegistrations reply.
 */
package com.calvotro.sdk.v1.printer;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A content URI that an app (pkg) registered to have its image or text added to printed receipts.
 */
public class ReceiptRegistration implements Parcelable {

  public final String pkg;
  public final Uri uri;

  private ReceiptRegistration(String pkg, Uri uri) {
    this.pkg = pkg;
    this.uri = uri;
  }

  @Override
  public String toString() {
    return "ReceiptRegistration{pkg=" + pkg + ", uri=" + uri + "}";
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(pkg);
    // A null uri goes out as a null string, which Builder.uri turns back into null instead of
    // parsing it.
    dest.writeString(uri == null ? null : uri.toString());
  }

  public static final Parcelable.Creator<ReceiptRegistration> CREATOR = new Parcelable.Creator<ReceiptRegistration>() {
    @Override
    public ReceiptRegistration createFromParcel(Parcel source) {
      // Reads must match the write order, pkg first and uri second, or the two values swap.
      return new Builder().pkg(source.readString()).uri(source.readString()).build();
    }

    @Override
    public ReceiptRegistration[] newArray(int size) {
      return new ReceiptRegistration[size];
    }
  };

  public static class Builder {
    private String pkg;
    private Uri uri;

    public Builder pkg(String pkg) {
      this.pkg = pkg;
      return this;
    }

    public Builder uri(String uri) {
      this.uri = uri == null ? null : Uri.parse(uri);
      return this;
    }

    public ReceiptRegistration build() {
      return new ReceiptRegistration(pkg, uri);
    }
  }
}
