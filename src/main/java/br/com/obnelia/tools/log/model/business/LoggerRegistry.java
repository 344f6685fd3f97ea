/*
 * Singleton that turns the log config into loggers grouped by destination and serves them to
 * UOLLog. initLoggers clears the map, registers one logger per enabled entry by name and then
 * marks the registry initialized; getLoggers reads the map only after that. The crashlytics entry
 * depends on FabricManager having already recorded Crashlytics as enabled, so Fabric setup must
 * run before the loggers are built.
 */
package br.com.obnelia.tools.log.model.business;

import br.com.obnelia.tools.fabric.FabricManager;
import br.com.obnelia.tools.fabric.model.FabricKit;
import br.com.obnelia.tools.log.model.bean.LogConfigBean;
import br.com.obnelia.tools.log.model.bean.LoggerConfigBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoggerRegistry {

    public static final String TAG = LoggerRegistry.class.getSimpleName();

    private static final String CRASHLYTICS_LOGGER_NAME = "crashlytics";
    private static final String ANDROID_LOGGER_NAME = "android";

    private static LoggerRegistry instance;

    public LogConfigBean config;

    /**
     * Lists are created on first registration per destination, so a destination with no logger has
     * no key and lookups see null.
     */
    public final Map<LogDestination, List<BaseLogger>> loggersByDestination = new HashMap<>();

    /**
     * Until set, getLoggers ignores the map and returns a fresh DEBUG LocalLogger instead.
     */
    public boolean initialized = false;

    public static synchronized LoggerRegistry getInstance() {
        if (instance == null) {
            instance = new LoggerRegistry();
        }
        return instance;
    }

    private void initLoggers() {
        loggersByDestination.clear();
        // A disabled or missing config still leads to initialized being set, leaving the map
        // empty, so lookups return empty lists until registerLogger is called.
        if (config != null && config.isEnabled() && config.getLoggersList() != null) {
            for (LoggerConfigBean loggerConfigBean : config.getLoggersList()) {
                if (loggerConfigBean.isEnabled()) {
                    // Matching is exact and case-sensitive, unlike FabricManager's
                    // equalsIgnoreCase; an unknown name only logs a warning.
                    switch (loggerConfigBean.getName()) {
                        case CRASHLYTICS_LOGGER_NAME:
                            // Skipped silently when Crashlytics was not started, since
                            // RemoteLogger calls Crashlytics directly.
                            if (FabricManager.getInstance().isComponentEnabled(FabricKit.CRASHLYTICS)) {
                                registerLogger(new RemoteLogger(loggerConfigBean.getLogLevel()));
                            }
                            break;
                        case ANDROID_LOGGER_NAME:
                            registerLogger(new LocalLogger(loggerConfigBean.getLogLevel()));
                            break;
                        default:
                            UOLLog.warn(TAG, "Logger não implementado: " + loggerConfigBean.getName());
                            break;
                    }
                }
            }
        }
        initialized = true;
    }

    private void setConfig(LogConfigBean config) {
        this.config = config;
    }

    final List<BaseLogger> getLoggers(LogDestination destination) {
        // Callers always get a new list, so iterating it is unaffected by later registrations.
        final List<BaseLogger> loggers = new ArrayList<>();
        if (initialized) {
            if (destination == LogDestination.ALL) {
                // For ALL the order follows HashMap iteration over destinations, not registration
                // order.
                for (final List<BaseLogger> registeredLoggers : loggersByDestination.values()) {
                    loggers.addAll(registeredLoggers);
                }
            } else {
                if (loggersByDestination.get(destination) != null) {
                    loggers.addAll(loggersByDestination.get(destination));
                }
            }
        } else {
            //a LocalLogger at DEBUG level while the loggers were not initialized
            loggers.add(new LocalLogger(UOLLogLevel.DEBUG));
        }
        return loggers;
    }

    private void reloadLoggers() {
        // Same walk as initLoggers but without clearing the map or touching initialized, so each
        // call appends: two calls with one android entry leave two LocalLoggers in the LOCAL list.
        if (config != null && config.isEnabled() && config.getLoggersList() != null) {
            for (LoggerConfigBean loggerConfigBean : config.getLoggersList()) {
                if (loggerConfigBean.isEnabled()) {
                    switch (loggerConfigBean.getName()) {
                        case CRASHLYTICS_LOGGER_NAME:
                            if (FabricManager.getInstance().isComponentEnabled(FabricKit.CRASHLYTICS)) {
                                registerLogger(new RemoteLogger(loggerConfigBean.getLogLevel()));
                            }
                            break;
                        case ANDROID_LOGGER_NAME:
                            registerLogger(new LocalLogger(loggerConfigBean.getLogLevel()));
                            break;
                        default:
                            UOLLog.warn(TAG, "Logger não implementado: " + loggerConfigBean.getName());
                            break;
                    }
                }
            }
        }
    }

    public final void registerLogger(BaseLogger logger) {
        // Keys by the logger's own getDestination; the same instance can be added more than once.
        List<BaseLogger> loggers = loggersByDestination.get(logger.getDestination());
        if (loggers == null) {
            loggers = new ArrayList<>();
            loggersByDestination.put(logger.getDestination(), loggers);
        }
        loggers.add(logger);
    }

}
