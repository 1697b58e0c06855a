package com.calvotro.sdk.v3.employees;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The system roles of employees, from the most to the least privileged. Parcelable by name, so
 * callers can pass a list of them in an intent.
 */
public enum AccountRole implements Parcelable {
  ADMIN,
  MANAGER,
  EMPLOYEE;

  public static final Parcelable.Creator<AccountRole> CREATOR = new Parcelable.Creator<AccountRole>() {
    @Override
    public AccountRole createFromParcel(Parcel in) {
      return AccountRole.valueOf(in.readString());
    }

    @Override
    public AccountRole[] newArray(int size) {
      return new AccountRole[size];
    }
  };

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeString(name());
  }

  @Override
  public int describeContents() {
    return 0;
  }
}
