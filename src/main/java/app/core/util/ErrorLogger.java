package app.core.util;

import app.feed.util.AppLog;

/** The forum account screen's name for {@link AppLog#error}. */
public final class ErrorLogger {
    public static void log(Throwable ex) { AppLog.error(ex); }
}
