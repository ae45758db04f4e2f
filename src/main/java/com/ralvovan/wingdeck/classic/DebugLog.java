/*
 * Sends diagnostic text to the BlackBerry event log under one registered GUID, at information,
 * warning or error level.
 */
package com.ralvovan.wingdeck.classic;

import net.rim.device.api.system.EventLogger;

/** Writes diagnostic messages to the device event log. */
final class DebugLog {
    static final long GUID = 6289644422594642763L;
    static {
        EventLogger.register(GUID, "WingDeck Classic", 2);
    }
    private DebugLog() {
    }
    static void info(String message) {
        log(message, EventLogger.INFORMATION);
    }
    static void notice(String message) {
        log(message, EventLogger.WARNING);
    }
    static void error(String context, Throwable error) {
        // A null throwable is logged as "unknown"; otherwise the line reads like "Connect -
        // java.io.IOException: timeout".
        String detail = error == null ? "unknown"
                : error.getClass().getName() + ": " + error.getMessage();
        log(context + " - " + detail, EventLogger.ERROR);
    }
    private static void log(String message, int level) {
        // Encoding or logging failures, including a null message, are caught so logging does not
        // throw to callers.
        try {
            EventLogger.logEvent(GUID, message.getBytes("UTF-8"), level);
        } catch (Exception ignored) {
        }
    }
}
