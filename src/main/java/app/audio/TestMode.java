/*
 * States for the current test: none, a read test, or monitoring.
 */
package app.audio;

    public enum TestMode {
        NONE,
        READ_TEST,
        MONITOR
    }
