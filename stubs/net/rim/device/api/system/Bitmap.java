// Stand-in for the BlackBerry device API (net.rim.device.api.system.Bitmap): not RIM's code, only what WingDeck Classic calls.
package net.rim.device.api.system;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/** An ARGB BufferedImage, so the stand-in's Graphics can draw it directly. */
public class Bitmap extends BufferedImage {
    public Bitmap(int width, int height) {
        super(width, height, BufferedImage.TYPE_INT_ARGB);
    }

    /** Scales this whole bitmap to fill dst (filter and aspect are not used). */
    public void scaleInto(Bitmap dst, int filterType, int aspectRatio) {
        draw(this, dst);
    }

    static void draw(BufferedImage src, Bitmap dst) {
        Graphics2D g = dst.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, dst.getWidth(), dst.getHeight(), null);
        g.dispose();
    }
}
