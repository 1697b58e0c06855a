/*
 * Holds a permission set record whose fields live in a GenericClient bound to this object rather
 * than in Java fields. Each getter passes a CacheKey constant to genClient.cacheGet, and that
 * constant's extractValue reads its JSON key either as a plain value through extractOther or as a
 * nested record built by a JSON_CREATOR through extractRecord. Setters hand the value and key to
 * setOther or setRecord and return genClient's result. Objects come from a JSONObject, from a
 * Parcel through CREATOR, or from nested JSON through JSON_CREATOR.
 */
package com.calvotro.sdk.v3.employees;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.GenericClient;
import com.calvotro.sdk.GenericParcelable;
import com.calvotro.sdk.JSONifiable;
import com.calvotro.sdk.ValueExtractorEnum;
import com.calvotro.sdk.v3.JsonParcelHelper;
import com.calvotro.sdk.v3.Validator;
import com.calvotro.sdk.v3.base.Reference;

import org.json.JSONObject;

/**
 * A named set of permissions of an app, given to roles.
 */
public class PermissionSet extends GenericParcelable implements JSONifiable, Validator {

  public String getId() {
    return (String) genClient.cacheGet(CacheKey.id);
  }

  public PermissionSet setId(String id) {
    return genClient.setOther(id, CacheKey.id);
  }

  public String getName() {
    return (String) genClient.cacheGet(CacheKey.name);
  }

  public PermissionSet setName(String name) {
    return genClient.setOther(name, CacheKey.name);
  }

  public String getLabel() {
    return (String) genClient.cacheGet(CacheKey.label);
  }

  public PermissionSet setLabel(String label) {
    return genClient.setOther(label, CacheKey.label);
  }

  /**
   * app and permissions are nested records, so their setters use setRecord and their keys use
   * extractRecord with the nested type's JSON_CREATOR.
   */
  public Reference getApp() {
    return (Reference) genClient.cacheGet(CacheKey.app);
  }

  public PermissionSet setApp(Reference app) {
    return genClient.setRecord(app, CacheKey.app);
  }

  public Permissions getPermissions() {
    return (Permissions) genClient.cacheGet(CacheKey.permissions);
  }

  public PermissionSet setPermissions(Permissions permissions) {
    return genClient.setRecord(permissions, CacheKey.permissions);
  }

  public PermissionSet() {
  }

  /**
   * Calling this() first runs the field initializer that creates genClient, so setJsonObject has a
   * client to load the object into.
   */
  public PermissionSet(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  /**
   * Created for each instance with this object as its owner; every getter and setter,
   * getJSONObject and the parcel creator go through it.
   */
  private GenericClient<PermissionSet> genClient = new GenericClient<PermissionSet>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<PermissionSet> {
    id {
      public Object extractValue(PermissionSet obj) {
        return obj.genClient.extractOther("id", String.class);
      }
    },
    name {
      public Object extractValue(PermissionSet obj) {
        return obj.genClient.extractOther("name", String.class);
      }
    },
    label {
      public Object extractValue(PermissionSet obj) {
        return obj.genClient.extractOther("label", String.class);
      }
    },
    app {
      public Object extractValue(PermissionSet obj) {
        return obj.genClient.extractRecord("app", Reference.JSON_CREATOR);
      }
    },
    permissions {
      public Object extractValue(PermissionSet obj) {
        return obj.genClient.extractRecord("permissions", Permissions.JSON_CREATOR);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  /**
   * Rebuilds a PermissionSet from a Parcel; the bundle is read with this creator class's loader,
   * while the change log bundle is read without one.
   */
  public static final Parcelable.Creator<PermissionSet> CREATOR = new Parcelable.Creator<PermissionSet>() {
    public PermissionSet createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      PermissionSet obj = new PermissionSet(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public PermissionSet[] newArray(int size) {
      return new PermissionSet[size];
    }
  };

  /**
   * Lets a caller of extractRecord build a PermissionSet from nested JSON, as this class does with
   * Reference.JSON_CREATOR and Permissions.JSON_CREATOR.
   */
  public static final JSONifiable.Creator<PermissionSet> JSON_CREATOR = new JSONifiable.Creator<PermissionSet>() {
    public PermissionSet create(JSONObject jsonObject) {
      return new PermissionSet(jsonObject);
    }
  };

  @Override
  public void validate() {
  }
}
