/*
 * Wraps an internal account record as a JSON object held by a GenericClient, and exposes its id,
 * LDAP name and internal group name as String getters. Each getter passes a CacheKey to
 * genClient.cacheGet, and that key's extractValue reads the matching JSON field as the requested
 * type. Instances come from the no-arg constructor, from JSON through JSON_CREATOR, or from a
 * Parcel through CREATOR. validate checks the three string fields against the lengths in
 * Constraints.
 */
package com.calvotro.common.internalpermission;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.GenericClient;
import com.calvotro.sdk.GenericParcelable;
import com.calvotro.sdk.JSONifiable;
import com.calvotro.sdk.ValueExtractorEnum;
import com.calvotro.sdk.v3.JsonParcelHelper;
import com.calvotro.sdk.v3.Validator;

import org.json.JSONObject;

public class InternalAccount extends GenericParcelable implements JSONifiable, Validator {
  public String getId() {
    return (String) genClient.cacheGet(CacheKey.id);
  }
  public String getLdapName() {
    return (String) genClient.cacheGet(CacheKey.ldapName);
  }
  public String getInternalGroupName() {
    return (String) genClient.cacheGet(CacheKey.internalGroupName);
  }


  public InternalAccount() {
  }

  protected GenericClient getGenericClient() {
    return this.genClient;
  }

  /**
   * Initialized at declaration, so it exists before any constructor body runs; the JSON
   * constructor relies on this when it calls setJsonObject right after this().
   */
  private GenericClient<InternalAccount> genClient = new GenericClient<InternalAccount>(this);

  /**
   * Each constant names a JSON field and the Java type extractOther converts it to; the enum is
   * private, so lookups only happen through this class's own code.
   */
  private static enum CacheKey implements ValueExtractorEnum<InternalAccount> {
    id {
      public Object extractValue(InternalAccount obj) {
        return obj.genClient.extractOther("id", String.class);
      }
    },
    ldapName {
      public Object extractValue(InternalAccount obj) {
        return obj.genClient.extractOther("ldapName", String.class);
      }
    },
    internalGroupName {
      public Object extractValue(InternalAccount obj) {
        return obj.genClient.extractOther("internalGroupName", String.class);
      }
    },
    lastLogin {
      public Object extractValue(InternalAccount obj) {
        return obj.genClient.extractOther("lastLogin", Long.class);
      }
    };


  }

  public static final Parcelable.Creator<InternalAccount> CREATOR = new Parcelable.Creator<InternalAccount>() {
    public InternalAccount createFromParcel(Parcel in) {
      // Parcel fields are read in sequence: first the wrapped JSON object, then the value bundle
      // using this creator's class loader, then the change-log bundle. Changing this order would
      // misalign every later read.
      InternalAccount object = new InternalAccount(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      object.genClient.setBundle(in.readBundle(this.getClass().getClassLoader()));
      object.genClient.setChangeLog(in.readBundle());
      return object;
    }

    public InternalAccount[] newArray(int size) {
      return new InternalAccount[size];
    }
  };

  public static final JSONifiable.Creator<InternalAccount> JSON_CREATOR = new JSONifiable.Creator<InternalAccount>() {
    public InternalAccount create(JSONObject jsonObject) {
      return new InternalAccount(jsonObject);
    }
  };

  public InternalAccount(JSONObject jsonObject) {
    this();
    this.genClient.setJsonObject(jsonObject);
  }

  public JSONObject getJSONObject() {
    return this.genClient.getJSONObject();
  }

  public void validate() {
    genClient.validateLength(getId(), Constraints.ID_MAX_LEN);
    genClient.validateLength(getLdapName(), Constraints.LDAPNAME_MAX_LEN);
    genClient.validateLength(getInternalGroupName(), Constraints.INTERNALGROUPNAME_MAX_LEN);
  }
  public static interface Constraints  {
    boolean ID_IS_REQUIRED = false;
    long ID_MAX_LEN = 13L;
    boolean LDAPNAME_IS_REQUIRED = false;
    long LDAPNAME_MAX_LEN = 127L;
    boolean INTERNALGROUPNAME_IS_REQUIRED = false;
    long INTERNALGROUPNAME_MAX_LEN = 127L;
    boolean LASTLOGIN_IS_REQUIRED = false;

  }
}
