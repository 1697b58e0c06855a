/*
 * Holds one app-market carousel read from a JSON object. The typed getters return its display
 * name, sort order, labels and list of app references, and all of them go through one
 * GenericClient keyed by the CacheKey enum. Each CacheKey constant extracts its own value from the
 * JSON, and carouselApps turns its array into Reference objects through Reference.JSON_CREATOR.
 * CREATOR rebuilds an instance from a parcel, and JSON_CREATOR builds one from JSON.
 */
package com.calvotro.sdk.v3.apps;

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

import org.json.JSONObject;

/**
 * A carousel of apps shown in the app market, with its labels and the apps it holds.
 */
public class AppCarousel extends GenericParcelable implements JSONifiable, Validator {

  public String getDisplayName() {
    // Passes the displayName constant to genClient; that constant's extractValue reads the
    // displayName key as a String, which is why the cast holds.
    return (String) genClient.cacheGet(CacheKey.displayName);
  }

  public Integer getSortOrder() {
    // The sortOrder constant asks extractOther for Integer.class, so this cast matches what
    // extraction yields.
    return (Integer) genClient.cacheGet(CacheKey.sortOrder);
  }

  public String getResultLabel() {
    return (String) genClient.cacheGet(CacheKey.resultLabel);
  }

  public String getViewAllButton() {
    return (String) genClient.cacheGet(CacheKey.viewAllButton);
  }

  public List<Reference> getCarouselApps() {
    // The cast is unchecked; the elements are Reference objects because the carouselApps constant
    // builds each one with Reference.JSON_CREATOR.
    return (List<Reference>) genClient.cacheGet(CacheKey.carouselApps);
  }

  public AppCarousel() {
  }

  public AppCarousel(JSONObject jsonObject) {
    // genClient is already set here, because the field initializer runs during this() and before
    // this line.
    this();
    genClient.setJsonObject(jsonObject);
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  /**
   * The CacheKey constants and both creators reach this one client through obj.genClient, so
   * getters, parcel rebuilds and JSON all share its state.
   */
  private GenericClient<AppCarousel> genClient = new GenericClient<AppCarousel>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<AppCarousel> {
    displayName {
      public Object extractValue(AppCarousel obj) {
        return obj.genClient.extractOther("displayName", String.class);
      }
    },
    sortOrder {
      public Object extractValue(AppCarousel obj) {
        return obj.genClient.extractOther("sortOrder", Integer.class);
      }
    },
    resultLabel {
      public Object extractValue(AppCarousel obj) {
        return obj.genClient.extractOther("resultLabel", String.class);
      }
    },
    viewAllButton {
      public Object extractValue(AppCarousel obj) {
        return obj.genClient.extractOther("viewAllButton", String.class);
      }
    },
    carouselApps {
      public Object extractValue(AppCarousel obj) {
        // Each JSON array element becomes a Reference, so the list holds typed records and not raw
        // JSON objects.
        return obj.genClient.extractListRecord("carouselApps", Reference.JSON_CREATOR);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<AppCarousel> CREATOR = new Parcelable.Creator<AppCarousel>() {
    public AppCarousel createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      AppCarousel obj = new AppCarousel(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // Read with this code's class loader so Parcelable values inside the bundle can be resolved;
      // the change log below is read without one.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public AppCarousel[] newArray(int size) {
      return new AppCarousel[size];
    }
  };

  public static final JSONifiable.Creator<AppCarousel> JSON_CREATOR = new JSONifiable.Creator<AppCarousel>() {
    // Lets other records build an AppCarousel from nested JSON, the same way this class builds its
    // Reference list.
    public AppCarousel create(JSONObject jsonObject) {
      return new AppCarousel(jsonObject);
    }
  };

  @Override
  public void validate() {
  }
}
