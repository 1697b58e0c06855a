/*
 * Holds one employee as a JSON object and exposes its fields through typed getters, and through
 * setters that return an Employee, all routed through one GenericClient. Each CacheKey constant
 * tells the client how to read its JSON key: strings and the Boolean through extractOther, role as
 * an AccountRole through extractEnum, and roles as a list of Reference records built by
 * Reference.JSON_CREATOR. Instances are built empty, from a JSONObject, from JSON text, or from a
 * parcel through CREATOR. validate passes name and role to the client's null check.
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

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An employee of the merchant with their role, roles, pin and owner flag.
 */
public class Employee extends GenericParcelable implements JSONifiable, Validator {

  public String getId() {
    return (String) genClient.cacheGet(CacheKey.id);
  }

  public Employee setId(String id) {
    return genClient.setOther(id, CacheKey.id);
  }

  public String getName() {
    return (String) genClient.cacheGet(CacheKey.name);
  }

  public Employee setName(String name) {
    return genClient.setOther(name, CacheKey.name);
  }

  public String getNickname() {
    return (String) genClient.cacheGet(CacheKey.nickname);
  }

  public Employee setNickname(String nickname) {
    return genClient.setOther(nickname, CacheKey.nickname);
  }

  public Employee setCustomId(String customId) {
    return genClient.setOther(customId, CacheKey.customId);
  }

  public String getEmail() {
    return (String) genClient.cacheGet(CacheKey.email);
  }

  public Employee setEmail(String email) {
    return genClient.setOther(email, CacheKey.email);
  }

  public String getPin() {
    return (String) genClient.cacheGet(CacheKey.pin);
  }

  /**
   * Asks the client about the pin key through cacheHasKey, not by reading the value the way getPin
   * does.
   */
  public boolean hasPin() {
    return genClient.cacheHasKey(CacheKey.pin);
  }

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

  public Employee setRole(AccountRole role) {
    return genClient.setOther(role, CacheKey.role);
  }

  /**
   * Unchecked cast: the list is whatever the roles CacheKey yields, and extractListRecord builds
   * it element by element with Reference.JSON_CREATOR.
   */
  public List<Reference> getRoles() {
    return (List<Reference>) genClient.cacheGet(CacheKey.roles);
  }

  /**
   * A list of records goes through setArrayRecord, while single plain values such as name go
   * through setOther.
   */
  public Employee setRoles(List<Reference> roles) {
    return genClient.setArrayRecord(roles, CacheKey.roles);
  }

  public Boolean getIsOwner() {
    return (Boolean) genClient.cacheGet(CacheKey.isOwner);
  }

  public Employee setIsOwner(Boolean isOwner) {
    return genClient.setOther(isOwner, CacheKey.isOwner);
  }

  public Employee() {
  }

  public Employee(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  /** From the JSON text of the object; text that is no JSON object throws IllegalArgumentException. */
  public Employee(String json) {
    this();
    try {
      // The JSONException is kept as the cause, so its parse message still reaches whoever catches
      // the IllegalArgumentException.
      genClient.setJsonObject(new JSONObject(json));
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  /**
   * Field initializers run after the superclass constructor and before each constructor body, so
   * this is already set when this() returns into the JSONObject and String constructors.
   */
  private GenericClient<Employee> genClient = new GenericClient<Employee>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<Employee> {
    id {
      public Object extractValue(Employee obj) {
        return obj.genClient.extractOther("id", String.class);
      }
    },
    name {
      public Object extractValue(Employee obj) {
        return obj.genClient.extractOther("name", String.class);
      }
    },
    nickname {
      public Object extractValue(Employee obj) {
        return obj.genClient.extractOther("nickname", String.class);
      }
    },
    customId {
      public Object extractValue(Employee obj) {
        return obj.genClient.extractOther("customId", String.class);
      }
    },
    email {
      public Object extractValue(Employee obj) {
        return obj.genClient.extractOther("email", String.class);
      }
    },
    pin {
      public Object extractValue(Employee obj) {
        return obj.genClient.extractOther("pin", String.class);
      }
    },
    unhashedPin {
      public Object extractValue(Employee obj) {
        return obj.genClient.extractOther("unhashedPin", String.class);
      }
    },
    role {
      public Object extractValue(Employee obj) {
        // The one enum field here; it is read with extractEnum and AccountRole.class, while every
        // other non-list field is read with extractOther.
        return obj.genClient.extractEnum("role", AccountRole.class);
      }
    },
    roles {
      public Object extractValue(Employee obj) {
        // Each element of the roles value becomes a Reference through its JSON_CREATOR, so
        // getRoles returns Reference objects and not raw JSON.
        return obj.genClient.extractListRecord("roles", Reference.JSON_CREATOR);
      }
    },
    isOwner {
      public Object extractValue(Employee obj) {
        return obj.genClient.extractOther("isOwner", Boolean.class);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<Employee> CREATOR = new Parcelable.Creator<Employee>() {
    public Employee createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      Employee obj = new Employee(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // The first bundle gets this creator's class loader so parcelables stored in it can be
      // instantiated; the change log bundle is read without one.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public Employee[] newArray(int size) {
      return new Employee[size];
    }
  };

  public static final JSONifiable.Creator<Employee> JSON_CREATOR = new JSONifiable.Creator<Employee>() {
    public Employee create(JSONObject jsonObject) {
      return new Employee(jsonObject);
    }
  };

  @Override
  public void validate() {
    // Only name and role are checked, each labelled with its JSON key; id, email, pin, roles,
    // isOwner and the rest may be null.
    genClient.validateNull(getName(), "name");
    genClient.validateNull(getRole(), "role");
  }
}
