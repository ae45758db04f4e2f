// Stand-in for the BlackBerry device API (net.rim.device.api.ui.decor.BackgroundFactory): not RIM's code, only what WingDeck Classic calls.
package net.rim.device.api.ui.decor;

public final class BackgroundFactory {
    private BackgroundFactory() {
    }

    public static Background createSolidBackground(int color) {
        return new Background(color);
    }
}
