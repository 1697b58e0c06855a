/*
 * Carries a content push as a JSON object held by a GenericClient, with no typed fields of its
 * own. An instance is built empty, from JSON, through JSON_CREATOR, or from a parcel through
 * CREATOR. getJSONObject returns whatever the client holds.
 */
package com.calvotro.common.push;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.GenericClient;
import com.calvotro.sdk.GenericParcelable;
import com.calvotro.sdk.JSONifiable;
import com.calvotro.sdk.v3.JsonParcelHelper;
import com.calvotro.sdk.v3.Validator;

import org.json.JSONObject;

public class ContentPush extends GenericParcelable implements JSONifiable, Validator {
  public static final JSONifiable.Creator<ContentPush> JSON_CREATOR = new JSONifiable.Creator<ContentPush>() {
    public ContentPush create(JSONObject in) {
      return new ContentPush(in);
    }
  };

  public static final Parcelable.Creator<ContentPush> CREATOR = new Parcelable.Creator<ContentPush>() {

    @Override public ContentPush createFromParcel(Parcel in) {
      // The parcel is read in sequence: first the wrapped JSON, then the bundle, then the change
      // log. Each read takes the next item from the parcel, so these steps cannot be reordered.
      JsonParcelHelper.ObjectWrapper ow = JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in);
      ContentPush ret = new ContentPush(ow.unwrap());
      // Inside the anonymous creator, getClass() is the creator class, so its class loader is used
      // to read the bundle.
      ret.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      ret.genClient.setChangeLog(in.readBundle());
      return ret;
    }

    @Override public ContentPush[] newArray(int size) {
      return new ContentPush[size];
    }

  };

  /**
   * Every flag is false, and validate() below checks nothing, so no field is enforced.
   */
  public interface Constraints {
    public static final boolean VALUES_IS_REQUIRED = false;
    public static final boolean URI_IS_REQUIRED = false;
    public static final boolean METHOD_IS_REQUIRED = false;
    public static final boolean WHERE_IS_REQUIRED = false;
    public static final boolean WHEREARGS_IS_REQUIRED = false;
  }

  private GenericClient<ContentPush> genClient = new GenericClient<ContentPush>(this);

  @Override protected GenericClient getGenericClient() {
    return this.genClient;
  }

  /**
   * Use this constructor to create a new ContentPush.
   */
  public ContentPush() {
  }

  public ContentPush(JSONObject json) {
    this();
    this.genClient.setJsonObject(json);
  }

  public JSONObject getJSONObject() {
    return this.genClient.getJSONObject();
  }

  public void validate() {
  }
}
