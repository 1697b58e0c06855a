/*
 * Pairs one Tag with one Printer in a record backed by a JSON object that genClient holds. Getters
 * read each field through genClient.cacheGet with its CacheKey, and that constant's extractValue
 * builds the nested record from the JSON with the record type's JSON_CREATOR. Setters store the
 * record with setRecord. CREATOR rebuilds an instance from a parcel, and JSON_CREATOR lets other
 * records build one from nested JSON.
 */
package com.calvotro.sdk.v3.inventory;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.GenericClient;
import com.calvotro.sdk.GenericParcelable;
import com.calvotro.sdk.JSONifiable;
import com.calvotro.sdk.ValueExtractorEnum;
import com.calvotro.sdk.v3.JsonParcelHelper;
import com.calvotro.sdk.v3.Validator;
import com.calvotro.sdk.v3.printer.Printer;

import org.json.JSONObject;

/**
 * Links a tag to a printer, which then prints the tagged items.
 */
public class TagPrinter extends GenericParcelable implements JSONifiable, Validator {

  public Tag getTag() {
    return (Tag) genClient.cacheGet(CacheKey.tag);
  }

  public TagPrinter setTag(Tag tag) {
    // Stored with setRecord, as every nested-record field is; the plain-value fields of sibling
    // classes go through setOther instead.
    return genClient.setRecord(tag, CacheKey.tag);
  }

  public Printer getPrinter() {
    return (Printer) genClient.cacheGet(CacheKey.printer);
  }

  public TagPrinter setPrinter(Printer printer) {
    return genClient.setRecord(printer, CacheKey.printer);
  }

  public TagPrinter() {
  }

  public TagPrinter(JSONObject jsonObject) {
    // this() runs the field initializers first, so genClient exists before setJsonObject is called
    // on it, even though its declaration comes further down.
    this();
    genClient.setJsonObject(jsonObject);
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  private GenericClient<TagPrinter> genClient = new GenericClient<TagPrinter>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<TagPrinter> {
    tag {
      public Object extractValue(TagPrinter obj) {
        // The key literal is kept equal to the constant's name, and Tag.JSON_CREATOR turns the
        // nested JSON under that key into a Tag.
        return obj.genClient.extractRecord("tag", Tag.JSON_CREATOR);
      }
    },
    printer {
      public Object extractValue(TagPrinter obj) {
        return obj.genClient.extractRecord("printer", Printer.JSON_CREATOR);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<TagPrinter> CREATOR = new Parcelable.Creator<TagPrinter>() {
    public TagPrinter createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      TagPrinter obj = new TagPrinter(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public TagPrinter[] newArray(int size) {
      return new TagPrinter[size];
    }
  };

  public static final JSONifiable.Creator<TagPrinter> JSON_CREATOR = new JSONifiable.Creator<TagPrinter>() {
    public TagPrinter create(JSONObject jsonObject) {
      return new TagPrinter(jsonObject);
    }
  };

  @Override
  public void validate() {
  }
}
