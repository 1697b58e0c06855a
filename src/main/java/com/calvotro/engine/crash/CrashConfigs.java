/*
 * Decides whether a crash may show an error by matching its stack trace against rules read from a
 * bundled JSON asset. The shared instance loads the asset once, on construction, and turns each
 * entry of the "configs" array into a rule made of a stack-trace regex, a set of permitted actions
 * and an optional product list. isShowError walks every rule, and any rule that matches the trace
 * and applies to the running product blocks the action unless it lists it. Read or parse failures
 * are logged and keep the rules loaded before the failure, so with no rules every action is
 * allowed.
 */
package com.calvotro.engine.crash;

import android.content.Context;
import android.os.Build;

import com.calvotro.common.analytics.ALog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrashConfigs {
    private final static String KEY_CONFIGS = "configs";

    private final List<CrashConfig> configs;
    private final Context context;

    /**
     * Created lazily by instance(); once it exists, later calls ignore their context argument.
     */
    private static CrashConfigs INSTANCE;

    CrashConfigs(Context context) {
        this.configs = new ArrayList<CrashConfig>();
        // The application context is held because the instance lives as long as the process.
        this.context = context.getApplicationContext();
        load();
    }

    public static synchronized CrashConfigs instance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new CrashConfigs(context);
        }
        return INSTANCE;
    }

    public boolean isShowError(String stackTrace) {
        return hasAction(stackTrace, CrashAction.SHOW_ERROR);
    }

    /**
     * Returns false as soon as one applicable rule leaves out the action, and true otherwise,
     * including when no rules were loaded or none match. Example: a rule whose pattern finds
     * "OutOfMemory" in the trace, with no products and actions {ADD_TO_DROPBOX}, makes isShowError
     * false for such a trace.
     */
    private boolean hasAction(String stackTrace, CrashAction action) {
        for (CrashConfig config: configs) {
            if (config.pattern.matches(stackTrace)) {
                // A rule with no products array applies on every device; otherwise Build.PRODUCT
                // must be one of the listed strings.
                if (config.products == null || config.products.contains(Build.PRODUCT)) {
                    if (!config.actions.contains(action)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private void load() {
        String json = null;
        try {
            json = loadConfigJson();
            final JSONObject jsonObj = new JSONObject(json);
            // A missing configs key yields no rules, which hasAction treats as allowing every
            // action.
            if (jsonObj.has(KEY_CONFIGS)) {
                final JSONArray jsonArray = jsonObj.getJSONArray(KEY_CONFIGS);
                for (int i = 0; i < jsonArray.length(); i++) {
                    configs.add(new CrashConfig(jsonArray.getJSONObject(i)));
                }
            }
        } catch (IOException e) {
            ALog.e(this, e, "Failed to load config JSON from asset", e);
        } catch (JSONException e) {
            ALog.e(this, e, "Failed to parse config JSON from asset: %s", json);
        }
    }

    private String loadConfigJson() throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buf = new byte[1024];
        InputStream inStream = null;
        try {
            inStream = context.getAssets().open("crash_configs_engine.json");
            int bytesRead;
            // Copies the asset in 1024-byte chunks until read reports end of stream.
            while((bytesRead = inStream.read(buf)) > 0) {
                out.write(buf, 0, bytesRead);
            }
            return new String(out.toByteArray(), "US-ASCII");
        } finally {
            if (inStream != null) {
                try {inStream.close();} catch (IOException e) {}
            }
        }
    }

    /**
     * One rule: the pattern decides whether it applies to a trace, products narrows it to listed
     * devices (null means all), and actions lists what it permits.
     */
    private static class CrashConfig {
        private final CrashPattern pattern;
        private final Set<CrashAction> actions;
        private final Set<String> products;

        private final static String KEY_PATTERN = "pattern";
        private final static String KEY_ACTIONS = "actions";
        private final static String KEY_PRODUCTS = "products";

        CrashConfig(JSONObject config) throws JSONException {
            // optJSONObject gives null for a missing pattern or actions object; CrashPattern then
            // matches every trace and CrashAction.valueOf gives both actions.
            this.pattern = new CrashPattern(config.optJSONObject(KEY_PATTERN));
            this.actions = CrashAction.valueOf(config.optJSONObject(KEY_ACTIONS));
            final JSONArray products = config.optJSONArray(KEY_PRODUCTS);
            if (products != null) {
                this.products = new HashSet<String>();
                for (int i = 0; i < products.length(); i++) {
                    this.products.add(products.getString(i));
                }
            } else {
                this.products = null;
            }
        }
    }

    private enum CrashAction {
        SHOW_ERROR,
        ADD_TO_DROPBOX;

        private static final Set<CrashAction> DEFAULT_ACTIONS =
                Collections.unmodifiableSet(new HashSet<CrashAction>() {{
                    add(SHOW_ERROR); add(ADD_TO_DROPBOX);
                }});

        private final static String KEY_SHOW_ERROR = "showError";
        private final static String KEY_ADD_TO_DROPBOX = "addToDropbox";

        /**
         * Starts from both actions and removes each one whose flag is false; a missing flag
         * defaults to true. Example: {"showError": false} yields {ADD_TO_DROPBOX}, and null input
         * returns the shared unmodifiable default set.
         */
        static Set<CrashAction> valueOf(final JSONObject object) {
            if (object == null) {
                return DEFAULT_ACTIONS;
            } else {
                final Set<CrashAction> actions = new HashSet<CrashAction>(DEFAULT_ACTIONS);
                if (!object.optBoolean(KEY_SHOW_ERROR, true)) {
                    actions.remove(SHOW_ERROR);
                }
                if (!object.optBoolean(KEY_ADD_TO_DROPBOX, true)) {
                    actions.remove(ADD_TO_DROPBOX);
                }
                return actions;
            }
        }
    }

    private static class CrashPattern {
        private final Pattern stackTracePattern;
        private final static String KEY_STACK_TRACE_PATTERN = "stackTracePattern";

        CrashPattern(JSONObject config) throws JSONException {
            if (config == null) {
                config = new JSONObject();
            }
            // Without a stackTracePattern key the pattern stays null, and the rule then matches
            // every trace, even a null one.
            if (config.has(KEY_STACK_TRACE_PATTERN)) {
                this.stackTracePattern = Pattern.compile(config.getString(KEY_STACK_TRACE_PATTERN));
            } else {
                this.stackTracePattern = null;
            }
        }

        boolean matches(String stackTrace) {
            return matches(stackTracePattern, stackTrace);
        }

        /**
         * Uses find, so the regex may match anywhere in the trace rather than the whole text. A
         * null pattern matches anything, and a null trace never matches a non-null pattern.
         */
        private static boolean matches(Pattern pattern, String needle) {
            if (pattern == null) {
                return true;
            }
            if (needle == null) {
                return false;
            }
            Matcher matcher = pattern.matcher(needle);
            if (!matcher.find()) {
                return false;
            }
            return true;
        }

        private static boolean matches(Pattern pattern, int needle) {
            return matches(pattern, Integer.toString(needle));
        }
    }
}
