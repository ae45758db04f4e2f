// Stand-in for the BlackBerry device API (net.rim.device.api.ui.Font): not RIM's code, only what WingDeck Classic calls.
package net.rim.device.api.ui;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class Font {
    public static final int PLAIN = 0;
    public static final int BOLD = 1;
    private static final Graphics2D MEASURE =
            new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
    private static Font defaultFont;
    final java.awt.Font awt;
    private final FontMetrics metrics;

    private Font(int style, int pixelHeight) {
        // Scale the AWT size so the line height comes out at pixelHeight.
        java.awt.Font probe = new java.awt.Font(java.awt.Font.SANS_SERIF, style, pixelHeight);
        int probeHeight = MEASURE.getFontMetrics(probe).getHeight();
        awt = probe.deriveFont((float) pixelHeight * pixelHeight / Math.max(1, probeHeight));
        metrics = MEASURE.getFontMetrics(awt);
    }

    public static synchronized Font getDefault() {
        if (defaultFont == null) {
            defaultFont = new Font(PLAIN, 16);
        }
        return defaultFont;
    }

    public Font derive(int style, int pixelHeight) {
        return new Font(style & BOLD, pixelHeight);
    }

    public int getAdvance(String text) {
        return metrics.stringWidth(text);
    }

    public int getHeight() {
        return metrics.getHeight();
    }
}
