/*
 * A menu entry that, when chosen, closes the music control screen it was built with through
 * closeMusicControls.
 */
package com.ralvovan.wingdeck.classic;

import net.rim.device.api.ui.MenuItem;

class BackMenuItem extends MenuItem {
    private final MusicControlScreen screen;

    BackMenuItem(MusicControlScreen targetScreen, String label, int ordering, int priority) {
        super(label, ordering, priority);
        this.screen = targetScreen;
    }

    public void run() {
        screen.closeMusicControls();
    }
}
