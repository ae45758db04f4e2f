// Stand-in for the BlackBerry device API (net.rim.device.api.ui.container.MainScreen): not RIM's code, only what WingDeck Classic calls.
package net.rim.device.api.ui.container;

import net.rim.device.api.ui.Screen;

public class MainScreen extends Screen {
    public MainScreen(long style) {
        super(style);
    }
}
