/*
 * Static facade that forwards each logging call to one JProsoftLogger set through init. The field
 * is shared by all callers, so init must run before any other method except disableApacheLogging;
 * otherwise the call dereferences null and throws NullPointerException.
 */
package be.jalrovan.audiointerface.util;

import be.jalrovan.jprosoftloggerinterface.JProsoftLogger;

public class Logger {

    /**
     * Replaced on every init call; each later call goes to the most recently set instance.
     */
    private static JProsoftLogger jProsoftLogger;

    private Logger() {
    }

    public static boolean isInDebugging() {
        return jProsoftLogger.isInDebugging();
    }

    /**
     * Sets the commons-logging system property to its no-op implementation; it does not touch the
     * delegate and needs no init.
     */
    public static void disableApacheLogging() {
        System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.NoOpLog");
    }

    public static void init(JProsoftLogger jProsoftLogger) {
        Logger.jProsoftLogger = jProsoftLogger;
    }

    public static void debug(String message) {
        jProsoftLogger.debug(message);
    }

    public static void debug(String message, Exception exception) {
        jProsoftLogger.debug(message, exception);
    }

    public static void info(String message) {
        jProsoftLogger.info(message);
    }

    public static void tds(String message) {
        jProsoftLogger.tds(message);
    }

    public static void warn(String message) {
        jProsoftLogger.warn(message);
    }

    public static void warn(String message, Exception exception) {
        jProsoftLogger.warn(message, exception);
    }

    public static void error(String message) {
        jProsoftLogger.error(message);
    }

    public static void error(String message, Exception exception) {
        jProsoftLogger.error(message, exception);
    }

    public static void critical(String message) {
        jProsoftLogger.critical(message);
    }

    public static void critical(String message, Exception exception) {
        jProsoftLogger.critical(message, exception);
    }

}
