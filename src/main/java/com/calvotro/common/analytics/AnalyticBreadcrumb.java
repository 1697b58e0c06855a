/*
 * Holds a breadcrumb record as JSON inside a GenericClient. Constructors and two creators rebuild
 * the record from a JSONObject or from a Parcel. Every Constraints flag is false and validate()
 * does nothing, so no field is ever enforced.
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

public class AnalyticBreadcrumb extends GenericParcelable implements JSONifiable, Validator {
    public interface Constraints {
        boolean ADDITIONALDATA_IS_REQUIRED = false;
        boolean TYPE_IS_REQUIRED = false;
        boolean CREATEDTIME_IS_REQUIRED = false;
        boolean SESSIONSEQUENCE_IS_REQUIRED = false;
        boolean SESSIONID_IS_REQUIRED = false;
        boolean DESCRIPTION_IS_REQUIRED = false;
        boolean PROCESSED_IS_REQUIRED = false;
        boolean ID_IS_REQUIRED = false;
    }

    /**
     * All state lives in this client; getJSONObject and both creators read and write through it.
     */
    private GenericClient<AnalyticBreadcrumb> genClient = new GenericClient<AnalyticBreadcrumb>(AnalyticBreadcrumb.this);

    @Override
    protected GenericClient getGenericClient() {
        return genClient;
    }

    public static final Parcelable.Creator<AnalyticBreadcrumb> CREATOR = new Parcelable.Creator<AnalyticBreadcrumb>() {
        @Override
        public AnalyticBreadcrumb createFromParcel(Parcel in) {
            // Reads three values in a fixed order: the wrapped JSON, the client bundle, then the
            // change log. The order must match the order in which the parcel was written.
            AnalyticBreadcrumb c = new AnalyticBreadcrumb(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
            c.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
            c.genClient.setChangeLog(in.readBundle());
            return c;
        }

        @Override
        public AnalyticBreadcrumb[] newArray(int size) {
            return new AnalyticBreadcrumb[size];
        }
    };

    public AnalyticBreadcrumb() {
    }

    /**
     * The given object becomes the record's backing JSON.
     */
    public AnalyticBreadcrumb(JSONObject jso) {
        this();
        genClient.setJsonObject(jso);
    }

    @Override
    public JSONObject getJSONObject() {
        return genClient.getJSONObject();
    }

    public static final JSONifiable.Creator<AnalyticBreadcrumb> JSON_CREATOR = new JSONifiable.Creator<AnalyticBreadcrumb>() {
        @Override
        public AnalyticBreadcrumb create(JSONObject jso) {
            return new AnalyticBreadcrumb(jso);
        }
    };

    /**
     * Empty, which matches every Constraints flag being false.
     */
    @Override
    public void validate() {
    }
}
