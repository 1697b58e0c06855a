/*
 * Converts between content-provider rows and typed objects built by the supplied creator. A row is
 * turned into JSON, mapped back to external names, and handed to the creator. Validation works by
 * building the object from the row and checking it. The shim converts camel case and maps "uuid"
 * to "id".
 */
package com.calvotro.engine.sync;

import android.content.ContentValues;

import com.calvotro.content.JsonContent;
import com.calvotro.content.sync.JsonContentShim;
import com.calvotro.sdk.Ids;
import com.calvotro.sdk.JSONifiable;
import com.calvotro.sdk.v3.Validator;

import org.json.JSONException;
import org.json.JSONObject;

public class InventoryShim<T extends JSONifiable & Validator> extends JsonContentShim {

  private final JSONifiable.Creator<T> mTypeCreator;

  public InventoryShim(JSONifiable.Creator<T> typeCreator) {
    super();
    mTypeCreator = typeCreator;
    convertCamelCase(true);
    rename("uuid", "id");
  }

  @Override
  public String generateUUID() {
    return Ids.nextBase32Id();
  }

  @Override
  public void validate(ContentValues cv) {
    try {
      getObjectFromContentValues(cv).validate();
    } catch (JSONException e) {
      // Any JSONException raised while building or checking the object is rethrown unchecked, so
      // an invalid row surfaces as IllegalArgumentException.
      throw new IllegalArgumentException(e);
    }
  }

  public T getObjectFromContentValues(ContentValues cv) {
    JSONObject jso = JsonContent.toJSON(cv);
    externalize(jso);
    return getObjectFromJson(jso);
  }

  public T getObjectFromJson(JSONObject jso) {
    return mTypeCreator.create(jso);
  }

  public JSONObject getJsonFromObject(T obj) {
    JSONObject jsonObj = obj.getJSONObject();
    // Serializes the object's JSON to text and parses it back through JsonContent, instead of
    // returning the object's own JSONObject.
    return JsonContent.toJSONObject(jsonObj.toString());
  }

}
