// Stand-in for the BlackBerry device API (net.rim.device.api.ui.component.LabelField): not RIM's code, only what WingDeck Classic calls.
package net.rim.device.api.ui.component;

import java.util.Vector;

import net.rim.device.api.ui.Field;
import net.rim.device.api.ui.Font;
import net.rim.device.api.ui.Graphics;

/** Text word-wrapped to the width it is laid out in. */
public class LabelField extends Field {
    private String text;
    private Vector<String> lines = new Vector<String>();

    public LabelField(Object text, long style) {
        super(style);
        this.text = text == null ? "" : text.toString();
    }

    public void setText(Object text) {
        this.text = text == null ? "" : text.toString();
        invalidate();
    }

    protected void layout(int width, int height) {
        Font font = getFont();
        Vector<String> wrapped = new Vector<String>();
        String line = null;
        for (String word : text.split(" ")) {
            String longer = line == null ? word : line + " " + word;
            if (line != null && font.getAdvance(longer) > width) {
                wrapped.addElement(line);
                longer = word;
            }
            line = longer;
        }
        wrapped.addElement(line);
        lines = wrapped;
        // Takes the whole offered width for every style, unlike BlackBerry's LabelField, which
        // fits its text width unless USE_ALL_WIDTH is set.
        setExtent(width, Math.min(height, wrapped.size() * font.getHeight()));
    }

    protected void paint(Graphics graphics) {
        int lineHeight = getFont().getHeight();
        for (int i = 0; i < lines.size(); i++) {
            graphics.drawText(lines.elementAt(i), 0, i * lineHeight);
        }
    }
}
