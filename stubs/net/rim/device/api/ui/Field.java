// Stand-in for the BlackBerry device API (net.rim.device.api.ui.Field): not RIM's code, only what WingDeck Classic calls.
package net.rim.device.api.ui;

public abstract class Field {
    static final long FOCUSABLE = 0x0040000000000000L;
    private final long style;
    private Font font;
    private boolean enabled = true;
    private FieldChangeListener listener;
    int x, y, width, height, top, right, bottom, left;
    Screen screen;

    protected Field(long style) {
        this.style = style;
    }

    protected abstract void layout(int width, int height);

    protected abstract void paint(Graphics graphics);

    protected void paintBackground(Graphics graphics) {
    }

    protected final void setExtent(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public void setFont(Font font) {
        this.font = font;
        invalidate();
    }

    public Font getFont() {
        // When no font is set, this stub returns the global default; on the device a field without
        // its own font takes its manager's font.
        return font == null ? Font.getDefault() : font;
    }

    public void setMargin(int top, int right, int bottom, int left) {
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.left = left;
    }

    public boolean isFocus() {
        return screen != null && screen.focus() == this;
    }

    boolean canFocus() {
        return enabled && (style & FOCUSABLE) != 0;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        invalidate();
    }

    public void setChangeListener(FieldChangeListener listener) {
        this.listener = listener;
    }

    protected void fieldChangeNotify(int context) {
        if (listener != null) {
            listener.fieldChanged(this, context);
        }
    }

    /** Repaints the window, if there is one; layout is redone on every paint. */
    protected void invalidate() {
        UiApplication.repaint();
    }

    protected boolean navigationClick(int status, int time) {
        return false;
    }

    protected boolean navigationMovement(int dx, int dy, int status, int time) {
        return false;
    }

    protected boolean keyChar(char key, int status, int time) {
        return false;
    }

    protected boolean keyRepeat(int keycode, int time) {
        return false;
    }
}
