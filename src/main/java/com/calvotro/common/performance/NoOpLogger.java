/*
 * Fallback logger for PLog: isLoggable is false, so doLog never formats or writes.
 */
package com.calvotro.common.performance;

public class NoOpLogger extends PLog.Logger {

    @Override
    protected boolean isLoggable(String tag, int level) {
        return false;
    }

    @Override
    protected void log(int level, String tag, String message) {
    }
}
