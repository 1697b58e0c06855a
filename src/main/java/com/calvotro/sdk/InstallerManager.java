package com.calvotro.sdk;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.ResultReceiver;
import android.util.Log;

import com.calvotro.common.analytics.ALog;

import java.util.ArrayList;
import java.util.List;

/**
 * Offers access to the underlying application installation mechanism used by Clover.
 *
 * <p><b>Notes</b></p>
 * <p>Some Clover devices may not have the <code>InstallerManager</code> features available. 
 * Make sure to first <a href="#isCallAvailable(android.content.Context)">test to see the content provider is available</a> 
 * before attempting any of the access methods below.</p>
 * @hide
 */
public final class InstallerManager {
    /**
     * Action used with startService to install an APK file. 
     * Since this an internal-use only API, this constant is <code>deprecated</code>.
     * 
     * @deprecated
     */
    @Deprecated
    public static final String ACTION_INSTALL_PACKAGE = "com.calvotro.intent.action.INSTALL_PACKAGE";
    /**
     * Action used with startService to delete a package.
     * Since this an internal-use only API, this constant is <code>deprecated</code>.
     * @deprecated 
     */
    @Deprecated
    public static final String ACTION_DELETE_PACKAGE = "com.calvotro.intent.action.DELETE_PACKAGE";
    /**
     *  Action used with startService to force stop an application based on the `Package` name.
     *  Since this an internal-use only API, this constant is <code>deprecated</code>.
     *  @deprecated 
     */
    @Deprecated
    public static final String ACTION_FORCE_STOP = "com.calvotro.intent.action.FORCE_STOP";
    /**
     * The authority of the installer content provider.
     */
    public static final String AUTHORITY = "com.calvotro.service.installer";
    /**
     * Content provider's content URI built from {@link #AUTHORITY}.
     */
    public static final Uri CONTENT_URI = Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY);
    /**
     * Call method used for installing packages.
     */
    public static final String CALL_METHOD_INSTALL_PACKAGE = "installPackage";

    /**
     * Call method used for deleting packages.
     */
    public static final String CALL_METHOD_DELETE_PACKAGE = "deletePackage";

    /**
     * Call method used for force stopping an application, via its `Package` name.
     */
    public static final String CALL_METHOD_FORCE_STOP = "forceStop";

    /**
     * A key, for putting a list of Strings inside the extra's `Bundle`, or grabbing said key from the `Bundle`.
     */
    public static final String EXTRA_LIST = "list";
    /**
     * A key for the return code inside the extra's `Bundle`.
     */
    public static final String EXTRA_RETURN_CODE = "return_code";
    /**
     * A key, for putting an `ResultReceiver` inside the extra's `Bundle`, or grabbing said key from the `Bundle`.
     */
    public static final String EXTRA_CALLBACK = "callback";
    /**
     * A key for the method inside the extra's `Bundle`.
     */
    public static final String EXTRA_METHOD = "method";
    /**
     * A key, for putting a package name `String` inside the extra's `Bundle`, or grabbing said key from the `Bundle`.
     */
    public static final String EXTRA_PACKAGE_NAME = "package_name";

    /**
     * A key for the installer package name inside the extra's `Bundle`.
     */
    public static final String EXTRA_INSTALLER_PACKAGE_NAME = "installerPackageName";

    /**
     * A key for the name inside the extra's `Bundle`.
     */
    public static final String EXTRA_NAME = "name";


    /**
     * Beginning of an installer operation.
     */
    public static final int OPERATION_BEGIN = 1;
    /**
     * End of an installer operation.
     */
    public static final int OPERATION_END = 2;
    public static final int REQUEST_DONE = 3;

    private static final String TAG = InstallerManager.class.getSimpleName();
    // Ordering matters here: the packages are tried in this order as fallback service hosts
    @Deprecated private static final String[] SERVICE_HOST_PACKAGES = new String[]{"com.calvotro.android.csf", "com.calvotro.updater"};

    /**
     * This class is static-only and is never instantiated.
     */
    private InstallerManager() {}

    /**
     * Test to see if the installer service is available for use on the current Clover device.
     * 
     * @param context The application's environment.
     * @return <code>true</code> if the installer service is available on this Clover device.
     */
    public static boolean isServiceAvailable(Context context) {
        // Only the install action is resolved, with no package set. A match in any package counts
        // as available, including for delete and force stop.
        return context.getPackageManager().resolveService(new Intent(ACTION_INSTALL_PACKAGE), 0) != null;
    }

    /**
     * Test to see if the content provider is available for use on the current Clover device.
     *
     * @param context The application's environment.
     * @return <code>true</code> if the content provider is available on this Clover device.
     */
    public static boolean isCallAvailable(Context context) {
        return context.getPackageManager().resolveContentProvider(AUTHORITY, 0) != null;
    }

    /**
     * @return <code>true</code> if either the content provider or the installer service is available.
     */
    public static boolean isAvailable(Context context) {
        // The service lookup runs only when the provider cannot be resolved.
        return isCallAvailable(context) || isServiceAvailable(context);
    }

    public static boolean install(Context context, ArrayList<String> uris, ResultReceiver callback) {
        Bundle extras = new Bundle();
        extras.putStringArrayList(EXTRA_LIST, uris);
        // The callback must not be null: receiverForSending calls writeToParcel on it and would
        // throw a NullPointerException.
        extras.putParcelable(EXTRA_CALLBACK, receiverForSending(callback));
        return invoke(context, CALL_METHOD_INSTALL_PACKAGE, ACTION_INSTALL_PACKAGE,
                      SERVICE_HOST_PACKAGES, extras);
    }

    public static boolean delete(Context context, ArrayList<String> uris, ResultReceiver callback) {
        Bundle extras = new Bundle();
        extras.putStringArrayList(EXTRA_LIST, uris);
        extras.putParcelable(EXTRA_CALLBACK, receiverForSending(callback));
        return invoke(context, CALL_METHOD_DELETE_PACKAGE, ACTION_DELETE_PACKAGE,
                      SERVICE_HOST_PACKAGES, extras);
    }

    /**
     * There is no callback, so the caller only learns whether some route accepted the request.
     */
    public static boolean forceStop(Context context, String packageName) {
        Bundle extras = new Bundle();
        extras.putString(EXTRA_PACKAGE_NAME, packageName);
        return invoke(context, CALL_METHOD_FORCE_STOP, ACTION_FORCE_STOP, SERVICE_HOST_PACKAGES,
                      extras);
    }

    // Round-trips the receiver through a Parcel so that only the binder proxy is sent
    private static ResultReceiver receiverForSending(ResultReceiver actualReceiver) {
        Parcel parcel = Parcel.obtain();
        actualReceiver.writeToParcel(parcel, 0);
        // Rewind before reading: without this, createFromParcel would start after the data just
        // written and would not rebuild the receiver.
        parcel.setDataPosition(0);
        ResultReceiver receiverForSending = ResultReceiver.CREATOR.createFromParcel(parcel);
        // The copy is fully built by this point, so the parcel can go back to the pool. Skipping
        // this leaks a pooled Parcel on every install or delete.
        parcel.recycle();
        return receiverForSending;
    }

    private static boolean invoke(Context context, String callMethod, String action,
                                  String[] possibleServiceHostPackages, Bundle extras) {
        try {
            // The content provider is tried first. A null result, an unknown authority or any
            // other exception all fall through to the service fallback below.
            Bundle bundle = context.getContentResolver().call(CONTENT_URI, callMethod, null, extras);
            // Only a non-null Bundle counts as success. A provider that returns null may still get
            // the same request again through a fallback service.
            if (bundle != null) {
                return true;
            }
        } catch (IllegalArgumentException e) {
            // Provider does not exist.
        } catch (Exception e) {
            Log.w(TAG, e);
        }

        // Packages are tried in array order, and the loop stops at the first one that resolves and
        // starts. The same extras Bundle goes to each candidate.
        for (String packageName : possibleServiceHostPackages) {
            Intent intent = new Intent(action).putExtras(extras).setPackage(packageName);
            // The resolve check comes first so startService runs only for a package that declares
            // the action. A null ComponentName from startService also counts as failure.
            if (canResolveServiceIntent(context, intent) &&  context.startService(intent) != null) {
                ALog.i(InstallerManager.class, "Able to resolve fallback intent aimed at package: %s", packageName);
                return true;
            } else {
                ALog.i(InstallerManager.class, "Unable to resolve fallback intent aimed at package: %s", packageName);
            }
        }
        ALog.w(InstallerManager.class, "Unable to invoke installer service. Exhausted all known ways to start service");
        // Reached only when the provider call failed and no host package could be started.
        return false;
    }
    private static boolean canResolveServiceIntent(Context context, Intent intent) {
        List<ResolveInfo> info = context.getPackageManager().queryIntentServices(intent, 0);
        // A null or empty result both mean that no service handles the intent in that package.
        return info != null && !info.isEmpty();
    }

}
