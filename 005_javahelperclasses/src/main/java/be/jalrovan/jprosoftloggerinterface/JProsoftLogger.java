/*
 * Declares a levelled logger with debug, info, tds, warn, error and critical messages, most levels
 * also taking an exception, plus the boolean isInDebugging.
 */
package be.jalrovan.jprosoftloggerinterface;

/**
 * The logger that the central unit hands to its libraries.
 */
public interface JProsoftLogger {

    boolean isInDebugging();

    void debug(String message);

    void debug(String message, Exception exception);

    void info(String message);

    void tds(String message);

    void warn(String message);

    void warn(String message, Exception exception);

    void error(String message);

    void error(String message, Exception exception);

    void critical(String message);

    void critical(String message, Exception exception);
}
