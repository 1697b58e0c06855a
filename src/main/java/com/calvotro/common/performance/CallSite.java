/*
 * Holds the file, method and line of one stack frame, which PLog puts in front of each message.
 * Null file or method names become "unknown".
 */
package com.calvotro.common.performance;

public class CallSite {

    private final String mFile;
    private final String mMethod;
    private final int mLine;

    CallSite(String file, String method, int line) {
        mFile = file != null ? file : "unknown";
        mMethod = method != null ? method : "unknown";
        mLine = line;
    }

    /**
     * A null frame gives the shared placeholder instead of a new object.
     */
    static CallSite from(StackTraceElement callSite) {
        if (callSite == null) {
            return notAvailable();
        }
        return new CallSite(callSite.getFileName(), callSite.getMethodName(), callSite.getLineNumber());
    }

    static CallSite notAvailable() {
        return NullCallSiteHolder.INSTANCE;
    }

    public String getFile() {
        return mFile;
    }

    public String getMethod() {
        return mMethod;
    }

    public int getLine() {
        return mLine;
    }

    /**
     * Lazy holder: the placeholder, with line -1, is built when notAvailable is first called.
     */
    private static class NullCallSiteHolder {

        static final CallSite INSTANCE = new CallSite(null, null, -1);
    }
}
