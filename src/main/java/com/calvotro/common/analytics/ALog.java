package com.calvotro.common.analytics;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;

import com.calvotro.common2.LogConfig;

import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.net.ssl.SSLException;

/**
 * Utility class for logging and reporting analytics.
 */
public class ALog {
    /**
     * Holds the application context, not an Activity, so logging never keeps a screen alive. It is
     * null until init() is called.
     */
    private static Context ctx;

    /**
     * Network failures treated as routine. They also seed expectedExceptions.
     */
    private static final Set<Class<? extends Throwable>> EXPECTED_IO_EXCEPTIONS = new HashSet<Class<? extends Throwable>>() {
        {
            add(SSLException.class);
            add(UnknownHostException.class);
            add(InterruptedIOException.class);
            add(SocketException.class);
        }
    };
    /**
     * A public mutable set, extended through registerExpectedException(). A plain HashSet has no
     * synchronization of its own.
     */
    public static final Set<Class<? extends Throwable>> expectedExceptions = new HashSet<Class<? extends Throwable>>() {
        {
            addAll(EXPECTED_IO_EXCEPTIONS);
        }
    };

    /**
     * This affects isExpectedException() only. isExpectedIoException() still checks the fixed
     * network set.
     */
    public static void registerExpectedException(final Class<? extends Throwable> exceptionClass) {
        expectedExceptions.add(exceptionClass);
    }

    /**
     * Only the exception and its direct cause are tested, not deeper causes. ex must be non-null.
     */
    public static boolean isExpectedIoException(Throwable ex) {
        for (Class<? extends Throwable> clazz : EXPECTED_IO_EXCEPTIONS) {
            if (clazz.isInstance(ex) || clazz.isInstance(ex.getCause())) {
                return true;
            }
        }

        return false;
    }

    public static boolean isExpectedException(Throwable t)
    {
        for (Class<? extends Throwable> clazz : expectedExceptions) {
            if (clazz.isInstance(t) || clazz.isInstance(t.getCause())) {
                return true;
            }
        }

        return false;
    }

    public static void init(Context ctx) {
        ALog.ctx = (ctx == null) ? null : ctx.getApplicationContext();
    }

    /**
     * @param level   {@link Log} level
     * @param obj     Object related to message
     * @param t       Throwable
     * @param message Optional message containing Java-format tags
     * @param args    Objects that will be transformed into strings
     */
    private static void log(final int level, final Object obj, final Throwable t, final String message, final Object... args) {
        // priority may be lowered below, and the catch block reports the adjusted value.
        int priority = level;
        // exception boundary
        try {
            // The caller's varargs array is changed in place, so asStringList() later sees "null"
            // and expanded Intent strings too.
            transformArgs(args);
            // A null message becomes an empty line. A format tag with no matching argument throws,
            // and the catch below handles it.
            final String msg = message == null ? "" : String.format(Locale.US, message, args);
            final String trace;
            // WARN and ERROR with an expected exception drop to INFO. They are then logged locally
            // but never sent to analytics.
            if (priority > Log.INFO && t != null && isExpectedException(t)) {
                priority = Log.INFO;
            }

            // get the middle pieces of the log line
            final StackTraceElement e = getTrace();
            final String method = getMethod(e);
            final String file = getFile(e);
            final int line = getLine(e);
            // For example "onCreate(MainActivity.java:42)". With no frame it reads
            // "unknown(unknown:-1)".
            final String locale = method + "(" + file + ":" + line + ")";
            final Class<?> cls = getClass(obj);

            // get the stack trace
            if (t != null) {
                trace = Log.getStackTraceString(t);
            } else {
                trace = null;
            }

            // store analytics
            if (priority > Log.INFO) {
                // The missing-context warning is printed once. warnedNoContext is never reset.
                if (ctx == null) {
                    if (!warnedNoContext) {
                        Log.w(ALog.class.getSimpleName(), "Attempted analytics log with no context from class: " + (cls == null ? "(unknown)" : cls.getName()));
                        warnedNoContext = true;
                    }
                } else {
                    Analytics.error(
                            ctx,
                            cls,
                            locale,
                            message != null ? message : "null",
                            asStringList(args),
                            t
                    );
                }
            }

            // local log
            String combined = msg;
            if (trace != null) {
                combined = msg + '\n' + trace;
            }
            Log.println(priority, cls != null ? getSimpleName(cls) : "(unknown)", locale + ": " + combined);
        } catch (Exception ex) {
            Log.e(
                    ALog.class.getSimpleName(),
                    String.format(Locale.US, "log failed, level: %d, object: %s, throwable: %s, message: %s, args: %s",
                            priority, obj, t, message,
                            args != null ? Arrays.toString(args) : null),
                    ex
            );
        }
    }

    // replace nulls with "null" and intents with their string form
    private static void transformArgs(Object... objects) {
        if (objects == null) {
            return;
        }
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] == null) {
                objects[i] = "null";
            } else if (objects[i] instanceof Intent) {
                objects[i] = intentToString((Intent) objects[i]);
            }
        }
    }

    private static List<String> asStringList(Object... objects) {
        if (objects == null) {
            return null;
        }
        List<String> str = new ArrayList<String>();
        for (Object obj : objects) {
            str.add(obj != null ? obj.toString() : "null");
        }
        return str;
    }

    /**
     * Log a verbose level message.
     *
     * @param obj     Object related to log line
     * @param t       Throwable associated with the message
     * @param message Message to be logged
     * @param args    Objects that will be inserted into the message using Java-format tags
     */
    public static void v(final Object obj, final Throwable t, final String message, final Object... args) {
        // Verbose and debug lines are dropped unless LogConfig.DEBUG is set. Info and above always
        // go through log().
        if (!LogConfig.DEBUG) return;
        log(Log.VERBOSE, obj, t, message, args);
    }

    /**
     * Log a verbose level message.
     *
     * @param obj     Object related to log line
     * @param message Message to be logged
     * @param args    Objects that will be inserted into the message using Java-format tags
     */
    public static void v(final Object obj, final String message, final Object... args) {
        if (!LogConfig.DEBUG) return;
        log(Log.VERBOSE, obj, null, message, args);
    }

    /**
     * Log a debug level message.
     *
     * @param obj     Object related to log line
     * @param t       Throwable associated with the message
     * @param message Message to be logged
     * @param args    Objects that will be inserted into the message using Java-format tags
     */
    public static void d(final Object obj, final Throwable t, final String message, final Object... args) {
        if (!LogConfig.DEBUG) return;
        log(Log.DEBUG, obj, t, message, args);
    }

    /**
     * Log a debug level message.
     *
     * @param obj     Object related to log line
     * @param message Message to be logged
     * @param args    Objects that will be inserted into the message using Java-format tags
     */
    public static void d(final Object obj, final String message, final Object... args) {
        if (!LogConfig.DEBUG) return;
        log(Log.DEBUG, obj, null, message, args);
    }

    /**
     * Log an info level message.
     *
     * @param obj     Object related to log line
     * @param t       Throwable associated with the message
     * @param message Message to be logged
     * @param args    Objects that will be inserted into the message using Java-format tags
     */
    public static void i(final Object obj, final Throwable t, final String message, final Object... args) {
        log(Log.INFO, obj, t, message, args);
    }

    /**
     * Log an info level message.
     *
     * @param obj     Object related to log line
     * @param message Message to be logged
     * @param args    Objects that will be inserted into the message using Java-format tags
     */
    public static void i(final Object obj, final String message, final Object... args) {
        log(Log.INFO, obj, null, message, args);
    }

    /**
     * Log a warn level message.
     *
     * @param obj     Object related to log line
     * @param t       Throwable associated with the message
     * @param message Message to be logged
     * @param args    Objects that will be inserted into the message using Java-format tags
     */
    public static void w(final Object obj, final Throwable t, final String message, final Object... args) {
        log(Log.WARN, obj, t, message, args);
    }

    /**
     * Log a warn level message.
     *
     * @param obj     Object related to log line
     * @param message Message to be logged
     * @param args    Objects that will be inserted into the message using Java-format tags
     */
    public static void w(final Object obj, final String message, final Object... args) {
        log(Log.WARN, obj, null, message, args);
    }

    /**
     * Log an error level message.
     *
     * @param obj     Object related to log line
     * @param t       Throwable associated with the message
     * @param message Message to be logged
     * @param args    Objects that will be inserted into the message using Java-format tags
     */
    public static void e(final Object obj, final Throwable t, final String message, final Object... args) {
        log(Log.ERROR, obj, t, message, args);
    }

    /**
     * Log an error level message.
     *
     * @param obj     Object related to log line
     * @param message Message to be logged
     * @param args    Objects that will be inserted into the message using Java-format tags
     */
    public static void e(final Object obj, final String message, final Object... args) {
        log(Log.ERROR, obj, null, message, args);
    }

    // Caches simple class names
    static final LruCache<Class<?>, String> classToString = new LruCache<Class<?>, String>(1000);

    static String getSimpleName(final Class<?> clazz) {
        synchronized (classToString) {
            String simpleName = classToString.get(clazz);
            if (simpleName == null) {
                simpleName = clazz.getSimpleName();
                // Empty simple names are not cached and are recomputed on every call.
                if (!TextUtils.isEmpty(simpleName)) {
                    classToString.put(clazz, simpleName);
                }
            }
            return simpleName;
        }
    }

    // Maps an object to its class, resolving anonymous classes (which do
    // not have a simple name) to their enclosing class
    static final Map<Object, Class<?>> objectToClass = new WeakHashMap<Object, Class<?>>();

    static Class<?> getClass(final Object obj) {
        // A Class passed as obj is used as is, so static code can pass Foo.class.
        if (obj instanceof Class) {
            return (Class<?>) obj;
        }
        synchronized (objectToClass) {
            Class<?> clazz = objectToClass.get(obj);
            if (clazz != null) {
                return clazz;
            }
            clazz = obj.getClass();
            // Walks out of nested anonymous classes. An anonymous Runnable inside Foo maps to Foo.
            while (clazz != null && clazz.isAnonymousClass()) {
                clazz = clazz.getEnclosingClass();
            }
            if (clazz != null) {
                objectToClass.put(obj, clazz);
            }
            return clazz;
        }
    }

    private static String getMethod(final StackTraceElement e) {
        if (e == null) {
            return "unknown";
        }
        return e.getMethodName();
    }

    private static String getFile(final StackTraceElement e) {
        if (e == null) {
            return "unknown";
        }
        return e.getFileName();
    }

    private static int getLine(final StackTraceElement e) {
        if (e == null) {
            return -1;
        }
        return e.getLineNumber();
    }

    static StackTraceElement getTrace() {
        // Frame 0 is getTrace() itself. Every frame whose class name equals ALog is skipped, and
        // null means no caller was found.
        StackTraceElement[] trace = new Exception().fillInStackTrace().getStackTrace();
        for (int i = 1; i < trace.length; i++) {
            if (!ALog.class.getName().equals(trace[i].getClassName())) {
                return trace[i];
            }
        }
        return null;
    }

    public static String intentToString(Intent intent) {
        if (intent == null) {
            return null;
        }
        // The Intent's own string plus its expanded extras.
        return intent.toString() + " " + bundleToString(intent.getExtras());
    }

    public static String bundleToString(Bundle bundle) {
        StringBuilder buffer = new StringBuilder();
        buffer.append("Bundle[");
        if (bundle == null) {
            buffer.append("null");
        } else {
            try {
                boolean first = true;
                for (String key : bundle.keySet()) {
                    if (!first) {
                        buffer.append(", ");
                    }
                    buffer.append(key).append('=');

                    Object value = bundle.get(key);
                    // Arrays are expanded because their default toString() shows only the type and
                    // hash. Nested Bundles recurse.
                    if (value instanceof int[]) {
                        buffer.append(Arrays.toString((int[]) value));
                    } else if (value instanceof byte[]) {
                        buffer.append(Arrays.toString((byte[]) value));
                    } else if (value instanceof boolean[]) {
                        buffer.append(Arrays.toString((boolean[]) value));
                    } else if (value instanceof short[]) {
                        buffer.append(Arrays.toString((short[]) value));
                    } else if (value instanceof long[]) {
                        buffer.append(Arrays.toString((long[]) value));
                    } else if (value instanceof float[]) {
                        buffer.append(Arrays.toString((float[]) value));
                    } else if (value instanceof double[]) {
                        buffer.append(Arrays.toString((double[]) value));
                    } else if (value instanceof String[]) {
                        buffer.append(Arrays.toString((String[]) value));
                    } else if (value instanceof CharSequence[]) {
                        buffer.append(Arrays.toString((CharSequence[]) value));
                    } else if (value instanceof Parcelable[]) {
                        buffer.append(Arrays.toString((Parcelable[]) value));
                    } else if (value instanceof Bundle) {
                        buffer.append(bundleToString((Bundle) value));
                    } else {
                        buffer.append(value);
                    }

                    first = false;
                }
            }
            catch (Exception e) {
                /*
                 * The extras could not be read; return a string indicating that the
                 * Bundle couldn't be expanded.
                 */
                return "Bundle[could not unparcel extras]";
            }
        }
        buffer.append("]");
        return buffer.toString();
    }

    static boolean warnedNoContext = false;
}
