/*
 * Holds a pattern record as JSON inside a GenericClient. It can be rebuilt from a JSONObject
 * through the constructor or JSON_CREATOR, or from a Parcel through CREATOR. With every
 * Constraints flag false and an empty validate(), nothing is required of any field.
 */
package com.calvotro.common.analytics;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.GenericClient;
import com.calvotro.sdk.GenericParcelable;
import com.calvotro.sdk.JSONifiable;
import com.calvotro.sdk.v3.JsonParcelHelper;
import com.calvotro.sdk.v3.Validator;

import org.json.JSONObject;

public class AnalyticPattern extends GenericParcelable implements JSONifiable, Validator {
    public interface Constraints {
        boolean PROCESSED_IS_REQUIRED = false;
        boolean PATTERN_IS_REQUIRED = false;
        boolean UPDATEDTIME_IS_REQUIRED = false;
        boolean COUNT_IS_REQUIRED = false;
        boolean CREATEDTIME_IS_REQUIRED = false;
        boolean PATTERNTYPE_IS_REQUIRED = false;
        boolean ID_IS_REQUIRED = false;
    }

    /**
     * Sole holder of the record's data, bundle and change log.
     */
    private GenericClient<AnalyticPattern> genClient = new GenericClient<AnalyticPattern>(AnalyticPattern.this);

    @Override
    protected GenericClient getGenericClient() {
        return genClient;
    }

    public static final Parcelable.Creator<AnalyticPattern> CREATOR = new Parcelable.Creator<AnalyticPattern>() {
        @Override
        public AnalyticPattern createFromParcel(Parcel in) {
            // The parcel is consumed as wrapped JSON, then a bundle, then a change log; reading in
            // another order would misread the data.
            AnalyticPattern c = new AnalyticPattern(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
            c.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
            c.genClient.setChangeLog(in.readBundle());
            return c;
        }

        @Override
        public AnalyticPattern[] newArray(int size) {
            return new AnalyticPattern[size];
        }
    };

    public AnalyticPattern() {
    }

    /**
     * The JSON passed in is stored as is through the client.
     */
    public AnalyticPattern(JSONObject jso) {
        this();
        genClient.setJsonObject(jso);
    }

    @Override
    public JSONObject getJSONObject() {
        return genClient.getJSONObject();
    }

    public static final JSONifiable.Creator<AnalyticPattern> JSON_CREATOR = new JSONifiable.Creator<AnalyticPattern>() {
        @Override
        public AnalyticPattern create(JSONObject jso) {
            return new AnalyticPattern(jso);
        }
    };

    /**
     * No checks run, consistent with the all-false Constraints.
     */
    @Override
    public void validate() {
    }
}
