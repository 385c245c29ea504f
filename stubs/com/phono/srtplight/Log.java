/*
 * Stand-in for the srtplight logger (the maker's library is not to be had): static
 * levelled logging to stderr. Levels 1..5 are error, warn, info, debug, verb.
 */
package com.phono.srtplight;

public class Log {

    public static final int ERROR = 1;
    public static final int WARN = 2;
    public static final int INFO = 3;
    public static final int DEBUG = 4;
    public static final int VERB = 5;
    private static int level = WARN;

    public static int getLevel() {
        return level;
    }

    public static void setLevel(int l) {
        level = l;
    }

    private static void log(int l, String tag, String message) {
        if (level >= l) {
            System.err.println(System.currentTimeMillis() + " " + tag + " " + Thread.currentThread().getName() + " " + message);
        }
    }

    public static void error(String message) {
        log(ERROR, "ERROR", message);
    }

    public static void warn(String message) {
        log(WARN, "WARN", message);
    }

    public static void info(String message) {
        log(INFO, "INFO", message);
    }

    public static void debug(String message) {
        log(DEBUG, "DEBUG", message);
    }

    public static void verb(String message) {
        log(VERB, "VERB", message);
    }
}
