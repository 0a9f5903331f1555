package io.macaw.eclipse.core.utils;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Log levels of the plug-in. SLF4J logs through java.util.logging at run time, whose levels can be
 * changed while Eclipse runs.
 */
public class LoggingUtils {

    /**
     * Held here, as java.util.logging keeps its loggers only weakly and a collected logger loses
     * its level.
     */
    private static final Logger PLUGIN_LOGGER = Logger.getLogger("io.macaw.eclipse");

    private static final String[][] LOG_LEVELS = {
            { "Info", "INFO" },
            { "Warning", "WARN" },
            { "Error", "ERROR" },
            { "Debug", "DEBUG" },
            { "Trace", "TRACE" } };

    /**
     * The label and value pairs of the log levels, as a combo field editor takes them. The first,
     * the level logging starts with, is shown while no level is stored.
     */
    public static String[][] getKeyValuePairs() {
        return LOG_LEVELS;
    }

    /**
     * Sets the level of every logger of the plug-in. An unknown or empty level leaves the level as
     * it is.
     */
    public static void setLogLevel(String logLevel) {
        Level level = toLevel(logLevel);
        if (level == null) {
            return;
        }
        PLUGIN_LOGGER.setLevel(level);
        // The console handler filters by its own level too, INFO by default.
        for (Handler handler : Logger.getLogger("").getHandlers()) {
            if (handler.getLevel().intValue() > level.intValue()) {
                handler.setLevel(level);
            }
        }
    }

    private static Level toLevel(String logLevel) {
        if (logLevel == null) {
            return null;
        }
        switch (logLevel) {
            case "ERROR":
                return Level.SEVERE;
            case "WARN":
                return Level.WARNING;
            case "INFO":
                return Level.INFO;
            case "DEBUG":
                return Level.FINE;
            case "TRACE":
                return Level.FINEST;
            default:
                return null;
        }
    }
}
