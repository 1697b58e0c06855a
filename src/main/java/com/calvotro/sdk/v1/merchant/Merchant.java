package com.calvotro.sdk.v1.merchant;

import android.accounts.Account;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

/**
 * A snapshot of a merchant (v1): its properties and local properties bundles, as the merchant service hands
 * them out. Keys are those of impl/MerchantProperty.
 */
public class Merchant implements Parcelable {

  private final Bundle data;
  private final Bundle localData;

  public Merchant(Bundle data, Bundle localData) {
    this.data = data != null ? data : new Bundle();
    this.localData = localData != null ? localData : new Bundle();
  }

  public String getId() {
    return data.getString("id");
  }

  public Account getAccount() {
    return localData.getParcelable("account");
  }

  /** The merchant's locale (property locale, as language_COUNTRY[_variant]), or null when it has none. */
  public Locale getLocale() {
    String locale = data.getString("locale");
    if (locale == null || locale.isEmpty()) {
      return null;
    }
    String[] parts = locale.split("_", 3);
    return parts.length == 1 ? new Locale(parts[0])
        : parts.length == 2 ? new Locale(parts[0], parts[1]) : new Locale(parts[0], parts[1], parts[2]);
  }

  /** The merchant's default currency (property defaultCurrency, an ISO 4217 code), or null when it has none. */
  public Currency getCurrency() {
    String code = data.getString("defaultCurrency");
    return code == null || code.isEmpty() ? null : Currency.getInstance(code);
  }

  public MerchantAddress getAddress() {
    return new MerchantAddress(data.getString("address1"), data.getString("address2"), data.getString("address3"),
        data.getString("city"), data.getString("state"), data.getString("zip"), data.getString("country"));
  }

  /**
   * The service-plan modules this app knows, from the modules property (a string array, or its JSON text as
   * the provider stores it); names it does not know are skipped.
   */
  public List<Module> getModules() {
    Object value = data.get("modules");
    List<String> names = new ArrayList<String>();
    if (value instanceof String[]) {
      Collections.addAll(names, (String[]) value);
    } else if (value instanceof List) {
      for (Object o : (List<?>) value) {
        names.add(String.valueOf(o));
      }
    } else if (value instanceof String) {
      try {
        JSONArray array = new JSONArray((String) value);
        for (int i = 0; i < array.length(); i++) {
          names.add(array.optString(i));
        }
      } catch (JSONException e) {
        throw new IllegalArgumentException("modules is no JSON array: " + value, e);
      }
    }
    List<Module> modules = new ArrayList<Module>(names.size());
    for (String name : names) {
      for (Module m : Module.values()) {
        if (m.name().equals(name)) {
          modules.add(m);
        }
      }
    }
    return modules;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeBundle(data);
    dest.writeBundle(localData);
  }

  public static final Parcelable.Creator<Merchant> CREATOR = new Parcelable.Creator<Merchant>() {
    @Override
    public Merchant createFromParcel(Parcel source) {
      ClassLoader loader = Merchant.class.getClassLoader();
      return new Merchant(source.readBundle(loader), source.readBundle(loader));
    }

    @Override
    public Merchant[] newArray(int size) {
      return new Merchant[size];
    }
  };
}
