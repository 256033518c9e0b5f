/*
 * Logging contract with debug messages, and errors that carry a message along with their
 * throwable.
 */
package app.log;

public interface Logger {

    void debug(String message);

    void error(String message, Throwable throwable);
}
