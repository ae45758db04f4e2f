/*
 * Restyles the platform choice field with an empty label, bold theme font and a rounded panel
 * background whose border lights up on focus.
 */
package com.ralvovan.wingdeck.classic;

import net.rim.device.api.ui.Graphics;
import net.rim.device.api.ui.component.ObjectChoiceField;

final class WingDeckChoiceField extends ObjectChoiceField {
    WingDeckChoiceField(Object[] choices, int selectedIndex) {
        // Field style bits
        super("", choices, selectedIndex, 0x1000000000000000L);
        setFont(WingDeckTheme.BODY_BOLD);
        setMargin(2, 10, 4, 10);
    }

    protected void paintBackground(Graphics graphics) {
        graphics.setColor(WingDeckTheme.PANEL_RAISED);
        graphics.fillRoundRect(0, 0, getWidth(), getHeight(), 8, 8);
        graphics.setColor(isFocus() ? WingDeckTheme.BORDER_FOCUS : WingDeckTheme.BORDER);
        graphics.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 8, 8);
    }

    protected void paint(Graphics graphics) {
        graphics.setColor(WingDeckTheme.TEXT);
        // The text colour is set first so the platform's own drawing of the selected item uses the
        // theme colour.
        super.paint(graphics);
    }
}
