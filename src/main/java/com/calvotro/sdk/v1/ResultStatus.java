/*
 * Holds the outcome of one service call as a status code and a message, and carries it across a
 * binder in both directions. A caller creates an empty instance, the service fills it through the
 * setters, and the reply copies it back with writeToParcel and readFromParcel. Only 2xx codes
 * count as success.
 */
package com.calvotro.sdk.v1;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The outcome of a service call, filled in by the service and carried back in the reply: an HTTP-like status
 * code (2xx success) and a message.
 */
public class ResultStatus implements Parcelable {

  /**
   * Defaults to 0, which is not a success, until a setter or the parcel sets it.
   */
  private int statusCode;
  private String statusMessage;

  public ResultStatus() {
  }

  public ResultStatus(int statusCode, String statusMessage) {
    setStatus(statusCode, statusMessage);
  }

  public void setStatus(int statusCode, String statusMessage) {
    this.statusCode = statusCode;
    this.statusMessage = statusMessage;
  }

  public void setStatusCode(int statusCode) {
    this.statusCode = statusCode;
  }

  public void setStatusMessage(String statusMessage) {
    this.statusMessage = statusMessage;
  }

  public int getStatusCode() {
    return statusCode;
  }

  public String getStatusMessage() {
    return statusMessage;
  }

  /**
   * Half-open range, so 200 and 299 succeed while 300, 199 and the default 0 fail.
   */
  public boolean isSuccess() {
    return statusCode >= 200 && statusCode < 300;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // The int comes first and the string second; readFromParcel reads in the same order, and the
    // two must be changed together.
    out.writeInt(statusCode);
    out.writeString(statusMessage);
  }

  /**
   * Overwrites this instance in place, so a caller's own object can receive the reply's values.
   */
  public void readFromParcel(Parcel in) {
    statusCode = in.readInt();
    statusMessage = in.readString();
  }

  public static final Parcelable.Creator<ResultStatus> CREATOR = new Parcelable.Creator<ResultStatus>() {
    @Override
    public ResultStatus createFromParcel(Parcel in) {
      ResultStatus status = new ResultStatus();
      status.readFromParcel(in);
      return status;
    }

    @Override
    public ResultStatus[] newArray(int size) {
      return new ResultStatus[size];
    }
  };

  @Override
  public String toString() {
    return "ResultStatus{statusCode=" + statusCode + ", statusMessage='" + statusMessage + "'}";
  }
}
