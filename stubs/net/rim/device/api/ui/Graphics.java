// Stand-in for the BlackBerry device API (net.rim.device.api.ui.Graphics): not RIM's code, only what WingDeck Classic calls.
package net.rim.device.api.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import net.rim.device.api.system.Bitmap;

/** Draws on a java.awt.Graphics2D; text is placed by its top edge. */
public class Graphics {
    private final Graphics2D g;

    Graphics(Graphics2D g) {
        this.g = g;
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(Color.BLACK);
        setFont(Font.getDefault());
    }

    public void setColor(int rgb) {
        g.setColor(new Color(rgb));
    }

    public void setFont(Font font) {
        g.setFont(font.awt);
    }

    public void fillRect(int x, int y, int width, int height) {
        g.fillRect(x, y, width, height);
    }

    public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        g.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        g.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    /**
     * Returns nothing here, whereas the device API's drawText returns the width it drew; callers
     * cannot measure text through this call in the stub.
     */
    public void drawText(String text, int x, int y) {
        g.drawString(text, x, y + g.getFontMetrics().getAscent());
    }

    public void drawBitmap(int x, int y, int width, int height, Bitmap bitmap, int left, int top) {
        g.drawImage(bitmap, x, y, x + width, y + height, left, top, left + width, top + height,
                null);
    }
}
