// Stand-in for the BlackBerry device API (net.rim.device.api.system.EncodedImage): not RIM's code, only what WingDeck Classic calls.
package net.rim.device.api.system;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/** A PNG/JPEG/GIF/BMP image decoded with javax.imageio. */
public class EncodedImage {
    private final BufferedImage image;
    private int scale = 1;

    private EncodedImage(BufferedImage image) {
        this.image = image;
    }

    public static EncodedImage createEncodedImage(byte[] data, int offset, int length) {
        BufferedImage image = null;
        try {
            image = ImageIO.read(new ByteArrayInputStream(data, offset, length));
        } catch (IOException ignored) {
        }
        if (image == null) {
            throw new IllegalArgumentException("Not a supported image");
        }
        return new EncodedImage(image);
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }

    /** The bitmap comes out at 1/divisor of the source size. */
    public void setScale(int divisor) {
        scale = Math.max(1, divisor);
    }

    public Bitmap getBitmap() {
        Bitmap bitmap = new Bitmap(Math.max(1, image.getWidth() / scale),
                Math.max(1, image.getHeight() / scale));
        Bitmap.draw(image, bitmap);
        return bitmap;
    }
}
