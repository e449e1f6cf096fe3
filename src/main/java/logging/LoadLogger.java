/*
 * It has one method, so a lambda can take each log message.
 */
package logging;

/** Receives NativeLibLoader's log messages. */
public interface LoadLogger {
    void log(String message);
}
