/*
 * Lists the saved computers and lets the user make one the active target or open the pairing
 * screen. The list is a snapshot of store.all() taken when the screen is built, and the choice
 * field's index indexes that same vector. Connecting activates the chosen credential in the store,
 * tells the main screen to use it and closes this screen; a pairing screen opened from here closes
 * this screen too once pairing succeeds.
 */
package com.ralvovan.wingdeck.classic;

import java.util.Vector;

import net.rim.device.api.ui.Field;
import net.rim.device.api.ui.FieldChangeListener;
import net.rim.device.api.ui.UiApplication;

final class SwitchComputerScreen extends WingDeckScreen {
    private final CredentialStore store;
    private final WingDeckConnection connection;
    private final WingDeckClassicScreen mainScreen;
    private final Vector credentials;
    /**
     * Left null when no credentials are saved, because the choice field and Connect button are
     * then never created.
     */
    private WingDeckChoiceField choices;

    SwitchComputerScreen(final CredentialStore store, final WingDeckConnection connection,
                         final WingDeckClassicScreen mainScreen) {
        // Screen style bits
        super(0x0001100000000000L);
        this.store = store;
        this.connection = connection;
        this.mainScreen = mainScreen;
        this.credentials = store.all();

        add(new WingDeckLabelField("WINGDECK", WingDeckTheme.WORDMARK, WingDeckTheme.SUBTLE));
        add(new WingDeckLabelField("Your computers", WingDeckTheme.TITLE, WingDeckTheme.TEXT));
        add(new WingDeckLabelField("Choose where keyboard and trackpad input goes.",
                WingDeckTheme.SMALL, WingDeckTheme.MUTED));
        add(new WingDeckDividerField());
        add(new WingDeckLabelField("PAIRED DEVICES", WingDeckTheme.SMALL_BOLD, WingDeckTheme.ACCENT));

        if (credentials.size() == 0) {
            add(new WingDeckLabelField("No paired computers are saved yet.",
                    WingDeckTheme.BODY, WingDeckTheme.MUTED));
        } else {
            Object[] names = new Object[credentials.size()];
            for (int i = 0; i < credentials.size(); i++) {
                names[i] = credentials.elementAt(i).toString();
            }
            choices = new WingDeckChoiceField(names, 0);
            add(choices);
            WingDeckButtonField connectButton = new WingDeckButtonField("Connect selected", true);
            connectButton.setChangeListener(new FieldChangeListener() {
                public void fieldChanged(Field field, int context) {
                    connectSelected();
                }
            });
            add(connectButton);
        }
        add(new WingDeckDividerField());
        WingDeckButtonField pairButton = new WingDeckButtonField("Pair another computer", false);
        pairButton.setChangeListener(new FieldChangeListener() {
            public void fieldChanged(Field field, int context) {
                UiApplication.getUiApplication().pushScreen(new PairComputerScreen(
                        store, connection, mainScreen));
            }
        });
        add(pairButton);
    }

    private void connectSelected() {
        // Guards the empty case, where no choice field exists to read an index from.
        if (choices == null || credentials.size() == 0) {
            return;
        }
        WingDeckCredential selected = (WingDeckCredential) credentials.elementAt(choices.getSelectedIndex());
        try {
            // The store is updated before the main screen switches, so an activation failure
            // leaves the main screen on its current computer.
            store.activate(selected);
            mainScreen.useCredential(selected);
            UiApplication.getUiApplication().popScreen(this);
        } catch (Exception err) {
            // On failure the screen stays open and a message label is appended below the existing
            // fields; each failed attempt appends another one.
            add(new WingDeckLabelField("Could not switch: " + err.getMessage(),
                    WingDeckTheme.SMALL, WingDeckTheme.MUTED));
        }
    }
}
