package com.calvotro.sdk.v1.printer;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.JSONifiable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A printer: its uuid in the printers provider, its type, name, the mac and ip of a network printer, and
 * the category it is set for (null for a device with no category). Built from a provider row, from JSON
 * (the print queue's printer_object column) or by the Builder.
 */
public class Printer implements Parcelable, JSONifiable {

  /** The id the inventory's printer tags use for a printer with no mac. */
  private static final String LOCAL_PRINTER_ID = "MY_LOCAL";

  public final String uuid;
  public final Type type;
  public final String name;
  public final String mac;
  public final String ip;
  public final Category category;

  private Printer(Builder b) {
    uuid = b.uuid;
    type = b.type;
    name = b.name;
    mac = b.mac;
    ip = b.ip;
    category = b.category;
  }

  public String getUuid() {
    return uuid;
  }

  public Type getType() {
    return type;
  }

  public String getName() {
    return name;
  }

  public String getMac() {
    return mac;
  }

  public String getIp() {
    return ip;
  }

  public Category getCategory() {
    return category;
  }

  /** The mac of a network printer, else the id that the inventory's printer tags give a local printer. */
  public String getUniqueId() {
    return mac != null ? mac : LOCAL_PRINTER_ID;
  }

  @Override
  public JSONObject getJSONObject() {
    JSONObject json = new JSONObject();
    try {
      json.putOpt("uuid", uuid).putOpt("type", type == null ? null : type.name()).putOpt("name", name)
          .putOpt("mac", mac).putOpt("ip", ip).putOpt("category", category == null ? null : category.name());
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
    return json;
  }

  @Override
  public String toString() {
    return "Printer" + getJSONObject();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(getJSONObject().toString());
  }

  public static final JSONifiable.Creator<Printer> JSON_CREATOR = new JSONifiable.Creator<Printer>() {
    @Override
    public Printer create(JSONObject json) {
      String type = json.optString("type", null);
      String category = json.optString("category", null);
      return new Builder().uuid(json.optString("uuid", null)).type(type == null ? null : new Type(type))
          .name(json.optString("name", null)).mac(json.optString("mac", null)).ip(json.optString("ip", null))
          .category(category == null ? null : Category.valueOf(category)).build();
    }
  };

  public static final Parcelable.Creator<Printer> CREATOR = new Parcelable.Creator<Printer>() {
    @Override
    public Printer createFromParcel(Parcel source) {
      try {
        return JSON_CREATOR.create(new JSONObject(source.readString()));
      } catch (JSONException e) {
        throw new IllegalArgumentException(e);
      }
    }

    @Override
    public Printer[] newArray(int size) {
      return new Printer[size];
    }
  };

  public static class Builder {
    private String uuid;
    private Type type;
    private String name;
    private String mac;
    private String ip;
    private Category category;

    public Builder uuid(String uuid) {
      this.uuid = uuid;
      return this;
    }

    public Builder type(Type type) {
      this.type = type;
      return this;
    }

    public Builder name(String name) {
      this.name = name;
      return this;
    }

    public Builder mac(String mac) {
      this.mac = mac;
      return this;
    }

    public Builder ip(String ip) {
      this.ip = ip;
      return this;
    }

    public Builder category(Category category) {
      this.category = category;
      return this;
    }

    /** Copies every field of the printer. */
    public Builder printer(Printer p) {
      return uuid(p.uuid).type(p.type).name(p.name).mac(p.mac).ip(p.ip).category(p.category);
    }

    /** Reads the current row of a printers provider cursor; columns the row lacks stay null. */
    public Builder cursor(Cursor c) {
      String typeName = string(c, "type");
      String categoryName = string(c, "category");
      return uuid(string(c, "uuid")).type(typeName == null ? null : new Type(typeName)).name(string(c, "name"))
          .mac(string(c, "mac")).ip(string(c, "ip"))
          .category(categoryName == null ? null : Category.valueOf(categoryName));
    }

    private static String string(Cursor c, String column) {
      int index = c.getColumnIndex(column);
      return index < 0 || c.isNull(index) ? null : c.getString(index);
    }

    public Printer build() {
      return new Printer(this);
    }
  }
}
