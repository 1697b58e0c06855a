/*
 * Wraps a JSON object holding a printer type's model, dot width and cash-drawer flag, built either
 * from those three values or from a parcel. Across processes it travels as its JSON text:
 * writeToParcel writes toString() and CREATOR parses that back through the private constructor,
 * which keeps whatever keys the text holds without checking them.
 */
package com.calvotro.sdk.v1.printer;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.JSONifiable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a printer type offers other apps ({"model", "numDotsWidth", "supportsCashDrawer"}); the printers
 * providers keep it as JSON in their typeDetails column.
 */
public class TypeDetails implements Parcelable, JSONifiable {

  private final JSONObject json;

  public TypeDetails(String model, int numDotsWidth, boolean supportsCashDrawer) {
    json = new JSONObject();
    try {
      // A null model leaves no "model" key, since JSONObject.put with a null value removes the
      // name.
      json.put("model", model).put("numDotsWidth", numDotsWidth).put("supportsCashDrawer", supportsCashDrawer);
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
  }

  private TypeDetails(JSONObject json) {
    this.json = json;
  }

  @Override
  public JSONObject getJSONObject() {
    // Hands out the held object itself, so a caller's changes show in later toString and parcel
    // output.
    return json;
  }

  @Override
  public String toString() {
    return json.toString();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(json.toString());
  }

  public static final Parcelable.Creator<TypeDetails> CREATOR = new Parcelable.Creator<TypeDetails>() {
    @Override
    public TypeDetails createFromParcel(Parcel source) {
      try {
        return new TypeDetails(new JSONObject(source.readString()));
      } catch (JSONException e) {
        // Text that is not valid JSON fails here as an unchecked IllegalArgumentException instead
        // of a JSONException.
        throw new IllegalArgumentException(e);
      }
    }

    @Override
    public TypeDetails[] newArray(int size) {
      return new TypeDetails[size];
    }
  };
}
