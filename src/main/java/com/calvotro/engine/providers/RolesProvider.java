/*
 * A content provider that keeps roles, permission sets and the link rows between them in a
 * per-merchant SQLite database, syncs those tables over HTTP, and answers permission checks
 * through call(). SCHEMA defines the three tables and a join view, DISPATCH maps each table to
 * REST routes, and getSyncApi wraps the HTTP sync so query parameters take the server's form. Each
 * CRUD entry point and each mutating call() method first runs the AccountAuthenticator caller
 * check, while the two permission queries do not. A permission check resolves the calling app to
 * an app id and the employee to a role id, then searches the permission tables, using an analogue
 * map that links equivalent permissions in different apps and a minimum system role as a last
 * fallback.
 */
package com.calvotro.engine.providers;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.CancellationSignal;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.providers.AppInfoContract;
import com.calvotro.config.C;
import com.calvotro.config.CloverConfig;
import com.calvotro.content.Schema;
import com.calvotro.content.sync.Dispatch;
import com.calvotro.content.sync.HttpSync;
import com.calvotro.content.sync.JsonContentShim;
import com.calvotro.content.sync.JsonSync;
import com.calvotro.content.sync.SyncApi;
import com.calvotro.content.sync.SyncProvider;
import com.calvotro.engine.BidirectionalMap;
import com.calvotro.engine.MerchantFactory;
import com.calvotro.engine.authenticator.AccountAuthenticator;
import com.calvotro.engine.sync.HttpImpl;
import com.calvotro.engine.sync.SyncService;
import com.calvotro.provider.MerchantsContract;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.v3.base.Reference;
import com.calvotro.sdk.v3.employees.AccountRole;
import com.calvotro.sdk.v3.employees.PermissionSet;
import com.calvotro.sdk.v3.employees.PermissionSetRole;
import com.calvotro.sdk.v3.employees.Role;
import com.calvotro.sdk.v3.employees.RolesContract;
import com.calvotro.sdk.v3.merchant.FeatureFlagName;
import com.calvotro.sdk.v3.merchant.FeatureFlagsConnector;

import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A Clover {@link android.content.ContentProvider} for managing {@link com.calvotro.sdk.v3.employees.Role} and
 * {@link com.calvotro.sdk.v3.employees.PermissionSet} objects that define user permissions in the Clover product.
 */
public class RolesProvider extends SyncProvider implements SyncApi.Factory {

    /** RolesProvider database version. */
    public static final int DATABASE_VERSION = 2;

    /** RolesProvider database name format. */
    public static final String DATABASE_NAME_FORMAT = "%s_roles.db";

    private static final String V3_PREFIX = "v3/merchants/{merchantId}";
    /**
     * Appended to every permission_sets route except DELETE so the server is asked to expand the
     * module, which the permission_sets shim maps into the module column.
     */
    public static final String MODULE_EXPAND_PARAM = "expand=module";

    /**
     * Both names are compared against the requested permission in methodIsPermissionAllowed; while
     * the matching feature flag is on, a check for either name is denied before any table lookup.
     */
    public static final String SAVE_PARTIALLY_PAID_ORDERS_PERMISSION = "SAVE_PARTIALLY_PAID_ORDERS";
    public static final String REFUND_EXCHANGE_ITEMS_PERMISSION = "REFUND_EXCHANGE_ITEMS";

    /**
     * Keyed by (permission name, app package) pairs. Each put below pairs a permission in one app
     * with its counterpart in another. methodIsPermissionAllowed and mapPermissionSet build a
     * PermissionAnalogue from a set's name and package to look up the paired entry, so matching
     * depends on PermissionAnalogue's equals and hashCode.
     */
    private static final Map<PermissionAnalogue, PermissionAnalogue> permissionAnalogues = new BidirectionalMap<>();
    static {
        // For example, a lookup with ACCESS_MANUAL_TRANSACTION and the register package yields the
        // _ACCESS entry of the manual transaction package. That package is then turned into an app
        // id to find the set.
        permissionAnalogues.put(
                new PermissionAnalogue("ACCESS_MANUAL_TRANSACTION", "com.calvotro.register"),
                new PermissionAnalogue("_ACCESS", "com.calvotro.manualtransaction") );
        permissionAnalogues.put(
                new PermissionAnalogue("PERFORM_MANUAL_REFUND", "com.calvotro.register"),
                new PermissionAnalogue("PERFORM_MANUAL_REFUND", "com.calvotro.manualtransaction") );
        permissionAnalogues.put(
                new PermissionAnalogue("REFUND_PAYMENTS", "com.calvotro.register"),
                new PermissionAnalogue("REFUND_PAYMENTS", "com.calvotro.transactions") );
    }

    /**
     * Roles schema definition.
     */
    private static final Schema SCHEMA = new Schema.Builder("com.calvotro.roles", DATABASE_VERSION)
            .createTable("roles")
            .uuid("id")
            .column(1, "name", "TEXT NOT NULL")
            .column(1, "system_role", "TEXT NOT NULL")
            .shim(new JsonContentShim()
                    .convertCamelCase(true))
            .endTable()

            .createTable("permission_sets")
            .uuid("id")
            .column(1, "bits", "INTEGER NOT NULL")
            .column(1, "name", "TEXT NOT NULL")
            .column(1, "label", "TEXT")
            .column(1, "app_id", "TEXT")
            .column(2, "module", "TEXT")
            .shim(new JsonContentShim()
                    .rename("bits", "permissions", "bits")
                    .rename("app_id", "app", "id")
                    .rename("module", "module", "name")) // When server returns embedded module
            .endTable()
            .migration(2, new Schema.Migration() {
                // Registered as migration 2, the same version tag the module column carries.
                @Override
                public void execute(SQLiteDatabase db) {
                    // Move an existing permission sets sync token back to 1990
                    String permissionSetsSynToken = getSyncToken(db, "permission_sets");
                    // Only an existing token is rewritten; with no token the table is left
                    // untouched.
                    if (permissionSetsSynToken != null){
                        // Calendar.getInstance keeps the current time of day and time zone, and
                        // set replaces only year, month and day, so the stored millisecond value
                        // varies with when and where the migration runs.
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(1990, Calendar.FEBRUARY, 1);
                        setSyncToken(db, "permission_sets", Long.toString(calendar.getTimeInMillis()));
                    }
                }
            })

            .createTable("permission_set_roles")
            .uuid("id")
            .column(1, "role_id", "TEXT")
            .column(1, "permission_set_id", "TEXT")
            .shim(new JsonContentShim() // REST API JSON object mapping
                    .rename("role_id", "role", "id")
                    .rename("permission_set_id", "permission_set", "id")
                    .convertCamelCase(true))
            .endTable()

            .build();

    static {
        // Joins each permission_set_roles row to its permission set and role and exposes prefixed
        // columns such as permission_set_name and role_name. Link rows whose set or role is
        // missing drop out, because both equality conditions sit in the WHERE clause.
        final String createView =
                "CREATE VIEW IF NOT EXISTS permission_set_roles_join AS SELECT " +
                        "permission_set_roles._id AS _id, " +
                        "permission_set_roles.id AS id, " +
                        "permission_sets.id AS permission_set_id, " +
                        "permission_sets.name AS permission_set_name, " +
                        "permission_sets.label AS permission_set_label, " +
                        "permission_sets.app_id AS permission_set_app_id, " +
                        "permission_sets.bits AS permission_set_bits, " +
                        "permission_sets.module AS permission_set_module, " +
                        "roles.id AS role_id, " +
                        "roles.name AS role_name " +
                        "FROM permission_sets permission_sets, roles roles " +
                        "INNER JOIN permission_set_roles permission_set_roles " +
                        "WHERE permission_sets.id=permission_set_roles.permission_set_id " +
                        "AND roles.id=permission_set_roles.role_id;";
        ALog.d(RolesProvider.class, "permission set roles join command:n%s", createView);
        // Handed to SCHEMA through executeOnCreate; IF NOT EXISTS makes a second execution of the
        // statement a no-op.
        SCHEMA.executeOnCreate(createView);
    }

    @Override
    public String getDatabaseName(String authority, Account account) {
        // Each merchant account gets its own file, so a merchant id of abc yields abc_roles.db.
        // Locale.US keeps the formatting independent of the device locale.
        Merchant merchant = MerchantFactory.getByAccount(getContext(), account);
        return String.format(Locale.US, DATABASE_NAME_FORMAT, merchant.getId());
    }

    public static class RolesSyncService extends SyncService { }

    /**
     * Fills the {baseUrl} placeholder from the configured internal URI, read from config on each
     * getValue call.
     */
    private static final Dispatch.Parameter BASE_URL = new Dispatch.Parameter() {
        @Override
        public String getValue(Context context, Account account) {
            return CloverConfig.instance(context).get(C.uri.internal).toString();
        }
    };

    /**
     * Fills {merchantId} in every route from the merchant bound to the syncing account.
     */
    private static final Dispatch.Parameter MERCHANT_ID = new Dispatch.Parameter() {
        @Override
        public String getValue(Context context, Account account) {
            return MerchantFactory.getByAccount(context, account).getId();
        }
    };

    /**
     * Each endpoint name matches a SCHEMA table. Each route's {merchantId} and {id} come from the
     * parameters and from the row's id attribute. CREATE uses PUT to an id-bearing URL and UPDATE
     * uses POST. permission_set_roles declares no UPDATE route, so links can only be created or
     * deleted remotely.
     */
    private static final Dispatch DISPATCH = new Dispatch.Builder("{baseUrl}")
            .parameter("baseUrl", BASE_URL)
            .parameter("merchantId", MERCHANT_ID)

            .endpoint("roles")
            .attribute("id", Dispatch.ID_ATTRIBUTE)
            .route(Dispatch.Action.READ, Dispatch.Method.HTTP_GET, "v3/merchants/{merchantId}/roles/{id}")
            .route(Dispatch.Action.QUERY, Dispatch.Method.HTTP_GET, "v3/merchants/{merchantId}/roles")
            .route(Dispatch.Action.CREATE, Dispatch.Method.HTTP_PUT, "v3/merchants/{merchantId}/roles/{id}")
            .route(Dispatch.Action.UPDATE, Dispatch.Method.HTTP_POST, "v3/merchants/{merchantId}/roles/{id}")
            .route(Dispatch.Action.DELETE, Dispatch.Method.HTTP_DELETE, "v3/merchants/{merchantId}/roles/{id}")
            .add()

            .endpoint("permission_sets")
            .attribute("id", Dispatch.ID_ATTRIBUTE)
            .route(Dispatch.Action.READ, Dispatch.Method.HTTP_GET, "v3/merchants/{merchantId}/permission_sets/{id}/?" + MODULE_EXPAND_PARAM)
            .route(Dispatch.Action.QUERY, Dispatch.Method.HTTP_GET, "v3/merchants/{merchantId}/permission_sets/?" + MODULE_EXPAND_PARAM)
            .route(Dispatch.Action.CREATE, Dispatch.Method.HTTP_PUT, "v3/merchants/{merchantId}/permission_sets/{id}/?" + MODULE_EXPAND_PARAM)
            .route(Dispatch.Action.UPDATE, Dispatch.Method.HTTP_POST, "v3/merchants/{merchantId}/permission_sets/{id}/?" + MODULE_EXPAND_PARAM)
            .route(Dispatch.Action.DELETE, Dispatch.Method.HTTP_DELETE, "v3/merchants/{merchantId}/permission_sets/{id}")
            .add()

            .endpoint("permission_set_roles")
            .attribute("id", Dispatch.ID_ATTRIBUTE)
            .route(Dispatch.Action.READ, Dispatch.Method.HTTP_GET, "v3/merchants/{merchantId}/permission_set_roles/{id}")
            .route(Dispatch.Action.QUERY, Dispatch.Method.HTTP_GET, "v3/merchants/{merchantId}/permission_set_roles")
            .route(Dispatch.Action.CREATE, Dispatch.Method.HTTP_PUT, "v3/merchants/{merchantId}/permission_set_roles/{id}")
            .route(Dispatch.Action.DELETE, Dispatch.Method.HTTP_DELETE, "v3/merchants/{merchantId}/permission_set_roles/{id}")
            .add()

            .build();

    /**
     * Adds the schema before registering the sync API under the schema's authority. The provider
     * passes itself as the SyncApi.Factory, so per-account sync objects come from getSyncApi
     * below.
     */
    @Override
    public boolean onCreate() {
        addSchema(SCHEMA);
        addSyncApi(SCHEMA.getAuthority(), this);
        return true;
    }

    @Override
    public SyncApi getSyncApi(Context context, final Account account) {
        // A fresh HttpImpl, HttpSync and JsonSync chain is built on each call, bound to the given
        // account and sharing the static DISPATCH routes.
        HttpImpl impl = new HttpImpl(context, account);
        HttpSync sync = new HttpSync(context, account, impl, DISPATCH);
        return new JsonSync(sync) {
            @Override
            public SyncApi.QueryResult query(String type, Map<String, List<String>> params) throws IOException {
                // Add empty modifiedSince and modifiedBefore parameters when missing
                if(!params.containsKey("modifiedSince")) {
                    // The params map itself must accept put and remove; an unmodifiable map would
                    // throw UnsupportedOperationException here.
                    params.put("modifiedSince", Arrays.asList(""));
                }
                if (!params.containsKey("modifiedBefore")){
                    params.put("modifiedBefore", Arrays.asList(""));
                }
                // Translate the deleted flag into a deletedTime filter
                if (params.containsKey("deleted")){
                    // Boolean.parseBoolean returns true only for "true" in any letter case. So
                    // deleted=true becomes deletedTime IS NOT NULL, and any other value, including
                    // false, becomes deletedTime IS NULL. Removing the key keeps deleted out of
                    // the parameters passed to super.query, and put replaces any filter already
                    // present.
                    boolean deleted = Boolean.parseBoolean(params.remove("deleted").get(0));
                    params.put("filter", Arrays.asList("deletedTime IS " + (deleted ? "NOT " : "") + "NULL"));
                }
                return super.query(type,params);
            }
        };
    }
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Insert, update, delete and both query overloads run the caller check before delegating,
        // so the superclass runs only after the check returns.
        AccountAuthenticator.checkCallerClover(getContext());
        return super.insert(uri, values);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        AccountAuthenticator.checkCallerClover(getContext());
        return super.update(uri, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        AccountAuthenticator.checkCallerClover(getContext());
        return super.delete(uri, selection, selectionArgs);
    }

    @Override
    public Cursor query(Uri uri, String[] projectionIn, String selection, String[] selectionArgs, String sortOrder, CancellationSignal cancellationSignal) {
        AccountAuthenticator.checkCallerClover(getContext());
        return super.query(uri, projectionIn, selection, selectionArgs, sortOrder, cancellationSignal);
    }

    @Override
    public Cursor query(Uri uri, String[] projectionIn, Bundle queryArgs, CancellationSignal signal) {
        // Both query signatures are overridden, so the check covers calls made through either one.
        AccountAuthenticator.checkCallerClover(getContext());
        return super.query(uri, projectionIn, queryArgs, signal);
    }

    /**
     * These are the method names call() accepts; the first is also the result key written by pack.
     */
    private static final String METHOD_IS_PERMISSION_ALLOWED = "isPermissionAllowed";
    private static final String METHOD_IS_PERMISSION_EXISTS = "isPermissionExists";
    private static final String METHOD_INSERT_PERMISSION_SET = "insertPermissionSet";
    private static final String METHOD_DELETE_PERMISSION_SET = "deletePermissionSet";
    private static final String METHOD_SET_ROLE = "setRole";
    private static final String METHOD_UNSET_ROLE = "unsetRole";

    private static boolean sFeatureFlagFetched = false;
    private static ReentrantLock sLock = new ReentrantLock();

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Account
        Account account = extras.getParcelable("account");

        // Permission queries are open to all callers
        if (METHOD_IS_PERMISSION_ALLOWED.equals(method)) {
            // Handled before the caller check, so any app can ask. extras must be non-null, since
            // account is read from it before the method name is examined.
            return methodIsPermissionAllowed(
                    account,
                    extras.getString("permissionSetName"),
                    extras.getString("packageName"),
                    extras.getString("employeeId"),
                    extras.getString("minimumRole"));
        } else if (METHOD_IS_PERMISSION_EXISTS.equals(method)) {
            // Also open to any caller. Returns isPermissionExists true only when the named set
            // exists for the calling app and an active employee role is found.
            return methodIsPermissionExists(
                    account,
                    extras.getString("permissionSetName"),
                    extras.getString("packageName"));
        }

        // The rest, need to be limited to internal only
        AccountAuthenticator.checkCallerClover(getContext());
        // Reached only after the caller check. Each branch maps Bundle extras onto the typed
        // arguments of a private method, and unknown names fall through to super.call, still after
        // the check.
        if (METHOD_INSERT_PERMISSION_SET.equals(method)) {
            return methodInsertPermissionSet(
                    account,
                    (PermissionSet)extras.getParcelable("permissionSet"),
                    extras.getString("roleId"));
        } else if (METHOD_DELETE_PERMISSION_SET.equals(method)) {
            return methodDeletePermissionSet(
                    account,
                    extras.getString("permissionSetId"));
        } else if (METHOD_SET_ROLE.equals(method)) {
            return methodSetRole(
                    account,
                    extras.getString("permissionSetId"),
                    extras.getString("roleId"));
        } else if (METHOD_UNSET_ROLE.equals(method)) {
            return methodUnsetRole(
                    account,
                    extras.getString("permissionSetId"),
                    extras.getString("roleId"));
        }
        return super.call(method, arg, extras);
    }

    private Bundle methodDeletePermissionSet(
            Account account,
            String permissionSetId
    ) {
        // Delete the PermissionSet locally
        Uri uri = RolesContract.PermissionSets.contentUriWithAccount(account);
        // Deletes through the content resolver on the contract URIs, not through the database
        // directly. The set row goes first, then every link row with that permission_set_id, so no
        // link is left pointing at the removed set.
        getContext().getContentResolver().delete(uri, "id=?", new String[]{ permissionSetId });
        // cascade local delete roles_permissionset rel
        uri = RolesContract.PermissionSetRoles.contentUriWithAccount(account);
        getContext().getContentResolver().delete(uri, "permission_set_id=?", new String[]{ permissionSetId });
        // An empty Bundle signals completion; no row count is returned.
        return new Bundle();
    }

    private Bundle methodIsPermissionAllowed(
            Account account,
            String permissionSetName,
            String packageName,
            String employeeId,
            String minimumSystemRole) {

        // Every return goes through pack starting from false, so a missing account, unknown app,
        // unknown role or enabled blocking flag yields a denial.
        boolean isAllowed = false;
        // Check account
        if(account == null) return pack(isAllowed);

        // Check calling app
        String appId = getCallingAppId(packageName);
        if (appId == null) {
            return pack(isAllowed);
        }

        // Check role
        String roleId;
        // With no employee id, the role comes from the first active employee row; otherwise it
        // comes from that employee's row, whether or not the employee is active.
        if(employeeId == null) {
            roleId = getActiveEmployeeRoleId(account);
        }else{
            roleId = getEmployeeRoleId(account, employeeId);
        }

        if (roleId == null) {
            return pack(isAllowed);
        }

        // Both flags are fetched on every call, before the name test, so even unrelated
        // permissions wait for two blocking fetches. permissionSetName must be non-null here
        // because equals is called on it.
        boolean disableSavePartialPaidOrders = isFeatureEnabled(FeatureFlagName.DISABLE_SAVING_PARTIAL_PAID_ORDERS);
        if (permissionSetName.equals(SAVE_PARTIALLY_PAID_ORDERS_PERMISSION) && disableSavePartialPaidOrders) {
            return pack(isAllowed);
        }

        boolean disableRefundExchange = isFeatureEnabled(FeatureFlagName.DISABLE_REFUND_EXCHANGE_ITEMS);
        if (permissionSetName.equals(REFUND_EXCHANGE_ITEMS_PERMISSION) && disableRefundExchange) {
            return pack(isAllowed);
        }

        // Check if a PermissionSet exists with given name and app id with the given role attached.
        if (getPermissionSet(account, permissionSetName, appId, roleId) != null){
            // Direct match: a set with this name, owned by the calling app, is linked to the role.
            isAllowed = true;
        } else {
            // If the permission set does not exist for the caller then check if the analogous permission set
            // is assigned to the role.
            // i.e. if the register is calling and the permission set is ACCESS_MANUAL_TRANSACTION, check if
            // the manual transaction _ACCESS is assigned to the role.
            // if the manual TX screen is calling and the permission set is _ACCESS, check if
            // ACCESS_MANUAL_TRANSACTION is assigned to the role.
            String appPkg = getAppPkg(appId);
            // The analogue path needs the caller's package, looked up from the app id; if none is
            // found, nothing else is tried and the result stays false.
            if (appPkg != null) {
                PermissionAnalogue analogue = permissionAnalogues.get(
                        new PermissionAnalogue(permissionSetName, appPkg)
                );
                // Once an analogue entry exists, the minimum role fallback below is skipped. A
                // missing analogue app id or analogue set then denies even when minimumSystemRole
                // is given. Example: the register asking for REFUND_PAYMENTS without a direct link
                // is allowed only if the transactions app's REFUND_PAYMENTS set is linked to the
                // role.
                if (analogue != null) {
                    String analogueAppId = getAppId(analogue.appPkg);
                    if(analogueAppId != null) {
                        PermissionSet analoguePermissionSet = getPermissionSet(
                                account,
                                analogue.permissionSetName,
                                analogueAppId,
                                roleId);
                        if (analoguePermissionSet != null) {
                            isAllowed = true;
                        }
                    }
                // Without a permission set for the calling app, fall back to the minimum system role.
                } else if (getPermissionSet(account, permissionSetName, appId) == null && minimumSystemRole != null) {
                    // Reached only when there is no analogue entry, the app owns no set of this
                    // name at all, and a minimum role is given. A set that exists but is not
                    // linked to the role denies instead. AccountRole.valueOf throws
                    // IllegalArgumentException for a name outside the enum.
                    AccountRole accountRole = AccountRole.valueOf(minimumSystemRole);
                    // Get role by role id
                    Role employeeRole = getActiveEmployeeRole(account, roleId);
                    // A role id with no roles row denies.
                    if (employeeRole != null) {
                        // Ranking is ADMIN above MANAGER above EMPLOYEE. With minimum MANAGER, an
                        // ADMIN or MANAGER role passes and an EMPLOYEE role does not; with minimum
                        // EMPLOYEE, any found role passes. A minimum value without a case leaves
                        // isAllowed false.
                        switch(accountRole) {
                            case ADMIN:
                                if (employeeRole.getSystemRole() == AccountRole.ADMIN) {
                                    isAllowed = true;
                                }
                                break;
                            case MANAGER:
                                if (employeeRole.getSystemRole() == AccountRole.ADMIN ||
                                        employeeRole.getSystemRole() == AccountRole.MANAGER) {
                                    isAllowed = true;
                                }
                                break;
                            case EMPLOYEE:
                                isAllowed = true;
                                break;
                        }
                    }
                }
            }
        }
        return pack(isAllowed);
    }

    private boolean isFeatureEnabled(FeatureFlagName flagName) {
        FeatureFlagsConnector connector = FeatureFlagsConnector.getInstance(getContext());

        try {
            // Blocks the calling thread until the fetch ends. A failure is only logged, and
            // isFeatureFlagEnabled still answers afterwards.
            connector.blockingFetchFeatureFlags();
        }catch (Exception ex) {
            ALog.w(this, ex, "Failed fetching feature flags");
        }

        // Flags are looked up by the enum constant's name.
        return connector.isFeatureFlagEnabled(flagName.name());
    }

    private Bundle methodIsPermissionExists(
            Account account,
            String permissionSetName,
            String packageName) {

        // Starts false so each early return reports absence.
        Bundle result = new Bundle();
        result.putBoolean("isPermissionExists", false);

        String appId = getCallingAppId(packageName);
        if (appId == null) {
            return result;
        }

        // Get current employee role first, it should be active/checked in when call this method
        Role role = getActiveEmployeeRole(account);
        // An active role is required even though the lookup below ignores the role; it gates the
        // answer without narrowing it.
        if(role == null) {
            ALog.i(this, "no active employee role");
            return result;
        }

        // Check if a PermissionSet exists with given name and app id
        if (getPermissionSet(account, permissionSetName, appId) != null){
            // The two-argument lookup matches name and app id only, so a set counts whether or not
            // it is linked to any role.
            result.putBoolean("isPermissionExists", true);
        }
        return result;
    }

    /**
     * Finds the permission set with the given name and app id that is attached to the given role,
     * joining the permission set and permission set role tables.
     * @return the matching permission set, or null if there is none.
     */
    private PermissionSet getPermissionSet(Account account, String permissionName, String packageId, String role){
        // Table and column names are fixed literals, and the three caller values go in as bound
        // arguments. Example: name REFUND_PAYMENTS, app id A and role R return the first set named
        // REFUND_PAYMENTS for app A that has a link row with role_id R.
        String sql = String.format(Locale.US,
                "SELECT * from %s ps INNER JOIN %s rps ON %s=%s WHERE %s=? AND %s=? AND %s=?",
                "permission_sets", "permission_set_roles",
                "ps.id", "rps.permission_set_id",
                "ps.name", "ps.app_id",
                "rps.role_id");

        String[] selectionArgs = new String[] {permissionName, packageId, role};

        // Reads the account's database directly, so neither the overridden query methods nor their
        // caller check are involved.
        SQLiteDatabase db = getOpenHelper(SCHEMA, account).getReadableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery(sql, selectionArgs);
            // Only the first matching row is returned; further rows with the same name, app and
            // role are ignored.
            if (c != null && c.moveToFirst()) {
                return RolesContract.PermissionSets.fromCursor(c);
            }
        } catch (Exception e) {
            ALog.w(TAG, "getPermissionSet failed: " + e);
            // The failure is logged and rethrown, so callers see the original exception, and the
            // finally block still closes the cursor.
            throw e;
        } finally {
            if (c != null) {
                c.close();
                c = null;
            }
        }
        return null;
    }

    /**
     * Resolves the analogue's package to an app id, then finds the set by name and app id with no
     * role condition; returns null when either lookup finds nothing.
     */
    private PermissionSet getPermissionSet(Account account, PermissionAnalogue analogue) {
        String appId = getAppId(analogue.appPkg);
        if (appId == null) {
            return null;
        }
        return getPermissionSet(account, analogue.permissionSetName, appId);
    }

    /**
     * Same pattern without the join: returns the first set with this name and app id, whatever
     * roles it is linked to. There is no catch, so exceptions propagate after the cursor closes.
     */
    private PermissionSet getPermissionSet(Account account, String permissionName, String packageId){
        String sql = String.format(Locale.US,
                "SELECT * from %s WHERE %s=? AND %s=?",
                "permission_sets", "name", "app_id");

        String[] selectionArgs = new String[] {permissionName, packageId};

        SQLiteDatabase db = getOpenHelper(SCHEMA, account).getReadableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery(sql, selectionArgs);
            if (c != null && c.moveToFirst()) {
                return RolesContract.PermissionSets.fromCursor(c);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    /**
     * Insert a PermissionSet and associate the role with PermissionSet by adding an PermissionSetRole instance with passed in parameters.
     * @param account
     * @param permissionSet The permission set to insert.
     * @param role associated with permission set via permission set role database table.
     */
    private Bundle methodInsertPermissionSet(Account account, PermissionSet permissionSet, String role) {
        // Insert Permission set first
        ContentValues values = RolesContract.PermissionSets.toContentValues(permissionSet);
        Uri permissionSetUri = RolesContract.PermissionSets.contentUriWithAccount(account);
        // The insert returns the new row's URI, which is read back so that permissionSet holds the
        // stored id used for the link. If the read finds no row, the passed-in object and its id
        // are used.
        Uri uri = getContext().getContentResolver().insert(permissionSetUri, values);
        Cursor cursor = null;
        // Get the stored permission set from DB to check in with role.
        try {
            cursor = getContext().getContentResolver().query(uri, null, null, null, null);
            if (cursor.moveToFirst()) {
                permissionSet = RolesContract.PermissionSets.fromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        // Logically attach permission set with role via PermissionSetRole map.
        PermissionSetRole permissionSetRole = new PermissionSetRole();
        // The link carries only ids: the role from the roleId extra and the set from the stored
        // row.
        permissionSetRole.setRole(toReference(role));
        permissionSetRole.setPermissionSet(toReference(permissionSet.getId()));

        values = RolesContract.PermissionSetRoles.toContentValues(permissionSetRole);
        Uri rolePermissionSetUri = RolesContract.PermissionSetRoles.contentUriWithAccount(account);
        // The set insert and the link insert run as two separate resolver calls.
        getContext().getContentResolver().insert(rolePermissionSetUri, values);
        return new Bundle();
    }

    /**
     * whereClause is placed as text ahead of =?, so it must be a plain column name; only value is
     * bound. value must be non-null for toString. mapPermissionSet calls this with "id".
     */
    private PermissionSet getPermissionSetBy(Account account, String whereClause, Object value) {
        PermissionSet permissionSet = null;
        Cursor cursor = null;
        try {
            cursor = getContext().getContentResolver()
                    .query(
                            RolesContract.PermissionSets.contentUriWithAccount(account),
                            null,
                            whereClause + "=?",
                            new String[]{value.toString()},
                            null);
            if (cursor != null && cursor.moveToFirst()) {
                permissionSet = RolesContract.PermissionSets.fromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return permissionSet;
    }

    private Bundle methodSetRole(Account account, String permissionSetId, String roleId) {
        // Insert Permission set role association in local db
        PermissionSetRole permissionSetRole = new PermissionSetRole();
        permissionSetRole.setPermissionSet(toReference(permissionSetId));
        permissionSetRole.setRole(toReference(roleId));
        ContentValues values = RolesContract.PermissionSetRoles.toContentValues(permissionSetRole);
        Uri uri = RolesContract.PermissionSetRoles.contentUriWithAccount(account);
        // The direct link is inserted first, then a link for the same role is added on the
        // analogue set, so assigning either member of a pair assigns both. Example: linking
        // ACCESS_MANUAL_TRANSACTION to role R also links the manual transaction app's _ACCESS set
        // to R.
        getContext().getContentResolver().insert(uri, values);
        // find an analogue to the permission set and set role for it as well, i.e. _ACCESS or ACCESS_MANUAL_TRANSACTION
        String analoguePermissionSetId = mapPermissionSet(account, permissionSetId);
        // No analogue entry, or an analogue set that is not stored locally, leaves only the direct
        // link.
        if (analoguePermissionSetId != null) {
            permissionSetRole = new PermissionSetRole();
            permissionSetRole.setPermissionSet(toReference(analoguePermissionSetId));
            permissionSetRole.setRole(toReference(roleId));
            values = RolesContract.PermissionSetRoles.toContentValues(permissionSetRole);
            uri = RolesContract.PermissionSetRoles.contentUriWithAccount(account);
            getContext().getContentResolver().insert(uri, values);
        }
        return new Bundle();
    }

    /**
     * Follows the set id to its set, the set's app id to a package, the (name, package) pair to
     * its analogue, and the analogue's package back to an app id. It then returns the id of that
     * app's set with the analogue name. Any step that finds nothing returns null.
     */
    private String mapPermissionSet(Account account, String permissionSetId) {
        PermissionSet permissionSet = getPermissionSetBy(account, "id", permissionSetId);
        if (permissionSet == null) {
            return null;
        }
        String appPkg = getAppPkg(permissionSet.getApp().getId());
        if (appPkg == null) {
            return null;
        }
        PermissionAnalogue analogue = permissionAnalogues.get(
                new PermissionAnalogue(permissionSet.getName(), appPkg)
        );
        if (analogue == null) {
            return null;
        }
        permissionSet = getPermissionSet(account, analogue);
        if (permissionSet == null) {
            return null;
        }
        return permissionSet.getId();
    }

    private Bundle methodUnsetRole(Account account, String permissionSetId, String roleId) {
        // remove the map
        Uri uri = RolesContract.PermissionSetRoles.contentUriWithAccount(account);
        // Removes only the link for this set and role, then the same role's link on the analogue
        // set. The permission set rows stay, so mapPermissionSet can still resolve the analogue
        // after the first delete.
        getContext().getContentResolver().delete(uri, "permission_set_id=? AND role_id=?", new String[]{ permissionSetId, roleId });
        String analoguePermissionSetId = mapPermissionSet(account, permissionSetId);
        if (analoguePermissionSetId != null) {
            getContext().getContentResolver().delete(uri, "permission_set_id=? AND role_id=?", new String[]{ analoguePermissionSetId, roleId });
        }
        return new Bundle();
    }

    /**
     * Callers read the boolean under the key isPermissionAllowed.
     */
    private Bundle pack(boolean isPermissionAllowed) {
        Bundle result = new Bundle();
        result.putBoolean(METHOD_IS_PERMISSION_ALLOWED, isPermissionAllowed);
        return result;
    }

    /**
     * Builds a Reference that carries only the id; nothing checks that the id exists.
     */
    private static Reference toReference(String id) {
        Reference ref = new Reference();
        ref.setId(id);
        return ref;
    }

    /**
     * Chains the active employee's role id into a roles row; returns null when there is no active
     * employee or no row with that id.
     */
    private Role getActiveEmployeeRole(Account account) {
        // Get employee role id first, it should be active/checked in when call this method
        String roleId = getActiveEmployeeRoleId(account);
        if(roleId == null) {
            return null;
        }
        return getActiveEmployeeRole(account, roleId);
    }

    private String getActiveEmployeeRoleId(Account account) {
        Uri uri = MerchantsContract.Employees.contentUriWithAccount(account);
        Cursor cursor = null;
        try {
            // active is matched as the string 1. When several employees are active, the first row
            // in cursor order wins, since no sort order is given.
            cursor = getContext().getContentResolver().query(uri, null, "active=?", new String[]{"1"}, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex("role_id"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return null;
    }

    private String getEmployeeRoleId(Account account, String employeeId) {
        Uri uri = MerchantsContract.Employees.contentUriWithAccount(account);
        Cursor cursor = null;
        try {
            // Matches by employee id regardless of active state; an unknown id yields null.
            cursor = getContext().getContentResolver().query(uri, null, "id=?", new String[]{employeeId}, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex("role_id"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return null;
    }

    /**
     * Reads the role row by id alone and copies id, name and system role into a new Role.
     */
    private Role getActiveEmployeeRole(Account account, String roleId){
        Uri uri = RolesContract.Roles.contentUriWithAccount(account);
        Cursor cursor = null;
        try {
            cursor = getContext().getContentResolver().query(uri, null, "id=?", new String[]{roleId}, null);
            if (cursor != null && cursor.moveToFirst()) {
                String id = cursor.getString(cursor.getColumnIndex("id"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                // system_role must hold an AccountRole constant name; any other value makes
                // valueOf throw IllegalArgumentException.
                AccountRole systemRole = AccountRole.valueOf(cursor.getString(cursor.getColumnIndex("system_role")));
                Role role = new Role();
                role.setId(id);
                role.setName(name);
                role.setSystemRole(systemRole);
                return role;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return null;
    }

    private String getCallingAppPkg() {
        // Inside a binder call this is the caller's uid. When several packages share that uid,
        // only the first one returned is used.
        int callerUid = Binder.getCallingUid();
        String[] packages = getContext().getPackageManager().getPackagesForUid(callerUid);
        if (packages == null || packages.length == 0) {
            ALog.w(this, "no calling package");
            return null;
        }
        return packages[0];
    }

    private String getCallingAppId(String callingAppPkg) {
        // A packageName passed in extras is used as given; only a missing one falls back to the
        // binder caller's package.
        if(callingAppPkg == null) callingAppPkg = getCallingAppPkg();
        if(callingAppPkg == null) {
            ALog.w(this, "unable to lookup app ID because calling package is null. CallingUid: %d. CallingPid: %d", Binder.getCallingUid(), Binder.getCallingPid());
            return null;
        }
        return getAppId(callingAppPkg);
    }

    private String getAppId(String pkg) {
        // Query app info with this provider's identity rather than the caller's
        Uri uri = AppInfoContract.AppInfo.CONTENT_URI;
        // The app info query runs under this process's identity. Restoring in finally is needed
        // even when the query throws, or later work on this thread would keep the cleared
        // identity.
        long callingId = Binder.clearCallingIdentity();
        Cursor cursor = null;
        try {
            cursor = getContext().getContentResolver().query(uri, null, "package=?", new String[] {pkg}, null);
            if (cursor != null && cursor.moveToFirst()) {
                // The app id is the uuid column of the first row whose package matches.
                return cursor.getString(cursor.getColumnIndex("uuid"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
            Binder.restoreCallingIdentity(callingId);
        }
        return null;
    }

    private String getAppPkg(String id) {
        // Query app info with this provider's identity rather than the caller's
        Uri uri = AppInfoContract.AppInfo.CONTENT_URI;
        // Same identity handling as getAppId, in reverse: uuid in, package out.
        long callingId = Binder.clearCallingIdentity();
        Cursor cursor = null;
        try {
            cursor = getContext().getContentResolver().query(uri, null, "uuid=?", new String[] {id}, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex("package"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
            Binder.restoreCallingIdentity(callingId);
        }
        return null;
    }

    /**
     * Key type for permissionAnalogues; two instances are equal when both the name and the package
     * match.
     */
    private static class PermissionAnalogue {
        private final String permissionSetName;
        private final String appPkg;

        private PermissionAnalogue(String permissionSetName, String appPkg) {
            this.permissionSetName = permissionSetName;
            this.appPkg = appPkg;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            PermissionAnalogue analogue = (PermissionAnalogue) o;
            // Both fields must be non-null, since equals and hashCode call methods on them.
            if (!appPkg.equals(analogue.appPkg)) return false;
            if (!permissionSetName.equals(analogue.permissionSetName)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            // Combines the two hashes with multiplier 31 over the same fields that equals
            // compares, so equal keys always produce equal hashes.
            int result = permissionSetName.hashCode();
            result = 31 * result + appPkg.hashCode();
            return result;
        }
    }
}
