package com.calvotro.common.performance;

import android.util.Log;

import com.calvotro.common2.LogConfig;

public class AndroidLogger extends PLog.Logger {
    @Override
    protected boolean isLoggable(String tag, int level) {
        // Both must hold: the build-time DEBUG flag and the level set for this tag on the device.
        return LogConfig.DEBUG && Log.isLoggable(tag, level);
    }

    @Override
    protected void log(int level, String tag, String message) {
        Log.println(level, tag, message);
    }

    @Override
    protected String packageName() {
        return LogConfig.APP_PACKAGE_NAME;
    }

    /**
     * Check if android logging is supported. If it is, return an AndroidLogger. If it's not,
     * return null.
     */
    public static PLog.Logger buildIfSupported(){
        // Log.v throws a RuntimeException where android.util.Log has no real implementation, such
        // as plain JVM tests. That case returns null.
        try{
            Log.v("AndroidLogger", "supported");
            return new AndroidLogger();
        }catch(RuntimeException e){
            return  null;
        }
    }

}
