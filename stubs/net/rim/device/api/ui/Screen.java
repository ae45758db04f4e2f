// Stand-in for the BlackBerry device API (net.rim.device.api.ui.Screen): not RIM's code, only what WingDeck Classic calls.
package net.rim.device.api.ui;

import java.awt.Graphics2D;
import java.util.Vector;

/**
 * A 360 x 480 screen: stacks its fields top to bottom, keeps the focus and gives input the
 * default handling (roll moves the focus, click and keys go to the focused field).
 */
public class Screen {
    static final int WIDTH = 360;
    static final int HEIGHT = 480;
    final Vector<Field> fields = new Vector<Field>();
    final Vector<MenuItem> menu = new Vector<MenuItem>();
    private final Manager manager = new Manager();
    private Field focus;

    /**
     * The style bits are ignored, so styles such as scrolling have no effect in this stub.
     */
    protected Screen(long style) {
    }

    public void add(Field field) {
        field.screen = this;
        fields.addElement(field);
        layout();
        UiApplication.repaint();
    }

    public void addMenuItem(MenuItem item) {
        menu.addElement(item);
    }

    public Manager getMainManager() {
        return manager;
    }

    /**
     * Always 360 by 480 here, whereas on a device the size comes from the display.
     */
    public int getWidth() {
        return WIDTH;
    }

    public int getHeight() {
        return HEIGHT;
    }

    protected void paintBackground(Graphics graphics) {
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, WIDTH, HEIGHT);
        if (manager.background != null) {
            manager.background.draw(graphics, WIDTH, HEIGHT);
        }
    }

    synchronized void layout() {
        int y = 0;
        for (Field field : fields) {
            field.x = field.left;
            field.y = y + field.top;
            field.layout(Math.max(0, WIDTH - field.left - field.right),
                    Math.max(0, HEIGHT - field.y - field.bottom));
            y = field.y + field.height + field.bottom;
        }
    }

    void paint(Graphics2D g) {
        layout();
        paintBackground(new Graphics((Graphics2D) g.create()));
        for (Field field : fields) {
            Graphics2D clip = (Graphics2D) g.create(field.x, field.y, field.width, field.height);
            Graphics graphics = new Graphics(clip);
            graphics.setFont(field.getFont());
            field.paintBackground(graphics);
            field.paint(graphics);
            clip.dispose();
        }
    }

    /** The focused field: the stored one, or the nearest focusable one when it cannot be. */
    Field focus() {
        if (focus == null || !focus.canFocus()) {
            int from = Math.max(0, fields.indexOf(focus));
            Field next = find(from, 1);
            focus = next != null ? next : find(from, -1);
        }
        return focus;
    }

    private Field find(int from, int step) {
        for (int i = from; i >= 0 && i < fields.size(); i += step) {
            if (fields.elementAt(i).canFocus()) {
                return fields.elementAt(i);
            }
        }
        return null;
    }

    protected boolean navigationMovement(int dx, int dy, int status, int time) {
        Field current = focus();
        if (current == null || current.navigationMovement(dx, dy, status, time)) {
            return current != null;
        }
        int step = dy > 0 ? 1 : -1;
        Field next = dy == 0 ? null : find(fields.indexOf(current) + step, step);
        if (next == null) {
            return false;
        }
        focus = next;
        UiApplication.repaint();
        return true;
    }

    protected boolean navigationClick(int status, int time) {
        Field current = focus();
        if (current == null) {
            UiApplication.getUiApplication().showMenu(this);
            return true;
        }
        return current.navigationClick(status, time);
    }

    protected boolean keyChar(char key, int status, int time) {
        Field current = focus();
        if (current != null && current.keyChar(key, status, time)) {
            return true;
        }
        // Escape closes the screen only when the focused field did not consume the key.
        if (key == '\u001b') {
            UiApplication.getUiApplication().popScreen(this);
            return true;
        }
        return false;
    }

    protected boolean keyRepeat(int keycode, int time) {
        Field current = focus();
        return current != null && current.keyRepeat(keycode, time);
    }
}
