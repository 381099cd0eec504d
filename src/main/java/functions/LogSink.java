/*
 * A single-method sink that ReaderCallback implements, where kind decides how message is cast.
 */
package functions;

/**
 * Receives what a reader or recorder reports: log lines (String) and read totals (ReadStats).
 */
public interface LogSink {
    Object log(Object message);
}
