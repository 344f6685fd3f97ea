/*
 * Logger for the LOCAL destination; LoggerRegistry registers it for the android config entry and
 * hands out a DEBUG one before initialization.
 */
package br.com.obnelia.tools.log.model.business;

import java.util.Map;

public final class LocalLogger extends BaseLogger {

    private static final String CUSTOM_EVENT_TAG = "CUSTOM_EVENT";

    public LocalLogger(final UOLLogLevel level) {
        super(level);
    }

    /**
     * LOCAL places this logger in the registry's LOCAL list, reached by both LOCAL and ALL
     * lookups.
     */
    @Override
    public final LogDestination getDestination() {
        return LogDestination.LOCAL;
    }

    @Override
    public final void logVerbose(String tag, String message) {
    }

    @Override
    public final void logVerboseWithException(String tag, String message, Throwable exception) {
    }

    @Override
    public final void logDebug(String tag, String message) {
    }

    @Override
    public final void logDebugWithException(String tag, String message, Throwable exception) {
    }

    @Override
    public final void logInfo(String tag, String message) {
    }

    @Override
    public final void logInfoWithException(String tag, String message, Throwable exception) {
    }

    @Override
    public final void logWarn(String tag, String message) {
    }

    @Override
    public final void logWarnWithException(String tag, String message, Throwable exception) {
    }

    @Override
    public final void logError(String tag, String message) {
    }

    @Override
    public final void logErrorWithException(String tag, String message, Throwable exception) {
    }

    @Override
    final void logEvent(String eventName) {
    }

    @Override
    final void logEventWithAttributes(String eventName, Map<String, String> customAttributes) {
        // Builds "Name-> " plus the event name, then " key-> value" per attribute in the map's key
        // order; e.g. open with {screen=home} gives "Name-> open screen-> home", and a null map
        // leaves just the name part.
        final StringBuilder builder = new StringBuilder();
        builder.append("Name-> ");
        builder.append(eventName);
        if (customAttributes != null) {
            for (final String key : customAttributes.keySet()) {
                builder.append(" ");
                builder.append(key);
                builder.append("-> ");
                builder.append(customAttributes.get(key));
            }
        }
    }

    @Override
    final void setUserId(String userId) {
        // The null check keeps encodeBase64 from calling getBytes on null, which would throw.
        if (null != userId) {
            encodeBase64(userId);
        }
    }

}
