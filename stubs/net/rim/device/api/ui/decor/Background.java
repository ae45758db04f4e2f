// Stand-in for the BlackBerry device API (net.rim.device.api.ui.decor.Background): not RIM's code, only what WingDeck Classic calls.
package net.rim.device.api.ui.decor;

import net.rim.device.api.ui.Graphics;

/** A solid colour; draw is how the stand-in's Screen paints it. */
public class Background {
    private final int color;

    Background(int color) {
        this.color = color;
    }

    public void draw(Graphics graphics, int width, int height) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, width, height);
    }
}
