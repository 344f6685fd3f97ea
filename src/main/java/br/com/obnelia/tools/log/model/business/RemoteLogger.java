/*
 * Logger for the REMOTE destination that writes level messages to Crashlytics and custom events to
 * Answers. Each level method prefixes its own level name, and the exception variants also report
 * the throwable; events are sent only while FabricManager records Answers as enabled.
 * LoggerRegistry creates it only when the Crashlytics kit is enabled.
 */
package br.com.obnelia.tools.log.model.business;

import br.com.obnelia.tools.fabric.FabricManager;
import br.com.obnelia.tools.fabric.model.FabricKit;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.util.Map;

public final class RemoteLogger extends BaseLogger {

    /**
     * Level, tag and message: WARN, "Net" and "timeout" give "[WARN] Net timeout"; a null tag or
     * message prints as null.
     */
    private static final String LOG_FORMAT = "[%s] %s %s";

    public RemoteLogger(UOLLogLevel level) {
        super(level);
    }

    @Override
    public final LogDestination getDestination() {
        return LogDestination.REMOTE;
    }

    @Override
    public final void logVerbose(String tag, String message) {
        // The level in the text is this method's level; filtering against the logger's own level
        // is done by UOLLog before the call.
        Crashlytics.log(String.format(LOG_FORMAT, UOLLogLevel.VERBOSE.toString(), tag, message));
    }

    @Override
    public final void logVerboseWithException(String tag, String message, Throwable exception) {
        Crashlytics.log(String.format(LOG_FORMAT, UOLLogLevel.VERBOSE.toString(), tag, message));
        // Records the throwable as a non-fatal issue in addition to the message line.
        Crashlytics.logException(exception);
    }

    @Override
    public final void logDebug(String tag, String message) {
        Crashlytics.log(String.format(LOG_FORMAT, UOLLogLevel.DEBUG.toString(), tag, message));
    }

    @Override
    public final void logDebugWithException(String tag, String message, Throwable exception) {
        Crashlytics.log(String.format(LOG_FORMAT, UOLLogLevel.DEBUG.toString(), tag, message));
        Crashlytics.logException(exception);
    }

    @Override
    public final void logInfo(String tag, String message) {
        Crashlytics.log(String.format(LOG_FORMAT, UOLLogLevel.INFO.toString(), tag, message));
    }

    @Override
    public final void logInfoWithException(String tag, String message, Throwable exception) {
        Crashlytics.log(String.format(LOG_FORMAT, UOLLogLevel.INFO.toString(), tag, message));
        Crashlytics.logException(exception);
    }

    @Override
    public final void logWarn(String tag, String message) {
        Crashlytics.log(String.format(LOG_FORMAT, UOLLogLevel.WARN.toString(), tag, message));
    }

    @Override
    public final void logWarnWithException(String tag, String message, Throwable exception) {
        Crashlytics.log(String.format(LOG_FORMAT, UOLLogLevel.WARN.toString(), tag, message));
        Crashlytics.logException(exception);
    }

    @Override
    public final void logError(String tag, String message) {
        Crashlytics.log(String.format(LOG_FORMAT, UOLLogLevel.ERROR.toString(), tag, message));
    }

    @Override
    public final void logErrorWithException(String tag, String message, Throwable exception) {
        Crashlytics.log(String.format(LOG_FORMAT, UOLLogLevel.ERROR.toString(), tag, message));
        Crashlytics.logException(exception);
    }

    @Override
    public final void logEvent(String eventName) {
        // Checked on every call, so events stop as soon as the Answers state reads false, while
        // the level methods check no kit.
        if (FabricManager.getInstance().isComponentEnabled(FabricKit.ANSWERS)) {
            Answers.getInstance().logCustom(new CustomEvent(eventName));
        }
    }

    @Override
    public final void logEventWithAttributes(String eventName, Map<String, String> customAttributes) {
        if (FabricManager.getInstance().isComponentEnabled(FabricKit.ANSWERS)) {
            final CustomEvent event = new CustomEvent(eventName);
            // A null map sends the event with no attributes; each map entry becomes one custom
            // attribute.
            if (customAttributes != null) {
                for (final String key : customAttributes.keySet()) {
                    event.putCustomAttribute(key, customAttributes.get(key));
                }
            }
            Answers.getInstance().logCustom(event);
        }
    }

    @Override
    final void setUserId(String userId) {
        if (null != userId) {
            // Sends the Base64 form, not the raw id; null ids are skipped since encoding them
            // would throw.
            Crashlytics.setUserIdentifier(encodeBase64(userId));
        }
    }

}
