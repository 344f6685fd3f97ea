package br.com.obnelia.tools.log.model.business;

import android.util.Log;

/**
 * Log levels were mapped as {@link Log} levels
 */
public enum UOLLogLevel {
    VERBOSE(Log.VERBOSE),
    DEBUG(Log.DEBUG),
    INFO(Log.INFO),
    WARN(Log.WARN),
    ERROR(Log.ERROR);

    private int mLogLevel;

    UOLLogLevel(int logLevel) {
        this.mLogLevel = logLevel;
    }

    public final int getLogLevel() {
        return mLogLevel;
    }
}
