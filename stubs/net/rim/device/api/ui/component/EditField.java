// Stand-in for the BlackBerry device API (net.rim.device.api.ui.component.EditField): not RIM's code, only what WingDeck Classic calls.
package net.rim.device.api.ui.component;

import net.rim.device.api.ui.Field;
import net.rim.device.api.ui.Graphics;
import net.rim.device.api.ui.Keypad;

/** One line of text typed at its end: printable keys add, Backspace deletes, up to maxChars. */
public class EditField extends Field {
    private final String label;
    private final int maxChars;
    private final StringBuffer text = new StringBuffer();

    public EditField(String label, String initial, int maxChars, long style) {
        super(style | 0x0040000000000000L);
        this.label = label == null ? "" : label;
        this.maxChars = maxChars;
        setText(initial);
    }

    public String getText() {
        return text.toString();
    }

    public void setText(String value) {
        text.setLength(0);
        text.append(value == null ? "" : value);
        // Text longer than maxChars is cut to fit here, whereas the device API's setText throws
        // IllegalArgumentException.
        text.setLength(Math.min(text.length(), maxChars));
        invalidate();
    }

    /**
     * Always one line high, whatever the text length, because this stub never wraps text.
     */
    protected void layout(int width, int height) {
        setExtent(width, Math.min(height, getFont().getHeight() + 8));
    }

    protected void paint(Graphics graphics) {
        String shown = label + text;
        graphics.drawText(shown, 6, 4);
        if (isFocus()) {
            int x = 7 + getFont().getAdvance(shown);
            graphics.drawLine(x, 4, x, 3 + getFont().getHeight());
        }
    }

    /**
     * Typed characters are always appended at the end, since this stub has no cursor that
     * navigation could move.
     */
    protected boolean keyChar(char key, int status, int time) {
        if (key == '\b') {
            text.setLength(Math.max(0, text.length() - 1));
        } else if (key >= ' ' && (key < 0x7F || key > 0x9F)) {
            if (text.length() < maxChars) {
                text.append(key);
            }
        } else {
            return false;
        }
        invalidate();
        return true;
    }

    protected boolean keyRepeat(int keycode, int time) {
        return keyChar(Keypad.map(keycode), Keypad.status(keycode), time);
    }
}
