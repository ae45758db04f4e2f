// Stand-in for the BlackBerry device API (net.rim.device.api.ui.component.ObjectChoiceField): not RIM's code, only what WingDeck Classic calls.
package net.rim.device.api.ui.component;

import net.rim.device.api.ui.Field;
import net.rim.device.api.ui.Graphics;

/** Shows one choice; a click or Space steps to the next one (wrapping) and notifies. */
public class ObjectChoiceField extends Field {
    private final String label;
    private Object[] choices;
    private int selected;

    public ObjectChoiceField(String label, Object[] choices, int selected, long style) {
        super(style | 0x0040000000000000L);
        this.label = label == null ? "" : label;
        this.choices = choices;
        this.selected = selected;
    }

    public void setChoices(Object[] choices) {
        this.choices = choices;
        if (selected >= choices.length) {
            selected = 0;
        }
        invalidate();
    }

    public int getSelectedIndex() {
        return selected;
    }

    public void setSelectedIndex(int index) {
        selected = index;
        invalidate();
    }

    protected void layout(int width, int height) {
        setExtent(width, Math.min(height, getFont().getHeight() + 8));
    }

    protected void paint(Graphics graphics) {
        boolean any = selected >= 0 && selected < choices.length;
        graphics.drawText(label + (any ? String.valueOf(choices[selected]) : ""), 6, 4);
        if (choices.length > 1) {
            graphics.drawText("\u25BE", getWidth() - 18, 4);
        }
    }

    /**
     * On a device a click opens a list to pick from; here it only advances one choice, wrapping
     * from the last to the first, then notifies the listener.
     */
    protected boolean navigationClick(int status, int time) {
        selected = (selected + 1) % Math.max(1, choices.length);
        invalidate();
        fieldChangeNotify(0);
        return true;
    }

    protected boolean keyChar(char key, int status, int time) {
        return key == ' ' && navigationClick(status, time);
    }
}
