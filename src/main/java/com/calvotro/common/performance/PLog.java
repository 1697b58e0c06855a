package com.calvotro.common.performance;

import android.util.Log;

import java.util.Locale;

public final class PLog {

    /**
     * DEBUG log to a "PerfLog" tag with the arguments formatted into msg. Does nothing if DEBUG logging is not enabled.
     * Use liberally. The cost of these calls when logging is disabled is near zero.
     */
    public static void log(String format, Object... args) {
        // This is checked before findCallSite because building a stack trace costs far more than
        // the check. doLog checks again.
        if (!LOGGER.isLoggable("PerfLog", Log.DEBUG)) {
            return;//avoids getting a call site
        }
        LOGGER.d("PerfLog", findCallSite(), format, args);
    }

    /**
     * Chosen once when the class loads. LOGGER is never null, since NoOpLogger is used when
     * AndroidLogger cannot be built.
     */
    static final Logger LOGGER = findLogger();

    private static Logger findLogger() {
        Logger l = AndroidLogger.buildIfSupported();
        if (l != null) {
            return l;
        }
        return new NoOpLogger();
    }

    /**
     * stack[0] is this method, stack[1] is PLog.log and stack[2] is its caller. This depth holds
     * only when called directly from PLog.log.
     */
    private static CallSite findCallSite() {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        if (stack.length <= 2) {
            return CallSite.notAvailable();
        } else {
            //skip level 1 which is where the call to this method is. The call site is at level 2
            return CallSite.from(stack[2]);
        }
    }

    //================================
    // logging abstraction

    public abstract static class Logger {

        public void d(String tag, CallSite cs, String msg, Object... args) {
            doLog(Log.DEBUG, tag, cs, msg, args);
        }

        private void doLog(int logLevel, String tag, CallSite cs, String msg, Object... args) {
            if (!isLoggable(tag, logLevel)) {
                return;//don't format if it won't be printed
            }
            log(logLevel, tag, formatMessage(cs, msg, args));
        }

        protected String formatMessage(CallSite cs, String msg, Object... args) {
            // Produces, for example, "pkg doWork(Foo.java:42) t:12345 ", with the package part
            // left out when none is set.
            String prefix = format("%s%s(%s:%d) t:%d ", formattedPackageName(), cs.getMethod(), cs.getFile(),
                    cs.getLine(), timeStamp());
            // msg is appended to the already formatted prefix, and the result is formatted once
            // with args.
            return format(prefix.concat(msg), args);
        }

        /**
         * Formats the string using the US locale
         */
        protected String format(String fmt, Object... args) {
            // A fixed locale keeps digits and separators the same whatever the device locale.
            return String.format(Locale.US, fmt, args);
        }

        private String formattedPackageName() {
            String pkg = packageName();
            // The package is followed by a space, or is omitted entirely when it is null or empty.
            return pkg != null && !pkg.isEmpty() ? (pkg + " ") : "";
        }

        protected long timeStamp() {
            return System.currentTimeMillis();
        }

        /**
         * Defaults to false, so a subclass logs nothing unless it overrides this.
         */
        protected boolean isLoggable(String tag, int level) {
            return false;
        }

        protected abstract void log(int level, String tag, String msg);

        protected String packageName() {
            return "";
        }

    }

}
