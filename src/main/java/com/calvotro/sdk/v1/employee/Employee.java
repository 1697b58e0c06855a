/*
 * Models a merchant employee as a JSON object held in a GenericClient. Getters read fields through
 * the CacheKey extractors, and the pin and unhashedPin setters write through setOther and return
 * this object for chaining. Instances come from a JSONObject, from JSON text with an optional
 * all-fields change log, from a full argument list, or from a Parcel laid out as JSON, bundle,
 * then change log. validate requires only name and role.
 */
package com.calvotro.sdk.v1.employee;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.GenericClient;
import com.calvotro.sdk.GenericParcelable;
import com.calvotro.sdk.JSONifiable;
import com.calvotro.sdk.ValueExtractorEnum;
import com.calvotro.sdk.v3.JsonParcelHelper;
import com.calvotro.sdk.v1.Validator;
import com.calvotro.sdk.v1.base.Reference;

import java.util.Iterator;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An employee of the merchant (v1). pin is the PIN a client sets (stored hashed by the engine); unhashedPin the
 * PIN in clear as the engine keeps it for admins.
 */
public class Employee extends GenericParcelable implements JSONifiable, Validator {

  private final GenericClient<Employee> genClient = new GenericClient<Employee>(this);

  public Employee() {
  }

  public Employee(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  /**
   * Takes every field except unhashedPin, which only setUnhashedPin sets. The two lists go through
   * setArrayOther instead of setOther.
   */
  public Employee(String id, String name, String nickname, String customId, String email, String pin, AccountRole role, Boolean isOwner, List<Reference> shifts, List<Reference> roles) {
    this();
    genClient.setOther(id, CacheKey.id);
    genClient.setOther(name, CacheKey.name);
    genClient.setOther(nickname, CacheKey.nickname);
    genClient.setOther(customId, CacheKey.customId);
    genClient.setOther(email, CacheKey.email);
    genClient.setOther(pin, CacheKey.pin);
    genClient.setOther(role, CacheKey.role);
    genClient.setOther(isOwner, CacheKey.isOwner);
    genClient.setArrayOther(shifts, CacheKey.shifts);
    genClient.setArrayOther(roles, CacheKey.roles);
    // Comes after all ten setters, so the reset covers each of them.
    genClient.resetChangeLog();
  }

  /**
   * An employee from its JSON text; dirty marks every field as changed (to be sent on a merge).
   *
   * @throws JSONException when json is no JSON object
   */
  public Employee(String json, boolean dirty) throws JSONException {
    // new JSONObject throws JSONException on text that is not an object, before any state is set.
    this(new JSONObject(json));
    if (dirty) {
      Bundle changeLog = new Bundle();
      // Only top-level keys are listed. For text {"id":"e1","pin":"1234"} the change log gets keys
      // id and pin, each with a null value. Fields nested inside shifts add nothing beyond the key
      // shifts itself.
      for (Iterator<String> keys = getJSONObject().keys(); keys.hasNext(); ) {
        changeLog.putString(keys.next(), null);
      }
      genClient.setChangeLog(changeLog);
    }
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public String getId() {
    return (String) genClient.cacheGet(CacheKey.id);
  }

  public String getName() {
    return (String) genClient.cacheGet(CacheKey.name);
  }

  public String getNickname() {
    return (String) genClient.cacheGet(CacheKey.nickname);
  }

  public String getCustomId() {
    return (String) genClient.cacheGet(CacheKey.customId);
  }

  public String getEmail() {
    return (String) genClient.cacheGet(CacheKey.email);
  }

  public String getPin() {
    return (String) genClient.cacheGet(CacheKey.pin);
  }

  /**
   * Asks cacheHasKey under CacheKey.pin instead of testing getPin() for null.
   */
  public boolean hasPin() {
    return genClient.cacheHasKey(CacheKey.pin);
  }

  /**
   * Returns whatever genClient.setOther returns, typed as Employee, so calls can chain as in
   * e.setPin(a).setUnhashedPin(b).
   */
  public Employee setPin(String pin) {
    return genClient.setOther(pin, CacheKey.pin);
  }

  public String getUnhashedPin() {
    return (String) genClient.cacheGet(CacheKey.unhashedPin);
  }

  public Employee setUnhashedPin(String unhashedPin) {
    return genClient.setOther(unhashedPin, CacheKey.unhashedPin);
  }

  public AccountRole getRole() {
    return (AccountRole) genClient.cacheGet(CacheKey.role);
  }

  public Boolean getIsOwner() {
    return (Boolean) genClient.cacheGet(CacheKey.isOwner);
  }

  /**
   * Unchecked cast: the shifts extractor builds the list with Reference.JSON_CREATOR, so its
   * elements are Reference objects.
   */
  public List<Reference> getShifts() {
    return (List<Reference>) genClient.cacheGet(CacheKey.shifts);
  }

  public List<Reference> getRoles() {
    return (List<Reference>) genClient.cacheGet(CacheKey.roles);
  }

  @Override
  public void validate() {
    // Only name and role are checked here. id, pin, isOwner and both lists pass validate even when
    // absent.
    genClient.validateNull(getName(), "name");
    genClient.validateNull(getRole(), "role");
  }

  /**
   * Each constant pairs a JSON field name with how to read it. Plain values go through
   * extractOther with their class, role goes through extractEnum against AccountRole, and shifts
   * and roles go through extractListRecord, which builds each element with Reference.JSON_CREATOR.
   */
  private enum CacheKey implements ValueExtractorEnum<Employee> {
    id {
      public Object extractValue(Employee owner) {
        return owner.genClient.extractOther("id", String.class);
      }
    },
    name {
      public Object extractValue(Employee owner) {
        return owner.genClient.extractOther("name", String.class);
      }
    },
    nickname {
      public Object extractValue(Employee owner) {
        return owner.genClient.extractOther("nickname", String.class);
      }
    },
    customId {
      public Object extractValue(Employee owner) {
        return owner.genClient.extractOther("customId", String.class);
      }
    },
    email {
      public Object extractValue(Employee owner) {
        return owner.genClient.extractOther("email", String.class);
      }
    },
    pin {
      public Object extractValue(Employee owner) {
        return owner.genClient.extractOther("pin", String.class);
      }
    },
    unhashedPin {
      public Object extractValue(Employee owner) {
        return owner.genClient.extractOther("unhashedPin", String.class);
      }
    },
    role {
      public Object extractValue(Employee owner) {
        return owner.genClient.extractEnum("role", AccountRole.class);
      }
    },
    isOwner {
      public Object extractValue(Employee owner) {
        return owner.genClient.extractOther("isOwner", Boolean.class);
      }
    },
    shifts {
      public Object extractValue(Employee owner) {
        return owner.genClient.extractListRecord("shifts", Reference.JSON_CREATOR);
      }
    },
    roles {
      public Object extractValue(Employee owner) {
        return owner.genClient.extractListRecord("roles", Reference.JSON_CREATOR);
      }
    };
  }

  public static final Parcelable.Creator<Employee> CREATOR = new Parcelable.Creator<Employee>() {
    @Override
    public Employee createFromParcel(Parcel in) {
      // Reads the JSON wrapper, then the bundle with this class's loader, then the change log. The
      // order must mirror how the parcel was written.
      Employee obj = new Employee(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    @Override
    public Employee[] newArray(int size) {
      return new Employee[size];
    }
  };

  public static final JSONifiable.Creator<Employee> JSON_CREATOR = new JSONifiable.Creator<Employee>() {
    @Override
    public Employee create(JSONObject jsonObject) {
      return new Employee(jsonObject);
    }
  };
}
