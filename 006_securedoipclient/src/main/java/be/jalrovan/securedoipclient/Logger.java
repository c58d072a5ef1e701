/*
 * Static logging facade that forwards each call to the JProsoftLogger stored by init. The logger
 * is held in one static field shared by the whole client, so init must run before any other
 * method; until then every forwarding call throws a NullPointerException.
 */
package be.jalrovan.securedoipclient;

import be.jalrovan.jprosoftloggerinterface.JProsoftLogger;

public class Logger {

    /**
     * Set only by init; a later init call replaces the logger for all callers at once.
     */
    private static JProsoftLogger jProsoftLogger;

    public static void init(JProsoftLogger theLogger) {
        jProsoftLogger = theLogger;
    }

    public static void debug(String text) {
        jProsoftLogger.debug(text);
    }

    public static void debug(String text, Exception e) {
        jProsoftLogger.debug(text, e);
    }

    public static void info(String text) {
        jProsoftLogger.info(text);
    }

    public static void tds(String text) {
        jProsoftLogger.tds(text);
    }

    public static void warn(String text) {
        jProsoftLogger.warn(text);
    }

    public static void warn(String text, Exception e) {
        jProsoftLogger.warn(text, e);
    }


    public static void error(String text) {
        jProsoftLogger.error(text);
    }

    public static void error(String text, Exception e) {
        jProsoftLogger.error(text, e);
    }

    public static void critical(String text) {
        jProsoftLogger.critical(text);
    }

    public static void critical(String text, Exception e) {
        jProsoftLogger.critical(text, e);
    }

}
