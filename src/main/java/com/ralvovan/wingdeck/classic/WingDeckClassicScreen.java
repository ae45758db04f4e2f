/*
 * Turns trackpad, click and key events into input calls on a shared WingDeckConnection and reports
 * each outcome on a WingDeckDashboardField. The screen registers itself as the connection's
 * listener and connects at once when the store already has an active credential. It passes itself
 * to the pairing, switching and forget screens it pushes. Two flags shape input: scrollMode turns
 * trackpad rolls into scrolls, and controlNext makes the next key a Ctrl shortcut or, with space,
 * opens music controls.
 */
package com.ralvovan.wingdeck.classic;

import net.rim.device.api.ui.Keypad;
import net.rim.device.api.ui.MenuItem;
import net.rim.device.api.ui.UiApplication;

/**
 * Main remote-control screen: forwards trackpad and key input to the active computer.
 */
public final class WingDeckClassicScreen extends WingDeckScreen
        implements WingDeckConnection.Listener {
    private final CredentialStore store;
    final WingDeckConnection connection;
    private final WingDeckDashboardField dashboard;
    private boolean controlNext;
    boolean scrollMode;
    /**
     * Time of the previous trackpad move; 0 means there is none yet, so the next move uses a
     * default 50 gap.
     */
    private int lastNavigationTime;

    WingDeckClassicScreen(CredentialStore store, WingDeckConnection connection) {
        super(0x000A000000000000L);
        this.store = store;
        this.connection = connection;
        // Set before useCredential runs below, so status callbacks from the first connect reach
        // this screen.
        connection.setListener(this);

        dashboard = new WingDeckDashboardField();
        add(dashboard);

        addMenuItem(new MenuItem("Switch computer", 10, 10) {
            public void run() {
                openSwitcher();
            }
        });
        addMenuItem(new MenuItem("Pair new computer", 20, 20) {
            public void run() {
                openPairing();
            }
        });
        addMenuItem(new MenuItem("Toggle scroll mode", 30, 30) {
            public void run() {
                setScrollMode(!scrollMode);
            }
        });
        addMenuItem(new MenuItem("Music controls", 40, 40) {
            public void run() {
                openMusicControls();
            }
        });
        addMenuItem(new MenuItem("Forget current computer", 50, 50) {
            public void run() {
                openForgetComputer();
            }
        });
        addMenuItem(new MenuItem("Exit WingDeck", 100, 100) {
            public void run() {
                connection.shutdown();
                System.exit(0);
            }
        });

        // Without an active computer the dashboard keeps its unpaired default texts.
        WingDeckCredential active = store.active();
        if (active != null) {
            useCredential(active);
        }
    }

    /**
     * Clears pending Ctrl and trackpad timing so state from the previous computer does not carry
     * into the new session, then updates the dashboard before asking the connection to connect.
     */
    void useCredential(WingDeckCredential credential) {
        controlNext = false;
        lastNavigationTime = 0;
        dashboard.setComputerName(credential.name);
        dashboard.setInputStatus("Ready");
        dashboard.setConnectionStatus("Connecting to " + credential.name);
        connection.connect(credential);
    }

    void openPairing() {
        UiApplication.getUiApplication().pushScreen(
                new PairComputerScreen(store, connection, this));
    }

    final void openSwitcher() {
        UiApplication.getUiApplication().pushScreen(
                new SwitchComputerScreen(store, connection, this));
    }

    final void openMusicControls() {
        controlNext = false;
        dashboard.setInputStatus("Music controls opened");
        UiApplication.getUiApplication().pushScreen(new MusicControlScreen(connection));
    }

    final void openForgetComputer() {
        WingDeckCredential active = store.active();
        if (active == null) {
            dashboard.setInputStatus("No saved pairing to clear");
            return;
        }
        UiApplication.getUiApplication().pushScreen(
                new ForgetComputerScreen(this, active));
    }

    /**
     * Removes the credential, then switches to whatever the store reports as active next; if none
     * remains it calls connect with null and resets the dashboard to unpaired texts. Any exception
     * is logged and shown rather than propagated.
     */
    void forgetCredential(WingDeckCredential credential) {
        try {
            store.remove(credential);
            WingDeckCredential next = store.active();
            if (next != null) {
                useCredential(next);
            } else {
                connection.connect(null);
                controlNext = false;
                lastNavigationTime = 0;
                dashboard.setComputerName("No computer selected");
                dashboard.setConnectionStatus("Not paired");
                dashboard.setInputStatus("Pairing cleared");
            }
        } catch (Exception error) {
            dashboard.setInputStatus("Could not clear pairing");
            DebugLog.error("Could not clear pairing", error);
        }
    }

    /**
     * invokeLater moves the dashboard update onto the UI event thread, whichever thread calls this
     * listener method.
     */
    public void onConnectionStatus(final String status) {
        UiApplication.getUiApplication().invokeLater(new Runnable() {
            public void run() {
                dashboard.setConnectionStatus(status);
            }
        });
    }

    /**
     * Scroll applies when scroll mode is on or a shift bit is set. The gap sent with each move is
     * clamped: with moves at 1000 and 1030 the second sends 30, but the first move, a zero or
     * negative gap, or a gap over 250 (say 1030 then 1400) sends 50. The event is consumed even
     * when nothing could be sent.
     */
    protected boolean navigationMovement(int dx, int dy, int status, int time) {
        boolean scroll = scrollMode || isShiftPressed(status);
        int elapsed = lastNavigationTime == 0 ? 50 : time - lastNavigationTime;
        if (elapsed <= 0 || elapsed > 250) {
            elapsed = 50;
        }
        lastNavigationTime = time;

        if (connection.sendTrackpadMove(dx, dy, scroll, elapsed)) {
            dashboard.setInputStatus(scroll
                    ? (scrollMode ? "Scroll mode" : "Quick scroll")
                    : "Pointer: " + dx + ", " + dy);
        } else {
            dashboard.setInputStatus("Computer is not connected");
        }
        return true;
    }

    /**
     * A shifted click toggles scroll mode instead of clicking; otherwise any bit of the 0x11 mask
     * in status makes it a right click.
     */
    protected boolean navigationClick(int status, int time) {
        if (isShiftPressed(status)) {
            setScrollMode(!scrollMode);
            return true;
        }

        boolean right = (status & 0x11) != 0;
        if (connection.sendTrackpadClick(right)) {
            dashboard.setInputStatus(right ? "Right click" : "Left click");
        } else {
            dashboard.setInputStatus("Computer is not connected");
        }
        return true;
    }

    final void setScrollMode(boolean enabled) {
        scrollMode = enabled;
        dashboard.setScrollMode(enabled);
        dashboard.setInputStatus(enabled
                ? "Scroll mode ON - roll to scroll"
                : "Pointer mode active");
    }

    /**
     * True when any bit of the 0x62 mask is set in the status flags.
     */
    private static boolean isShiftPressed(int status) {
        return (status & 0x62) != 0;
    }

    protected boolean keyChar(char key, int status, int time) {
        if (forwardKeyChar(key, status, false)) {
            return true;
        }
        return super.keyChar(key, status, time);
    }

    protected boolean keyRepeat(int keycode, int time) {
        char key = Keypad.map(keycode);
        int status = Keypad.status(keycode);
        if (key == '\0') {
            return super.keyRepeat(keycode, time);
        }

        if ((key == ' ' && isShiftPressed(status)) || key == '\u0080') {
            return true;
        }
        if (forwardKeyChar(key, status, true)) {
            return true;
        }
        return super.keyRepeat(keycode, time);
    }

    private boolean forwardKeyChar(char key, int status, boolean repeat) {
        if (controlNext && key == ' ') {
            openMusicControls();
            return true;
        }
        if (key == ' ' && isShiftPressed(status)) {
            setScrollMode(!scrollMode);
            return true;
        }
        if (key == '\u0080') {
            controlNext = !controlNext;
            dashboard.setInputStatus(controlNext
                    ? "Ctrl: press shortcut key" : "Ctrl cancelled");
            return true;
        }

        String special = specialKey(key);
        boolean sent;
        if (special != null) {
            sent = connection.sendKeyboardKey(
                    special,
                    controlNext ? "ctrl" : null);
        } else if (key >= 32 && key != 127) {
            // With Ctrl pending the character goes out lowercased as a key with ctrl, so 'C'
            // becomes ctrl+'c'; otherwise it is typed as text.
            String text = String.valueOf(key);
            sent = controlNext
                    ? connection.sendKeyboardKey(text.toLowerCase(), "ctrl")
                    : connection.sendKeyboardText(text);
        } else {
            return false;
        }

        dashboard.setInputStatus(sent ? (controlNext ? "Ctrl shortcut sent"
                : (repeat ? "Holding: " : "Key sent: ") + printable(key, special))
                : "Computer is not connected");
        // Ctrl is consumed by one key whether or not the send succeeded.
        controlNext = false;
        return true;
    }

    /**
     * Maps control characters and the 0x81 to 0x84 characters to key names; null means the key is
     * not special.
     */
    private static String specialKey(char key) {
        if (key == '\b') {
            return "backspace";
        }
        if (key == '\n') {
            return "enter";
        }
        if (key == '\t') {
            return "tab";
        }
        if (key == '\u001b') {
            return "escape";
        }
        if (key == '\u007f') {
            return "delete";
        }
        if (key == '\u0083') {
            return "left";
        }
        if (key == '\u0084') {
            return "right";
        }
        if (key == '\u0081') {
            return "up";
        }
        if (key == '\u0082') {
            return "down";
        }
        return null;
    }

    private static String printable(char key, String special) {
        return special == null ? String.valueOf(key) : special;
    }
}
