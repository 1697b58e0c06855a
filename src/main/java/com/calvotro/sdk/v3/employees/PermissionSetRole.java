/*
 * Holds a record linking a permission set reference to a role reference, with its data kept in a
 * GenericClient bound to this object. Getters pass a CacheKey to genClient.cacheGet, whose
 * extractValue reads id as a String through extractOther and both links as Reference records
 * through extractRecord. The has methods ask cacheHasKey about a key without reading its value,
 * and setters store through setOther or setRecord. Instances are built from a JSONObject, from a
 * Parcel through CREATOR, or through JSON_CREATOR.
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
 * Gives a permission set to a role.
 */
public class PermissionSetRole extends GenericParcelable implements JSONifiable, Validator {

  public String getId() {
    return (String) genClient.cacheGet(CacheKey.id);
  }

  public PermissionSetRole setId(String id) {
    return genClient.setOther(id, CacheKey.id);
  }

  public Reference getPermissionSet() {
    return (Reference) genClient.cacheGet(CacheKey.permissionSet);
  }

  /**
   * Checks the key with cacheHasKey instead of fetching the Reference, so presence is tested
   * without reading the value; hasRole does the same for role.
   */
  public boolean hasPermissionSet() {
    return genClient.cacheHasKey(CacheKey.permissionSet);
  }

  public PermissionSetRole setPermissionSet(Reference permissionSet) {
    return genClient.setRecord(permissionSet, CacheKey.permissionSet);
  }

  public Reference getRole() {
    return (Reference) genClient.cacheGet(CacheKey.role);
  }

  public boolean hasRole() {
    return genClient.cacheHasKey(CacheKey.role);
  }

  public PermissionSetRole setRole(Reference role) {
    return genClient.setRecord(role, CacheKey.role);
  }

  public PermissionSetRole() {
  }

  /**
   * this() runs the field initializer that creates genClient before setJsonObject loads the JSON
   * into it.
   */
  public PermissionSetRole(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  /**
   * Client created for each instance and owned by this object; the accessors, getJSONObject and
   * CREATOR all go through it.
   */
  private GenericClient<PermissionSetRole> genClient = new GenericClient<PermissionSetRole>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<PermissionSetRole> {
    id {
      public Object extractValue(PermissionSetRole obj) {
        return obj.genClient.extractOther("id", String.class);
      }
    },
    permissionSet {
      public Object extractValue(PermissionSetRole obj) {
        return obj.genClient.extractRecord("permissionSet", Reference.JSON_CREATOR);
      }
    },
    role {
      public Object extractValue(PermissionSetRole obj) {
        return obj.genClient.extractRecord("role", Reference.JSON_CREATOR);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  /**
   * Reads the bundle with this creator class's loader and the change log bundle without one.
   */
  public static final Parcelable.Creator<PermissionSetRole> CREATOR = new Parcelable.Creator<PermissionSetRole>() {
    public PermissionSetRole createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      PermissionSetRole obj = new PermissionSetRole(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public PermissionSetRole[] newArray(int size) {
      return new PermissionSetRole[size];
    }
  };

  /**
   * Lets a caller of extractRecord build a PermissionSetRole from nested JSON, the same way
   * Reference.JSON_CREATOR is used here.
   */
  public static final JSONifiable.Creator<PermissionSetRole> JSON_CREATOR = new JSONifiable.Creator<PermissionSetRole>() {
    public PermissionSetRole create(JSONObject jsonObject) {
      return new PermissionSetRole(jsonObject);
    }
  };

  @Override
  public void validate() {
  }
}
