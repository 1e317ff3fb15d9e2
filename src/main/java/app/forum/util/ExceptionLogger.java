package app.forum.util;

import app.feed.util.AppLog;

/** The forum statistics screen's name for {@link AppLog#error}. */
public final class ExceptionLogger {
    public static void log(Throwable ex) { AppLog.error(ex); }
}
