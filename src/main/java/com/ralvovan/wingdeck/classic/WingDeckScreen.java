/*
 * Base screen that fills both the main manager and the screen itself with the theme background
 * colour, so the whole screen is painted in that colour.
 */
package com.ralvovan.wingdeck.classic;

import net.rim.device.api.ui.Graphics;
import net.rim.device.api.ui.container.MainScreen;
import net.rim.device.api.ui.decor.BackgroundFactory;

class WingDeckScreen extends MainScreen {
    WingDeckScreen(long style) {
        super(style);
        getMainManager().setBackground(BackgroundFactory.createSolidBackground(
                WingDeckTheme.BACKGROUND));
    }

    protected void paintBackground(Graphics graphics) {
        graphics.setColor(WingDeckTheme.BACKGROUND);
        graphics.fillRect(0, 0, getWidth(), getHeight());
    }
}
