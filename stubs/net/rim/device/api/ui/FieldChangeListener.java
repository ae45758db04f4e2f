// Stand-in for the BlackBerry device API (net.rim.device.api.ui.FieldChangeListener): not RIM's code, only what WingDeck Classic calls.
package net.rim.device.api.ui;

public interface FieldChangeListener {
    void fieldChanged(Field field, int context);
}
