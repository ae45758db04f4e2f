// Stand-in for the BlackBerry device API (net.rim.device.api.ui.Keypad): not RIM's code, only what WingDeck Classic calls.
package net.rim.device.api.ui;

/** The stand-in's key codes are {@code (character << 16) | status}. */
public final class Keypad {
    private Keypad() {
    }

    public static char map(int keycode) {
        return (char) (keycode >>> 16);
    }

    public static int status(int keycode) {
        return keycode & 0xFFFF;
    }
}
