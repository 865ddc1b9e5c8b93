// Stand-in for Google Play services' analytics Logger: holds the level it is given.
package com.google.android.gms.analytics;

public final class Logger {
    public enum LogLevel { VERBOSE }

    private LogLevel logLevel;

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }
}
