// Stand-in for the BlackBerry device API (net.rim.device.api.ui.Manager): not RIM's code, only what WingDeck Classic calls.
package net.rim.device.api.ui;

import net.rim.device.api.ui.decor.Background;

/** Only what Screen.getMainManager() hands out: a holder for the screen's background. */
public class Manager {
    Background background;

    Manager() {
    }

    public void setBackground(Background background) {
        this.background = background;
        UiApplication.repaint();
    }
}
