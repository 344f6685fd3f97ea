/*
 * Base for loggers with one method per level, plain and with an exception, plus event and user-id
 * hooks; UOLLog dispatches to the instances LoggerRegistry returns.
 */
package br.com.obnelia.tools.log.model.business;

import android.util.Base64;

import java.util.Map;

public abstract class BaseLogger {

    private static final String USER_ID_KEY = "USER_IDENTIFIER";

    /**
     * Minimum level this logger takes: UOLLog reads it directly and logs a call only when
     * level.compareTo(callLevel) <= 0, so a WARN logger gets warn and error but skips debug (WARN
     * against DEBUG gives 2).
     */
    UOLLogLevel level;

    BaseLogger(UOLLogLevel level) {
        this.level = level;
    }

    private UOLLogLevel getLevel() {
        return this.level;
    }

    abstract LogDestination getDestination();

    abstract void logVerbose(String tag, String message);

    abstract void logVerboseWithException(String tag, String message, Throwable exception);

    abstract void logDebug(String tag, String message);

    abstract void logDebugWithException(String tag, String message, Throwable exception);

    abstract void logInfo(String tag, String message);

    abstract void logInfoWithException(String tag, String message, Throwable exception);

    abstract void logWarn(String tag, String message);

    abstract void logWarnWithException(String tag, String message, Throwable exception);

    abstract void logError(String tag, String message);

    abstract void logErrorWithException(String tag, String message, Throwable exception);

    abstract void logEvent(String eventName);

    abstract void logEventWithAttributes(String eventName, Map<String, String> customAttributes);

    abstract void setUserId(String userId);

    /**
     * Encodes the id's bytes in the platform default charset; output with the DEFAULT flag ends
     * with a newline.
     */
    protected static String encodeBase64(String userId) {
        return Base64.encodeToString(userId.getBytes(), Base64.DEFAULT);
    }

}
