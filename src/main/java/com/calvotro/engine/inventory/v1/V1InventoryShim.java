/*
 * Adapts one Parcelable inventory type to a JSON-backed content shim. The type's parcel form is
 * treated as a single JSON string. getObjectFromJson and getJsonFromObject convert in each
 * direction through a temporary Parcel, and validate rebuilds the object from the row values to
 * run its own checks.
 */
package com.calvotro.engine.inventory.v1;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.content.sync.JsonContentShim;
import com.calvotro.sdk.Ids;
import com.calvotro.sdk.v1.Validator;

import org.json.JSONException;

public class V1InventoryShim<T extends Parcelable & Validator> extends JsonContentShim {
  private final Parcelable.Creator<T> mTypeCreator;

  public V1InventoryShim(Parcelable.Creator<T> typeCreator) {
    mTypeCreator = typeCreator;
    convertCamelCase(true);
    rename("uuid", "id");
  }

  @Override
  public String generateUUID() {
    return Ids.nextBase32Id();
  }

  @Override
  public void validate(ContentValues values) {
    String json = serialize(values);
    // A JSONException is rethrown as IllegalArgumentException.
    try {
      ((Validator)getObjectFromJson(json)).validate();
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
  }

  public T getObjectFromJson(String json) {
    Parcel p = Parcel.obtain();
    try {
      p.writeString(json);
      // The parcel is rewound so the creator reads from the start of the string just written.
      p.setDataPosition(0);

      return mTypeCreator.createFromParcel(p);
    } finally {
      // The parcel is returned to the pool even when reading throws.
      p.recycle();
    }
  }

  public String getJsonFromObject(T t) {
    Parcel p = Parcel.obtain();
    try {
      t.writeToParcel(p, 0);
      p.setDataPosition(0);
      String json = p.readString();
      return json;
    } finally {
      p.recycle();
    }
  }
}
