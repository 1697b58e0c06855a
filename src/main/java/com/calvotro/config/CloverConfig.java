/*
 * Resolves build configuration values from the resources of an installed package. It chooses a
 * target name and a URL host from settings lookups, then maps every key of each C enum to a
 * resource ID. Each key is tried along a target cascade, from the most specific target down to
 * "default". Settings are read first from the Clover merchant settings provider, then from Secure
 * settings, and then from a "default" string resource that a shared preference of the same name
 * can override. The IDs are resolved once in the constructor. The get methods read resources
 * through them, and has reports whether an ID was found. instance() caches one shared object until
 * clearInstance() drops it.
 */
package com.calvotro.config;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.calvotro.settings.CloverSettings;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.EnumMap;
import java.util.Locale;

/**
 * Resolves configuration resources for the current clover target, using clover settings,
 * secure settings, shared preferences and resource defaults.
 */
public final class CloverConfig {
    public static final String TAG = "CloverConfig";
    public static final String SETTINGS_IP = "clover_local_ip";
    /**
     * Tried first for resources. ENGINE_PACKAGE_NAME is tried second, and the caller's own
     * resources are used last.
     */
    static final String DEFAULT_PACKAGE_NAME = "com.calvotro.android.csf";
    static final String ENGINE_PACKAGE_NAME = "com.calvotro.engine";

    private final Resources mResources;
    private final CMap<C.string> mStringMap;
    private final CMap<C.integer> mIntegerMap;
    private final CMap<C.bool> mBoolMap;
    private final CMap<C.uri> mUriMap;
    private final CMap<C.cert> mCertMap;
    private final CMap<C.pgp> mPgpMap;
    private final String mTarget;
    private final String[] mTargetCascade;
    private final String mUriHost;
    private final String mPackage;

    /**
     * Set by instance() and reset to null by clearInstance(), so the next instance() call resolves
     * the target and host again.
     */
    private static CloverConfig INSTANCE;

    /**
     * Builds the instance through newInstance(context) on the first call or after a clear, and
     * returns the cached object otherwise.
     */
    public static CloverConfig instance(Context context) {
        CloverConfig tmp = INSTANCE;
        if (tmp == null) {
            INSTANCE = tmp = newInstance(context);
        }
        return tmp;
    }

    public static void clearInstance() {
        INSTANCE = null;
    }

    /**
     * Resolve the "target" and "url host" of this build using platfor defaults and settings
     */
    public static CloverConfig newInstance(Context context) {
        // The assignments inside the conditions record which package supplied the resources. If
        // neither package is installed, the context's own resources are used, but mPackage stays
        // ENGINE_PACKAGE_NAME, so resource names still carry that package prefix.
        Resources resources;
        String mPackage;
        if ((resources = getPackageResources(context, mPackage = DEFAULT_PACKAGE_NAME)) == null) {
            if ((resources = getPackageResources(context, mPackage = ENGINE_PACKAGE_NAME)) == null) {
                resources = context.getResources();
            }
        }
        // This is null only when the settings, the preference and the default resource all fail to
        // supply a value.
        String target = getDefaultString(context, resources, mPackage, "clover_target");

        String lowerCase;
        // Null becomes "default", and any other value is lowercased. "dev" then becomes "dev1",
        // and "stg" or "STAGE" becomes "stg1". Other names pass through unchanged, so "PROD"
        // becomes "prod".
        if (target == null) {
            lowerCase = "default";
        }
        else {
            lowerCase = target.toLowerCase();
        }
        if (lowerCase.equals("dev")) {
            lowerCase = "dev1";
        }
        else if (lowerCase.equals("stg") || lowerCase.equals("stage")) {
            lowerCase = "stg1";
        }
        return newInstance(context, lowerCase);
    }
    /**
     * Resolve the "url host" of this build using platfor defaults and settings
     */
    public static CloverConfig newInstance(Context context, String target) {
        // Repeats the package choice from the one-argument overload, so the resources and package
        // are resolved again here.
        String mPackage;
        Resources resources;
        if ((resources = getPackageResources(context, mPackage = DEFAULT_PACKAGE_NAME)) == null) {
            if ((resources = getPackageResources(context, mPackage = ENGINE_PACKAGE_NAME)) == null) {
                resources = context.getResources();
            }
        }
        String host = null;
        // Targets starting with "prod" get no host, so mUriHost ends up "" and get(C.uri) falls
        // back to base_domain.
        if (!target.startsWith("prod")) {
            String url = getDefaultString(context, resources, mPackage, "clover_cloud_url");
            if (url != null) {
                host = Uri.parse(url).getHost();
                // A leading "api" is cut off the host, so a host "api.x" is stored as ".x".
                if (host != null && host.startsWith("api")) {
                    host = host.substring(3);
                }
            }
            // If the cloud URL is missing or has no host, the local IP setting supplies the host,
            // and that value may itself be null.
            if (host == null) {
                host = getDefaultString(context, resources, mPackage, "clover_local_ip");
            }
        }
        return new CloverConfig(resources, mPackage, target, host);
    }

    /**
     * @return the target cascade based on the given target. e.g. "target_a_b" -> "target_a" -> "target"
     */
    public static String[] getCascadeForTarget(String target) {
        // "default" has no shorter form, so it is its own single-element cascade.
        if (target.equals("default")) {
            return new String[]{"default"};
        }
        // Splits before each "_" and before a digit that follows neither "_" nor another digit.
        // "dev1_a" splits into "dev", "1" and "_a", and the loop builds "dev1_a", "dev1", "dev",
        // "default". "stg1" gives "stg1", "stg", "default".
        String[] split = target.split("(?=_)|(?<![_0-9])(?=[0-9])"); /* splits on "_" or "<nonnumber><number>" */
        String[] cascade = new String[split.length + 1];
        cascade[split.length] = "default";
        String next = "";
        for (int i = 0, count = split.length; i < count; i++) {
            next += split[i];
            // Prefixes are filled from the back, so the longest one lands at index 0 and "default"
            // stays last.
            cascade[count - i - 1] = next;
        }
        return cascade;
    }

    /**
     * mPackage, mResources and mTargetCascade must be set before the getCMap calls, because each
     * CMap constructor reads them. A null host is stored as "" so that get(C.uri) can test
     * isEmpty().
     */
    CloverConfig(Resources resources, String mPackage, String target, String uriHost) {
        this.mResources = resources;
        this.mPackage = mPackage;
        this.mTarget = target;
        this.mTargetCascade = getCascadeForTarget(mTarget);
        this.mUriHost = uriHost == null ? "" : uriHost;
        this.mStringMap = getCMap(C.string.class);
        this.mIntegerMap = getCMap(C.integer.class);
        this.mBoolMap = getCMap(C.bool.class);
        this.mUriMap = getCMap(C.uri.class);
        this.mCertMap = getCMap(C.cert.class);
        this.mPgpMap = getCMap(C.pgp.class);
    }

    public String getPackage() {
        return this.mPackage;
    }

    /**
     * cascade[0] is always the full target string, so this equals mTarget.
     */
    public String getTarget() {
        return this.mTargetCascade[0];
    }
    public String[] getTargetCascade() {
        return this.mTargetCascade;
    }

    /**
     * Returns only a host, with any "api" prefix stripped, and never a full URL. It is "" for prod
     * targets or when no host was found.
     */
    public String getCloudUrl() {
        return this.mUriHost;
    }

    public Resources getResources() {
        return this.mResources;
    }

    /**
     * An ID of 0 means no level of the cascade had this resource.
     */
    public boolean has(C.string id) {
        return mStringMap.getId(id) != 0;
    }

    public boolean has(C.integer id) {
        return mIntegerMap.getId(id) != 0;
    }

    public boolean has(C.bool id) {
        return mBoolMap.getId(id) != 0;
    }

    public boolean has(C.uri id) {
        return mUriMap.getId(id) != 0;
    }

    public boolean has(C.cert id) {
        return mCertMap.getId(id) != 0;
    }

    public boolean has(C.pgp id) {
        return mPgpMap.getId(id) != 0;
    }

    /**
     * Unresolved keys pass ID 0, which Resources rejects with NotFoundException, so callers should
     * check has() first.
     */
    public String get(C.string id) {
        return mResources.getString(mStringMap.getId(id));
    }

    public Integer get(C.integer id) {
        return mResources.getInteger(mIntegerMap.getId(id));
    }

    public Boolean get(C.bool id) {
        return mResources.getBoolean(mBoolMap.getId(id));
    }

    /**
     * The resource string is a format pattern whose %s receives the host. The host is mUriHost
     * when it is non-empty, otherwise base_domain, and otherwise "".
     */
    public Uri get(C.uri id) {
        String uri = mResources.getString(mUriMap.getId(id));
        String host = "";
        if (!mUriHost.isEmpty()) {
            host = mUriHost;
        }
        else if (has(C.string.base_domain)) {
            host = get(C.string.base_domain);
        }
        return Uri.parse(String.format(Locale.US, uri, host));
    }

    /**
     * Parses a single X.509 certificate from the raw resource. A parse failure is rethrown as
     * NotFoundException naming the key. The stream is closed in finally, and close errors are
     * ignored.
     */
    public X509Certificate get(C.cert id) {
        InputStream is = mResources.openRawResource(mCertMap.getId(id));
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            return (X509Certificate) factory.generateCertificate(is);
        }  catch (CertificateException e) {
            throw new Resources.NotFoundException("failed to load cert '" + id + "': " + e.toString());
        }
        finally {
            try {
                is.close();
            }
            catch (IOException ignore) {}
        }
    }

    /**
     * Returns an open stream that the caller must close.
     */
    public InputStream get(C.pgp id) {
        return mResources.openRawResource(mPgpMap.getId(id));
    }

    /**
     * Uses the same "prod" prefix test that decides whether a host is resolved.
     */
    public boolean isProd() {
        return mTarget.startsWith("prod");
    }

    private <T extends Enum<T> & C> CMap<T> getCMap(Class<T> cls) {
        return new CMap<T>(cls);
    }

    /**
     * Holds the resource ID for every constant of one C enum. Each constant takes the first
     * positive identifier found along the cascade, or 0. For uri.api with target "stg1", the names
     * tried end in "_stg1_uri_api", then "_stg_uri_api", then "_default_uri_api".
     */
    private class CMap<T extends Enum<T> & C> {
        private final EnumMap<T, Integer> mIdMap;

        public CMap(Class<T> cls) {
            mIdMap = new EnumMap<T, Integer>(cls);
            for (T e : cls.getEnumConstants()) {
                String resName = null;
                int id = 0;
                for (String target: getTargetCascade()) {
                    resName = e.getResourceName(mPackage, target);
                    id = mResources.getIdentifier(resName, null, null);
                    if (id > 0) {
                        break;
                    }
                }
                mIdMap.put(e, id);
                // The failure log names the most specific target, though every cascade level was
                // tried.
                if (id == 0) {
                    Log.i(TAG, String.format(Locale.US, "failed to resolve: %s",
                            e.getResourceName(mPackage, getTarget())));
                }
                else {
                    Log.d(TAG, String.format(Locale.US, "resolved: %08x %s", id, resName));
                }
            }
        }

        public int getId(T id) {
            // Every constant was put into the map at construction, so unboxing never meets null
            // here.
            return mIdMap.get(id);
        }
    }

    /**
     * Returns null when the package is not installed, which moves the caller on to the next
     * candidate.
     */
    private static Resources getPackageResources(Context context, String mPackage) {
        PackageManager packageManager = context.getPackageManager();
        Resources resources = null;
        try {
            resources = packageManager.getResourcesForApplication(mPackage);
        }
        catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "package not found: " + mPackage);
        }
        return resources;
    }

    private static String getDefaultString(Context context, Resources resources, String mPackage, String defaultSettingName) {
        // Only a null Clover setting falls through to Secure settings. An empty Clover setting
        // skips them and goes straight to the resource default.
        String target = getCloverSetting(context, defaultSettingName);
        if (target == null) {
            target = Settings.Secure.getString(context.getContentResolver(), defaultSettingName);
        }
        if (target == null || target.isEmpty()) {
            target = null;
            // Builds a name such as "<pkg>:string/com_calvotro_config_default_clover_target",
            // always under the "default" target.
            String defaultName = String.format(Locale.US, C.NAME_FORMAT, mPackage, "string", "default", defaultSettingName);
            int rid = resources.getIdentifier(defaultName, null, null);
            if (rid != 0) {
                target = resources.getString(rid);
            }
            else {
                Log.e(TAG, defaultSettingName + ": failed to resolve default: " + defaultName);
            }
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String pref = prefs.getString(defaultSettingName, target);
            // == compares references. When no preference is stored, getString returns the passed
            // default object itself, so this branch means the resource default is kept.
            if (pref == target) {
                Log.d(TAG, defaultSettingName + ": using default: " + target);
            }
            else {
                target = pref;
                Log.d(TAG, defaultSettingName + ": using preference: " + target);
            }
        }
        else {
            Log.d(TAG, defaultSettingName + ": using secure setting: " + target);
        }
        return target;
    }

    /**
     * Calls the merchant settings provider's "GET_merchant" method with the setting name and
     * returns the bundle's "value" entry. It returns null when no bundle comes back or when the
     * call throws.
     */
    private static String getCloverSetting(Context context, String defaultSettingName) {
        try {
            ContentResolver contentResolver = context.getContentResolver();
            Bundle bundle = contentResolver.call(CloverSettings.Merchant.CONTENT_URI, "GET_merchant", defaultSettingName, null);
            if (bundle == null) {
                return null;
            }
            return bundle.getString("value");
        }
        catch (Exception e) {
            Log.e(TAG, "unable to fetch clover setting: " + defaultSettingName);
            return null;
        }
    }

}
