/*
 * Starts the app: it creates the single credential store and connection, shares them with the main
 * screen and shows that screen.
 */
package com.ralvovan.wingdeck.classic;

import net.rim.device.api.ui.UiApplication;

public final class WingDeckClassicApplication extends UiApplication {
    public static void main(String[] args) {
        WingDeckClassicApplication application = new WingDeckClassicApplication();
        CredentialStore store = new CredentialStore();
        WingDeckConnection connection = new WingDeckConnection();
        final WingDeckClassicScreen screen = new WingDeckClassicScreen(store, connection);
        application.pushScreen(screen);
        // With no active credential, pairing opens first; invokeLater defers it until the event
        // dispatcher runs, so the pairing screen is pushed on top of the main screen.
        if (store.active() == null) {
            application.invokeLater(new Runnable() {
                public void run() {
                    screen.openPairing();
                }
            });
        }
        // Blocks here running the UI loop, which is also when the queued pairing request runs.
        application.enterEventDispatcher();
    }
}
