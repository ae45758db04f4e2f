/*
 * Draws a custom rounded button that fills the row's width, with an accent fill for primary
 * actions and a highlighted border when focused. Trackball clicks, Enter and space all fire
 * fieldChangeNotify(0), which runs whatever change listener the owning screen attached.
 */
package com.ralvovan.wingdeck.classic;

import net.rim.device.api.ui.Field;
import net.rim.device.api.ui.Graphics;

final class WingDeckButtonField extends Field {
    private final String label;
    private final boolean primary;

    WingDeckButtonField(String label, boolean primary) {
        // Field style bits
        super(0x1040000000000000L);
        this.label = label;
        this.primary = primary;
        setFont(WingDeckTheme.BODY_BOLD);
        setMargin(4, 10, 4, 10);
    }

    protected void layout(int width, int height) {
        // Takes the full offered width, with height capped at 34 pixels.
        setExtent(width, Math.min(34, height));
    }

    protected void paint(Graphics graphics) {
        int fill = primary ? WingDeckTheme.ACCENT_DARK : WingDeckTheme.PANEL_RAISED;
        int stroke = isFocus() ? WingDeckTheme.BORDER_FOCUS : (primary ? WingDeckTheme.ACCENT_DARK : WingDeckTheme.BORDER);
        graphics.setColor(fill);
        graphics.fillRoundRect(0, 0, getWidth(), getHeight(), 10, 10);
        graphics.setColor(stroke);
        graphics.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 10, 10);
        graphics.setColor(WingDeckTheme.TEXT);
        // Centres the label and clamps at zero: width 200 and a label 80 pixels wide give x = 60,
        // while a label wider than the button starts at the left edge.
        int x = Math.max(0, (getWidth() - getFont().getAdvance(label)) / 2);
        int y = Math.max(0, (getHeight() - getFont().getHeight()) / 2);
        graphics.drawText(label, x, y);
    }

    protected boolean navigationClick(int status, int time) {
        fieldChangeNotify(0);
        return true;
    }

    protected boolean keyChar(char key, int status, int time) {
        if (key == '\n' || key == ' ') {
            fieldChangeNotify(0);
            return true;
        }
        // Other keys go to the default field handling, so navigation and shortcuts still work.
        return super.keyChar(key, status, time);
    }
}
