/*
 * Keeps merchant gateway entitlements and their configurations in a per-merchant local database,
 * syncs both tables with the server over HTTP, and hands rows back to callers as SDK objects
 * inside a Bundle. onCreate builds the HTTP route table, registers the schema and registers this
 * provider as the sync API factory; only after that can getSyncApi supply a sync API. The route
 * table and the merchant id it was built for are static and are shared by every instance. They are
 * rebuilt whenever the lazily cached merchant id changes. call() serves two read methods, which
 * query the local tables and turn each cursor row back into an entitlement or configuration
 * object.
 */
package com.calvotro.engine.providers;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.calvotro.common.analytics.ALog;
import com.calvotro.content.Schema;
import com.calvotro.content.sync.Dispatch;
import com.calvotro.content.sync.HttpSync;
import com.calvotro.content.sync.JsonContentShim;
import com.calvotro.content.sync.JsonSync;
import com.calvotro.content.sync.SyncApi;
import com.calvotro.content.sync.SyncProvider;
import com.calvotro.content.sync.SyncService;
import com.calvotro.impl.CloverRequesterHttpSyncApiImpl;
import com.calvotro.sdk.util.CloverAccount;
import com.calvotro.sdk.v3.base.Reference;
import com.calvotro.sdk.v3.entitlements.DefaultMid;
import com.calvotro.sdk.v3.entitlements.MccSource;
import com.calvotro.sdk.v3.entitlements.MerchantGatewayEntitlement;
import com.calvotro.sdk.v3.entitlements.MerchantGatewayEntitlementConfiguration;
import com.calvotro.sdk.v3.merchant.EntitlementContract;
import com.calvotro.settings.CloverSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Provide merchant gateway entitlements. Offer Clover sync capability.
 */
public class EntitlementProvider
        extends SyncProvider
        implements SyncApi.Factory {
    /**
     * Filled with the merchant id, so merchant "M1" gets "M1_entitlements.db". A null id formats
     * as "null_entitlements.db".
     */
    public final static String DATABASE_NAME_FORMAT = "%s_entitlements.db";

    public static final int DATABASE_VERSION = 1;

    /**
     * Parses one entitlement JSON document through the SDK constructor and copies its fields into
     * ContentValues. The keys are the column names of the entitlements table.
     */
    private static final JsonContentShim ENTITLEMENT_SHIM = new JsonContentShim() {
        @Override
        public void deserialize(String json, ContentValues values) {
            MerchantGatewayEntitlement merchantGatewayEntitlement = new MerchantGatewayEntitlement(json);
            values.put("id", merchantGatewayEntitlement.getId());
            values.put("name", merchantGatewayEntitlement.getName());
            values.put("service_entitlement_number", merchantGatewayEntitlement.getServiceEntitlementNumber());
            values.put("service_type", merchantGatewayEntitlement.getServiceType());
            values.put("alpha_id", merchantGatewayEntitlement.getAlphaId());
            values.put("modified_time", merchantGatewayEntitlement.getModifiedTime());
            values.put("deleted_time", merchantGatewayEntitlement.getDeletedTime());
        }
    };

    /**
     * Flattens a configuration document into one row. The nested entitlement reference is reduced
     * to its id in entitlement_id. The two enums are stored as their toString text, which
     * getEntitlementConfigurations compares against when it reads a row back.
     */
    private static final JsonContentShim ENTITLEMENT_CONFIGURATION_SHIM = new JsonContentShim() {
        @Override
        public void deserialize(String json, ContentValues values) {
            MerchantGatewayEntitlementConfiguration entitlementConfiguration = new MerchantGatewayEntitlementConfiguration(json);
            values.put("id", entitlementConfiguration.getId());
            values.put("entitlement_id", entitlementConfiguration.getMerchantGatewayEntitlement().getId());
            values.put("mid", entitlementConfiguration.getMid());
            values.put("mcc_code", entitlementConfiguration.getMcc());
            values.put("mcc_source", entitlementConfiguration.getMccSource().toString());
            values.put("acceleration", entitlementConfiguration.getAcceleration());
            values.put("default_mid", entitlementConfiguration.getDefaultMid().toString());
            values.put("last_boarded_time", entitlementConfiguration.getLastBoardedTime());
            values.put("created_time", entitlementConfiguration.getCreatedTime());
            values.put("modified_time", entitlementConfiguration.getModifiedTime());
            values.put("deleted_time", entitlementConfiguration.getDeletedTime());
        }
    };

    /**
     * {merchantId} is filled from the dispatch parameter set when the dispatch is built.
     */
    private static final String V3_PREFIX = "v3/merchants/{merchantId}";

    /**
     * Both tables carry a uuid id plus version-1 columns, and each table has its own shim. On the
     * configuration shim, rename pairs entitlement_id with the nested merchantGatewayEntitlement
     * id and mcc_code with mcc, the JSON names that differ from the column names.
     */
    private static final Schema SCHEMA = new Schema.Builder("com.calvotro.entitlements_v3", 1)
            .createTable("entitlements")
            .uuid("id")
            .column(1, "name", "TEXT")
            .column(1, "service_entitlement_number", "TEXT")
            .column(1, "service_type", "TEXT")
            .column(1, "alpha_id", "TEXT")
            .column(1, "modified_time", "INT")
            .column(1, "deleted_time", "INT")
            .shim(ENTITLEMENT_SHIM)
            .endTable()
            .createTable("entitlement_configurations")
            .uuid("id")
            .column(1, "entitlement_id", "TEXT")
            .column(1, "mid", "TEXT")
            .column(1, "mcc_code", "INT")
            .column(1, "mcc_source", "TEXT")
            .column(1, "acceleration", "INT")
            .column(1, "default_mid", "TEXT")
            .column(1, "last_boarded_time", "INT")
            .column(1, "created_time", "INT")
            .column(1, "modified_time", "INT")
            .column(1, "deleted_time", "INT")
            .shim(ENTITLEMENT_CONFIGURATION_SHIM.rename("entitlement_id", "merchantGatewayEntitlement", "id")
                    .rename("mcc_code", "mcc").convertCamelCase(true))
            .endTable()
            .build();

    /**
     * Static and assigned in onCreate, and rebuilt in getSyncApi once the merchant id is known.
     * getSyncApi returns null while it is unset.
     */
    private static Dispatch DISPATCH;
    /**
     * Merchant id that the current DISPATCH was built with; getSyncApi compares the fresh id
     * against it to decide whether to rebuild.
     */
    private static String dispatchMerchantId;

    /**
     * Guards the lazy read of merchantId, so concurrent callers see one cached value.
     */
    private final Object merchantIdLock = new Object();
    private String merchantId;

    @Override
    public boolean onCreate() {
        super.onCreate();

        // Remote dispatch
        String mid = getMerchantId();
        // mid can still be null here, in which case the dispatch is built with a null merchantId
        // parameter. getSyncApi replaces it once a non-null id appears.
        DISPATCH = buildDispatch(mid);
        dispatchMerchantId = mid;

        // Register sync API
        addSchema(SCHEMA);
        // Makes this provider the SyncApi.Factory for the schema authority, so sync for these
        // tables obtains its API from getSyncApi.
        addSyncApi(SCHEMA.getAuthority(), this);
        return true;
    }

    /**
     * Both endpoints resolve paths under V3_PREFIX against a {baseUrl} placeholder. In the
     * configuration endpoint, {id} is the parent entitlement id and is used by the nested
     * /entitlements/{id}/configurations routes. {configurationId} addresses a single configuration
     * directly.
     */
    private static Dispatch buildDispatch(String merchantId) {
        return new Dispatch.Builder("{baseUrl}")
                .parameter("merchantId", merchantId)
                .endpoint("entitlements")
                    .attribute("id", Dispatch.ID_ATTRIBUTE)
                    .route(Dispatch.Action.READ, Dispatch.Method.HTTP_GET, V3_PREFIX +"/entitlements/{id}")
                    .route(Dispatch.Action.CREATE, Dispatch.Method.HTTP_PUT, V3_PREFIX + "/entitlements/{id}")
                    .route(Dispatch.Action.UPDATE, Dispatch.Method.HTTP_POST, V3_PREFIX + "/entitlements/{id}")
                    .route(Dispatch.Action.DELETE, Dispatch.Method.HTTP_DELETE, V3_PREFIX + "/entitlements/{id}")
                    .route(Dispatch.Action.QUERY, Dispatch.Method.HTTP_GET, V3_PREFIX + "/entitlements")
                .add()
                .endpoint("entitlement_configurations")
                    .attribute("id", Dispatch.ID_ATTRIBUTE)
                    .attribute("configurationId", Dispatch.ID_ATTRIBUTE)
                    .route(Dispatch.Action.READ, Dispatch.Method.HTTP_GET, V3_PREFIX + "/entitlements/{id}/configurations")
                    .route(Dispatch.Action.READ, Dispatch.Method.HTTP_GET, V3_PREFIX + "/entitlement_configurations/{configurationId}")
                    .route(Dispatch.Action.CREATE, Dispatch.Method.HTTP_PUT, V3_PREFIX + "/entitlement_configurations/{configurationId}")
                    .route(Dispatch.Action.UPDATE, Dispatch.Method.HTTP_POST, V3_PREFIX + "/entitlements/{id}/configurations")
                    .route(Dispatch.Action.DELETE, Dispatch.Method.HTTP_DELETE, V3_PREFIX + "/entitlement_configurations/{configurationId}")
                    .route(Dispatch.Action.QUERY, Dispatch.Method.HTTP_GET, V3_PREFIX + "/entitlement_configurations")
                .add()
                .build();
    }

    private String getMerchantId() {
        synchronized (merchantIdLock) {
            // A non-null id is cached for the provider's lifetime; a null result is not cached, so
            // settings are read again on the next call.
            if (merchantId == null) {
                merchantId = CloverSettings.Merchant.getString(getContext().getContentResolver(), "merchant_id");
            }
            return merchantId;
        }
    }

    @Override
    public SyncApi getSyncApi(Context context, Account account) {
        String mid = getMerchantId();
        // Rebuilds only when a non-null id differs from the one in use. Example: onCreate ran with
        // null, then settings return "M1", so the dispatch is rebuilt for "M1". A later null keeps
        // the "M1" dispatch.
        if (mid != null && !mid.equals(dispatchMerchantId)) {
            DISPATCH = buildDispatch(mid);
            dispatchMerchantId = mid;
        }
        if (DISPATCH == null) {
            return null;
        }

        CloverRequesterHttpSyncApiImpl syncApi = new CloverRequesterHttpSyncApiImpl(context);
        // Joins the requester, the account and the shared route table; the JsonSync below wraps it
        // to adjust query arguments before they reach it.
        HttpSync httpSync = new HttpSync(context, account, syncApi, DISPATCH);

        return new JsonSync(httpSync) {
            @Override
            public SyncApi.QueryResult query(String path, Map<String, List<String>> args) throws IOException {
                // modifiedSince must be set
                if (!args.containsKey("modifiedSince"))
                    args.put("modifiedSince", Arrays.asList(""));
                // Like modifiedSince, modifiedBefore is forced to be present, with an empty value
                // when the caller gave none.
                if (!args.containsKey("modifiedBefore"))
                    args.put("modifiedBefore", Arrays.asList(""));
                // Turns a "deleted" argument into a filter expression and removes the original
                // argument from the map it edits in place. "true" in any letter case gives
                // "deletedTime IS NOT NULL"; any other value gives "deletedTime IS NULL". An
                // existing "filter" entry is replaced, not merged.
                if (args.containsKey("deleted")) {
                    boolean deleted = Boolean.parseBoolean(args.remove("deleted").get(0));
                    String del = "deletedTime IS " + (deleted ? "NOT " : "") + "NULL";
                    args.put("filter", Arrays.asList(del));
                }
                return super.query(path, args);
            }
        };
    }

    @Override
    public String getDatabaseName(String authority, Account account) {
        // Every authority and account maps to the same file for a given merchant, so switching
        // merchants switches databases.
        return String.format(Locale.US, DATABASE_NAME_FORMAT, getMerchantId());
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Account acct = CloverAccount.getAccount(getContext());
        // With no account, an empty Bundle is returned before any method is checked, so even
        // methods meant for super.call are answered with no keys.
        if (acct == null) {
            ALog.e(this, "Account is null!");
            return new Bundle();
        }
        // Method names are compared exactly; anything unmatched is passed to the base provider.
        if ("METHOD_GET_ENTITLEMENTS".equals(method)) {
            return getEntitlements(acct);
        }
        else if ("METHOD_GET_ENTITLEMENT_CONFIGURATIONS".equals(method)) {
            return getEntitlementConfigurations(acct, extras);
        }
        else {
            return super.call(method, arg, extras);
        }
    }

    /**
     * Reads every row of the entitlements table for the account. A null cursor returns a null
     * Bundle. An empty table returns a Bundle whose KEY_ENTITLEMENTS list is null rather than
     * empty.
     */
    private Bundle getEntitlements(Account account) {
        Bundle response;
        Cursor cursor = query(contentUriWithAccount(account, false), null, null, null, null);
        if (cursor == null) {
            return null;
        }

        ArrayList<MerchantGatewayEntitlement> gatewayEntitlements = null;
        try {
            if (cursor.moveToFirst()) {
                gatewayEntitlements = new ArrayList<>();
                MerchantGatewayEntitlement gatewayEntitlement;
                // Column indexes are resolved once, before the loop, and reused for every row.
                int column_id = cursor.getColumnIndex("id");
                int column_name = cursor.getColumnIndex("name");
                int column_service_entitlement_number = cursor.getColumnIndex("service_entitlement_number");
                int column_service_type = cursor.getColumnIndex("service_type");
                int column_alpha_id = cursor.getColumnIndex("alpha_id");
                int column_modified_time = cursor.getColumnIndex("modified_time");
                int column_deleted_time = cursor.getColumnIndex("deleted_time");
                do {
                    gatewayEntitlement = new MerchantGatewayEntitlement();
                    gatewayEntitlement.setId(cursor.getString(column_id));
                    gatewayEntitlement.setName(cursor.getString(column_name));
                    gatewayEntitlement.setServiceEntitlementNumber(cursor.getString(column_service_entitlement_number));
                    gatewayEntitlement.setServiceType(cursor.getString(column_service_type));
                    gatewayEntitlement.setAlphaId(cursor.getString(column_alpha_id));
                    gatewayEntitlement.setModifiedTime(cursor.getLong(column_modified_time));
                    // deleted_time is copied only when the column holds a value, so rows that were
                    // never deleted leave the field unset instead of holding 0.
                    if (!cursor.isNull(column_deleted_time)) {
                        gatewayEntitlement.setDeletedTime(cursor.getLong(column_deleted_time));
                    }
                    gatewayEntitlements.add(gatewayEntitlement);
                } while (cursor.moveToNext());
            }
        } catch (IllegalArgumentException e) {
            // After this is logged, the response is still built; rows converted before the failure
            // stay in the list, and later rows are dropped.
            ALog.w(this, e, "failed to parse json", "");
        }
        finally {
            // The cursor is closed on success, on the caught exception, and on any other
            // exception.
            cursor.close();
        }

        response = new Bundle();
        response.putParcelableArrayList("KEY_ENTITLEMENTS", gatewayEntitlements);
        return response;
    }

    private Bundle getEntitlementConfigurations(Account account, Bundle extras) {
        Bundle response;
        // Selects only the configurations whose entitlement_id equals the KEY_ENTITLEMENT_ID
        // extra. The empty-result and null-cursor cases behave as in getEntitlements, keyed by
        // KEY_ENTITLEMENT_CONFIGURATIONS.
        Cursor cursor = query(contentUriWithAccount(account, true), null, "entitlement_id=?", new String[]{extras.getString("KEY_ENTITLEMENT_ID")}, null);
        if (cursor == null) {
            return null;
        }

        ArrayList<MerchantGatewayEntitlementConfiguration> configurations = null;
        try {
            if (cursor.moveToFirst()) {
                configurations = new ArrayList<>();
                MerchantGatewayEntitlementConfiguration entitlementConfiguration;
                int column_id = cursor.getColumnIndex("id");
                int column_entitlement_id = cursor.getColumnIndex("entitlement_id");
                int column_mid = cursor.getColumnIndex("mid");
                int column_mcc_code = cursor.getColumnIndex("mcc_code");
                int column_mcc_source = cursor.getColumnIndex("mcc_source");
                int column_acceleration = cursor.getColumnIndex("acceleration");
                int column_default_mid = cursor.getColumnIndex("default_mid");
                int column_last_boarded_time = cursor.getColumnIndex("last_boarded_time");
                int column_created_time = cursor.getColumnIndex("created_time");
                int column_modified_time = cursor.getColumnIndex("modified_time");
                int column_deleted_time = cursor.getColumnIndex("deleted_time");
                do {
                    entitlementConfiguration = new MerchantGatewayEntitlementConfiguration();
                    entitlementConfiguration.setId(cursor.getString(column_id));
                    // Only the entitlement id is stored locally, so the rebuilt configuration
                    // carries a Reference holding just that id.
                    entitlementConfiguration.setMerchantGatewayEntitlement(new Reference().setId(cursor.getString(column_entitlement_id)));
                    entitlementConfiguration.setMid(cursor.getString(column_mid));
                    entitlementConfiguration.setMcc(cursor.getInt(column_mcc_code));
                    // Matches the text the shim stored. Any value other than GATEWAY's string maps
                    // to USER.
                    if (cursor.getString(column_mcc_source).equals(MccSource.GATEWAY.toString())) {
                        entitlementConfiguration.setMccSource(MccSource.GATEWAY);
                    }
                    else {
                        entitlementConfiguration.setMccSource(MccSource.USER);
                    }
                    entitlementConfiguration.setAcceleration(cursor.getInt(column_acceleration));
                    String tempDefaultMid = cursor.getString(column_default_mid);
                    // Three-way match on the stored text. Anything other than YES_ASK or YES_USE
                    // becomes NO.
                    if (tempDefaultMid.equals(DefaultMid.YES_ASK.toString())) {
                        entitlementConfiguration.setDefaultMid(DefaultMid.YES_ASK);
                    }
                    else if (tempDefaultMid.equals(DefaultMid.YES_USE.toString())) {
                        entitlementConfiguration.setDefaultMid(DefaultMid.YES_USE);
                    }
                    else {
                        entitlementConfiguration.setDefaultMid(DefaultMid.NO);
                    }
                    // These timestamps are read with getLong directly, so a stored null comes back
                    // as the cursor's numeric value rather than staying unset. Only deleted_time
                    // is null-checked.
                    entitlementConfiguration.setLastBoardedTime(cursor.getLong(column_last_boarded_time));
                    entitlementConfiguration.setCreatedTime(cursor.getLong(column_created_time));
                    entitlementConfiguration.setModifiedTime(cursor.getLong(column_modified_time));
                    if (!cursor.isNull(column_deleted_time)) {
                        entitlementConfiguration.setDeletedTime(cursor.getLong(column_deleted_time));
                    }
                    configurations.add(entitlementConfiguration);
                } while (cursor.moveToNext());
            }
        } catch (IllegalArgumentException e) {
            ALog.w(this, e, "failed to parse json", "");
        }
        finally {
            cursor.close();
        }

        response = new Bundle();
        response.putParcelableArrayList("KEY_ENTITLEMENT_CONFIGURATIONS", configurations);
        return response;
    }

    /**
     * Chooses the contract URI for one of the two tables and tags it with account_name and
     * account_type query parameters. A null account yields the bare table URI.
     */
    private Uri contentUriWithAccount(Account account, boolean isEntitlementConfig) {
        Uri.Builder builder;
        if (!isEntitlementConfig) {
            builder = EntitlementContract.Entitlement.CONTENT_URI.buildUpon();
        }
        else {
            builder = EntitlementContract.EntitlementConfiguration.CONTENT_URI.buildUpon();
        }

        if (account != null) {
            builder.appendQueryParameter("account_name", account.name);
            builder.appendQueryParameter("account_type", account.type);
        }
        return builder.build();
    }

    /**
     * Handle sync intents.
     */
    public static class EntitlementSyncService extends SyncService {
    }
}
