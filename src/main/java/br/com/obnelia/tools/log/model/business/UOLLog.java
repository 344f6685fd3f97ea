package br.com.obnelia.tools.log.model.business;

import java.util.Map;

/**
 * Dispatches log messages and events to the {@link BaseLogger} implementations registered for each destination.
 * <p>
 * <i>NOTE:</i> This tool is tied to {@link LoggerRegistry} and {@link br.com.obnelia.tools.log.model.bean.LoggerConfigBean} which knows what
 * loggers are supported by the application in the moment that this call is beg triggered
 * </p>
 *
 */
public final class UOLLog {

    //Prevents the instantiation of this class
    private UOLLog() {
    }

    /**
     * If log's level of this tool is lower or equal to {@link UOLLogLevel#VERBOSE}, it will call {@link UOLLog#dispatchVerbose(LogDestination,
     * String, String, Throwable)} to all destinations
     *
     * @param tag     the tag on Verbose logger
     * @param message the message on Verbose logger
     */
    public static void verbose(String tag, String message) {
        dispatchVerbose(LogDestination.ALL, tag, message, null);
    }

    private static void verboseTo(final LogDestination destination, final String tag, final String message) {
        dispatchVerbose(destination, tag, message, null);
    }

    private static void verboseWithException(String tag, String message, Throwable exception) {
        dispatchVerbose(LogDestination.ALL, tag, message, exception);
    }

    /**
     * This is the only place the exception decides between the plain variant and the WithException
     * variant.
     */
    private static void dispatchVerbose(LogDestination destination, String tag, String message, Throwable exception) {
        for (BaseLogger logger : LoggerRegistry.getInstance().getLoggers(destination)) {
            // A logger receives the message only when its own level is VERBOSE or lower in
            // declaration order.
            if (logger.level.compareTo(UOLLogLevel.VERBOSE) <= 0) {
                if (exception != null) {
                    logger.logVerboseWithException(tag, message, exception);
                } else {
                    logger.logVerbose(tag, message);
                }
            }
        }
    }

    /**
     * If log's level of this tool is lower or equal to {@link UOLLogLevel#DEBUG}, it will call {@link UOLLog#dispatchDebug(LogDestination,
     * String, String, Throwable)} to all destinations
     *
     * @param tag     the tag on Debug logger
     * @param message the message on Debug logger
     */
    public static void debug(String tag, String message) {
        dispatchDebug(LogDestination.ALL, tag, message, null);
    }

    private static void debugTo(final LogDestination destination, final String tag, final String message) {
        dispatchDebug(destination, tag, message, null);
    }

    private static void debugWithException(String tag, String message, Throwable exception) {
        dispatchDebug(LogDestination.ALL, tag, message, exception);
    }

    private static void dispatchDebug(LogDestination destination, String tag, String message, Throwable exception) {
        for (BaseLogger logger : LoggerRegistry.getInstance().getLoggers(destination)) {
            if (logger.level.compareTo(UOLLogLevel.DEBUG) <= 0) {
                if (exception != null) {
                    logger.logDebugWithException(tag, message, exception);
                } else {
                    logger.logDebug(tag, message);
                }
            }
        }
    }

    /**
     * If log's level of this tool is lower or equal to {@link UOLLogLevel#INFO}, it will call {@link UOLLog#dispatchInfo(LogDestination,
     * String, String, Throwable)} to all destinations
     *
     * @param tag     the tag on Info logger
     * @param message the message on Info logger
     */
    public static void info(String tag, String message) {
        dispatchInfo(LogDestination.ALL, tag, message, null);
    }

    private static void infoTo(final LogDestination destination, final String tag, final String message) {
        dispatchInfo(destination, tag, message, null);
    }

    private static void infoWithException(String tag, String message, Throwable exception) {
        dispatchInfo(LogDestination.ALL, tag, message, exception);
    }

    private static void dispatchInfo(LogDestination destination, String tag, String message, Throwable exception) {
        for (BaseLogger logger : LoggerRegistry.getInstance().getLoggers(destination)) {
            if (logger.level.compareTo(UOLLogLevel.INFO) <= 0) {
                if (exception != null) {
                    logger.logInfoWithException(tag, message, exception);
                } else {
                    logger.logInfo(tag, message);
                }
            }
        }
    }

    /**
     * If log's level of this tool is lower or equal to {@link UOLLogLevel#WARN}, it will call {@link UOLLog#dispatchWarn(LogDestination,
     * String, String, Throwable)} to all destinations
     *
     * @param tag     the tag on Warn logger
     * @param message the message on Warn logger
     */
    public static void warn(String tag, String message) {
        dispatchWarn(LogDestination.ALL, tag, message, null);
    }

    private static void warnTo(final LogDestination destination, final String tag, final String message) {
        dispatchWarn(destination, tag, message, null);
    }

    private static void warnWithException(String tag, String message, Throwable exception) {
        dispatchWarn(LogDestination.ALL, tag, message, exception);
    }

    public static void dispatchWarn(LogDestination destination, String tag, String message, Throwable exception) {
        for (BaseLogger logger : LoggerRegistry.getInstance().getLoggers(destination)) {
            if (logger.level.compareTo(UOLLogLevel.WARN) <= 0) {
                if (exception != null) {
                    logger.logWarnWithException(tag, message, exception);
                } else {
                    logger.logWarn(tag, message);
                }
            }
        }
    }

    /**
     * If log's level of this tool is lower or equal to {@link UOLLogLevel#ERROR}, it will call {@link UOLLog#dispatchError(LogDestination,
     * String, String, Throwable)} to all destinations
     *
     * @param tag     the tag on Error logger
     * @param message the message on Error logger
     */
    public static void error(String tag, String message) {
        dispatchError(LogDestination.ALL, tag, message, null);
    }

    private static void errorTo(final LogDestination destination, final String tag, final String message) {
        dispatchError(destination, tag, message, null);
    }

    public static void errorWithException(String tag, String message, Throwable exception) {
        dispatchError(LogDestination.ALL, tag, message, exception);
    }

    private static void dispatchError(LogDestination destination, String tag, String message, Throwable exception) {
        for (BaseLogger logger : LoggerRegistry.getInstance().getLoggers(destination)) {
            if (logger.level.compareTo(UOLLogLevel.ERROR) <= 0) {
                if (exception != null) {
                    logger.logErrorWithException(tag, message, exception);
                } else {
                    logger.logError(tag, message);
                }
            }
        }
    }

    /**
     * Dispatches a custom event to all destinations
     *
     * @param eventName the name of the event
     */
    private static void logEvent(String eventName) {
        final LogDestination destination = LogDestination.ALL;
        for (BaseLogger logger : LoggerRegistry.getInstance().getLoggers(destination)) {
            logger.logEvent(eventName);
        }
    }

    /**
     * Dispatches a custom event with custom attributes to all destinations
     *
     * @param eventName        the name of the event
     * @param customAttributes the custom attributes that will be sent
     */
    public static void logEventWithAttributes(String eventName, Map<String, String> customAttributes) {
        final LogDestination destination = LogDestination.ALL;
        for (BaseLogger logger : LoggerRegistry.getInstance().getLoggers(destination)) {
            logger.logEventWithAttributes(eventName, customAttributes);
        }
    }

    private static void logEventTo(final LogDestination destination, final String eventName) {
        for (BaseLogger logger : LoggerRegistry.getInstance().getLoggers(destination)) {
            logger.logEvent(eventName);
        }
    }

    private static void logEventWithAttributesTo(final LogDestination destination, final String eventName, Map<String, String> customAttributes) {
        for (BaseLogger logger : LoggerRegistry.getInstance().getLoggers(destination)) {
            logger.logEventWithAttributes(eventName, customAttributes);
        }
    }

    public static void setUserId(String userId) {
        final LogDestination destination = LogDestination.ALL;
        for (BaseLogger logger : LoggerRegistry.getInstance().getLoggers(destination)) {
            logger.setUserId(userId);
        }
    }

    private static void setUserIdTo(final LogDestination destination, final String userId) {
        for (BaseLogger logger : LoggerRegistry.getInstance().getLoggers(destination)) {
            logger.setUserId(userId);
        }
    }
}
