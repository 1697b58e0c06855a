package com.calvotro.content.sync;

import android.os.Bundle;

import com.calvotro.content.View;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class SplitSyncTask extends SyncTask {
    private static final String VIEWS = "views";

    /**
     * Like the default behavior, but if the views are specified in the bundle, sync those instead.
     * @return if the views are specified in the bundle, the specified views, otherwise the default behavior
     */
    @Override
    public List<SyncTable> getSyncTables(Bundle bundle) {
        // The "views" extra is a JSON array of view names, for example ["a","b"].
        String views = (bundle != null) ? bundle.getString(VIEWS) : null;
        if (views == null) return super.getSyncTables(bundle);
        List<SyncTable> tables = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(views);
            for (int ii = 0, len = array.length(); ii < len; ++ii) {
                String name = array.getString(ii);
                // Unknown names and views that are not SyncTables are skipped. A name repeated in
                // the array is added again. An empty array syncs nothing.
                for (View view : mSchema.getViews()) {
                    if ((view instanceof SyncTable) && view.getViewName().equals(name)) {
                        tables.add((SyncTable)view);
                        break;
                    }
                }
            }
            return tables;
        } catch (JSONException e) {
            // Malformed JSON falls back to the default tables below.
            e.printStackTrace();
        }
        // JSON parse failure - just sync as per normal
        return super.getSyncTables(bundle);
    }
}
