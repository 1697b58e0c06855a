/*
 * Carries one employee role's id, name and AccountRole through a GenericClient: each getter reads
 * the value that its CacheKey extractor takes from the JSON key of the same name, and each setter
 * hands a new value to the client under that key. A Role is rebuilt from JSON through JSON_CREATOR
 * or the JSONObject constructor, and from a Parcel through CREATOR. RolesContract.Roles converts
 * it to and from rows of the roles table.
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

import org.json.JSONObject;

/**
 * A role of the merchant's employees, with the system role it ranks as.
 */
public class Role extends GenericParcelable implements JSONifiable, Validator {

  public String getId() {
    return (String) genClient.cacheGet(CacheKey.id);
  }

  public Role setId(String id) {
    return genClient.setOther(id, CacheKey.id);
  }

  public String getName() {
    return (String) genClient.cacheGet(CacheKey.name);
  }

  public Role setName(String name) {
    return genClient.setOther(name, CacheKey.name);
  }

  public AccountRole getSystemRole() {
    return (AccountRole) genClient.cacheGet(CacheKey.systemRole);
  }

  public Role setSystemRole(AccountRole systemRole) {
    return genClient.setOther(systemRole, CacheKey.systemRole);
  }

  public Role() {
  }

  public Role(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  /**
   * Field initializers run before any constructor body, so genClient exists when the JSONObject
   * constructor calls setJsonObject, even though the field is declared below it.
   */
  private GenericClient<Role> genClient = new GenericClient<Role>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<Role> {
    id {
      public Object extractValue(Role obj) {
        return obj.genClient.extractOther("id", String.class);
      }
    },
    name {
      public Object extractValue(Role obj) {
        return obj.genClient.extractOther("name", String.class);
      }
    },
    systemRole {
      public Object extractValue(Role obj) {
        // Unlike id and name, systemRole is read with extractEnum and the AccountRole enum class,
        // which the cast in getSystemRole relies on.
        return obj.genClient.extractEnum("systemRole", AccountRole.class);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<Role> CREATOR = new Parcelable.Creator<Role>() {
    public Role createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      Role obj = new Role(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // The bundle gets the creator's class loader so any app classes inside it can be resolved;
      // the change log is read without one.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public Role[] newArray(int size) {
      return new Role[size];
    }
  };

  public static final JSONifiable.Creator<Role> JSON_CREATOR = new JSONifiable.Creator<Role>() {
    public Role create(JSONObject jsonObject) {
      return new Role(jsonObject);
    }
  };

  /**
   * Nothing is checked, so a role with no id, name or system role passes; RolesContract.Roles
   * stores a missing system role as EMPLOYEE.
   */
  @Override
  public void validate() {
  }
}
