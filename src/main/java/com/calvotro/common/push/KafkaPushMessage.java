/*
 * Carries a push message as a JSON object held by a GenericClient; the class defines no typed
 * accessors. Instances come from the no-argument constructor, from JSON through the JSON
 * constructor or JSON_CREATOR, or from a parcel through CREATOR. The parcel creator rebuilds the
 * JSON first and then restores the client's bundle and change log from the same parcel.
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

public class KafkaPushMessage extends GenericParcelable implements JSONifiable, Validator {

  public static final JSONifiable.Creator<KafkaPushMessage> JSON_CREATOR = new JSONifiable.Creator<KafkaPushMessage>() {
    public KafkaPushMessage create(JSONObject in) {
      return new KafkaPushMessage(in);
    }
  };

  public static final Parcelable.Creator<KafkaPushMessage> CREATOR = new Parcelable.Creator<KafkaPushMessage>() {

    // This reads the wrapped JSON object, the bundle and then the change-log bundle, strictly in
    // that order, because a Parcel is consumed front to back.
    @Override public KafkaPushMessage createFromParcel(Parcel in) {
      JsonParcelHelper.ObjectWrapper ow = JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in);
      KafkaPushMessage ret = new KafkaPushMessage(ow.unwrap());
      ret.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      ret.genClient.setChangeLog(in.readBundle());
      return ret;
    }

    @Override public KafkaPushMessage[] newArray(int size) {
      return new KafkaPushMessage[size];
    }
  };

  /**
   * All ten flags are false, so none of the message's fields are required. validate() is empty, so
   * these flags are never checked here.
   */
  public interface Constraints {
    public static final boolean MERCHANTS_IS_REQUIRED = false;
    public static final boolean EVENT_IS_REQUIRED = false;
    public static final boolean APPID_IS_REQUIRED = false;
    public static final boolean DATA_IS_REQUIRED = false;
    public static final boolean GROUPSIZE_IS_REQUIRED = false;
    public static final boolean MESSAGEID_IS_REQUIRED = false;
    public static final boolean DELAYINMILLIS_IS_REQUIRED = false;
    public static final boolean PUSHOPERATION_IS_REQUIRED = false;
    public static final boolean ORGDEVICEID_IS_REQUIRED = false;
    public static final boolean DEVICEUUID_IS_REQUIRED = false;
  }

  private GenericClient<KafkaPushMessage> genClient = new GenericClient<KafkaPushMessage>(this);

  @Override protected GenericClient getGenericClient() {
    return this.genClient;
  }

  /**
   * Use this constructor to create a new KafkaPushMessage.
   */
  public KafkaPushMessage() {
  }

  /**
   * this() runs first, and genClient is already set by its field initializer before the JSON is
   * stored.
   */
  public KafkaPushMessage(JSONObject json) {
    this();
    this.genClient.setJsonObject(json);
  }

  public JSONObject getJSONObject() {
    return this.genClient.getJSONObject();
  }

  public void validate() {
  }
}
