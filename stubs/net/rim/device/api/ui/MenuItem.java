// Stand-in for the BlackBerry device API (net.rim.device.api.ui.MenuItem): not RIM's code, only what WingDeck Classic calls.
package net.rim.device.api.ui;

public abstract class MenuItem implements Runnable {
    private final String text;
    final int ordinal;

    protected MenuItem(String text, int ordinal, int priority) {
        this.text = text;
        this.ordinal = ordinal;
    }

    public abstract void run();

    public String toString() {
        return text;
    }
}
