package com.calvotro.sdk.v1.app;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A notification for an app from the merchant's server: an event name and its payload (often JSON text).
 * It reaches apps as the APP_NOTIFICATION broadcast, with extras appEvent and payload.
 */
public class AppNotification implements Parcelable {

  public static final String EXTRA_APP_EVENT = "appEvent";
  public static final String EXTRA_PAYLOAD = "payload";

  public final String appEvent;
  public final String payload;

  public AppNotification(String appEvent, String payload) {
    this.appEvent = appEvent;
    this.payload = payload;
  }

  public AppNotification(Intent intent) {
    this(intent.getStringExtra(EXTRA_APP_EVENT), intent.getStringExtra(EXTRA_PAYLOAD));
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(appEvent);
    dest.writeString(payload);
  }

  public static final Parcelable.Creator<AppNotification> CREATOR = new Parcelable.Creator<AppNotification>() {
    @Override
    public AppNotification createFromParcel(Parcel source) {
      return new AppNotification(source.readString(), source.readString());
    }

    @Override
    public AppNotification[] newArray(int size) {
      return new AppNotification[size];
    }
  };

  @Override
  public String toString() {
    return "AppNotification{appEvent=" + appEvent + ", payload=" + payload + "}";
  }
}
