/*
 * Wraps a JSONObject so it can be passed in a Parcel. writeToParcel stores the object as its JSON
 * string, and the Parcel constructor, reached through CREATOR, parses that string back.
 */
package com.calvotro.common2.oobe;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceMerchantInfo implements Parcelable {
  public final JSONObject mInfo;

  public DeviceMerchantInfo(JSONObject info) {
    mInfo = info;
  }

  public DeviceMerchantInfo(Parcel in) {
    String s = in.readString();
    try {
      mInfo= new JSONObject(s);
    } catch (JSONException e) {
      // A string that does not parse becomes an unchecked exception, so reading a malformed parcel
      // throws in the caller.
      throw new RuntimeException(e);
    }
  }


  public static final Creator<DeviceMerchantInfo> CREATOR = new Creator<DeviceMerchantInfo>() {
      public DeviceMerchantInfo createFromParcel(Parcel in) {
        return new DeviceMerchantInfo(in);
      }
      public DeviceMerchantInfo[] newArray(int size) {
        return new DeviceMerchantInfo[size];
      }
    };

  public int describeContents() {
    return 0;
  }

  public void writeToParcel(Parcel out, int flags) {
    out.writeString(mInfo.toString());
  }
}
