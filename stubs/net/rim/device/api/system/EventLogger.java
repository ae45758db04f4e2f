// Stand-in for the BlackBerry device API (net.rim.device.api.system.EventLogger): not RIM's code, only what WingDeck Classic calls.
package net.rim.device.api.system;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/** The event log is System.err: "[name] LEVEL message". */
public final class EventLogger {
    public static final int ERROR = 0;
    public static final int WARNING = 1;
    public static final int INFORMATION = 2;
    private static final String[] LEVELS = { "ERROR", "WARNING", "INFORMATION" };
    private static final Map<Long, String> NAMES = new HashMap<Long, String>();

    private EventLogger() {
    }

    /**
     * The viewer type is ignored and no log is created; names only change the bracketed prefix
     * that logEvent prints.
     */
    public static synchronized boolean register(long guid, String name, int type) {
        NAMES.put(guid, name);
        return true;
    }

    /**
     * Every level is printed, since this stub has no minimum-level setting that could filter
     * events out.
     */
    public static synchronized boolean logEvent(long guid, byte[] data, int level) {
        String name = NAMES.containsKey(guid) ? NAMES.get(guid) : Long.toString(guid);
        String label = level >= 0 && level < LEVELS.length ? LEVELS[level] : "LEVEL " + level;
        try {
            System.err.println("[" + name + "] " + label + " " + new String(data, "UTF-8"));
        } catch (UnsupportedEncodingException impossible) {
            return false;
        }
        return true;
    }
}
