/*
 * Label that paints its text in a colour fixed at construction, set on the Graphics just before
 * the platform's own paint, using the given font and small margins.
 */
package com.ralvovan.wingdeck.classic;

import net.rim.device.api.ui.Font;
import net.rim.device.api.ui.Graphics;
import net.rim.device.api.ui.component.LabelField;

final class WingDeckLabelField extends LabelField {
    private final int color;

    WingDeckLabelField(String text, Font font, int color) {
        super(text, 0x1000000000000000L);
        this.color = color;
        setFont(font);
        setMargin(2, 10, 2, 10);
    }

    protected void paint(Graphics graphics) {
        graphics.setColor(color);
        super.paint(graphics);
    }
}
