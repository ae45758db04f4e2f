/*
 * Draws a one-pixel horizontal line in the border colour across the full offered width, with 7 of
 * vertical and 10 of horizontal margin.
 */
package com.ralvovan.wingdeck.classic;

import net.rim.device.api.ui.Field;
import net.rim.device.api.ui.Graphics;

final class WingDeckDividerField extends Field {
    WingDeckDividerField() {
        super(0x1000000000000000L);
        setMargin(7, 10, 7, 10);
    }

    protected void layout(int width, int height) {
        setExtent(width, 1);
    }

    protected void paint(Graphics graphics) {
        graphics.setColor(WingDeckTheme.BORDER);
        graphics.fillRect(0, 0, getWidth(), 1);
    }
}
