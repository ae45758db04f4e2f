/*
 * Builds the pairing screen: a list of computers found on the local network, an address field and
 * a six-digit code field, all fed by the shared connection. The constructor starts a discovery run
 * at once, and the connection reports back through the four listener methods, each of which moves
 * its work onto the UI thread with invokeLater before touching fields. The nearby vector and the
 * choice entries are kept in the same order, so a choice index maps straight to a discovered
 * desktop. A successful pairing is saved and activated, handed to the main screen, and then this
 * screen closes.
 */
package com.ralvovan.wingdeck.classic;

import java.util.Vector;

import net.rim.device.api.ui.Field;
import net.rim.device.api.ui.FieldChangeListener;
import net.rim.device.api.ui.UiApplication;

final class PairComputerScreen extends WingDeckScreen
        implements WingDeckConnection.PairListener, WingDeckConnection.DiscoveryListener {
    private final CredentialStore store;
    private final WingDeckConnection connection;
    private final WingDeckClassicScreen mainScreen;
    private final WingDeckEditField address;
    private final WingDeckEditField pin;
    private final WingDeckLabelField status;
    private final WingDeckButtonField pairButton;
    private final WingDeckButtonField refreshButton;
    private final WingDeckChoiceField nearbyChoice;
    /**
     * Holds each discovered desktop once, in the order it was first reported; it is the source of
     * truth behind nearbyChoice's entries.
     */
    private final Vector nearby = new Vector();

    PairComputerScreen(final CredentialStore store, final WingDeckConnection connection,
                       final WingDeckClassicScreen mainScreen) {
        // Screen style bits
        super(0x0001100000000000L);
        this.store = store;
        this.connection = connection;
        this.mainScreen = mainScreen;
        add(new WingDeckLabelField("WINGDECK", WingDeckTheme.WORDMARK, WingDeckTheme.SUBTLE));
        add(new WingDeckLabelField("Connect to your computer", WingDeckTheme.TITLE,
                WingDeckTheme.TEXT));
        add(new WingDeckLabelField("Pair once, then switch computers instantly.", WingDeckTheme.SMALL,
                WingDeckTheme.MUTED));
        add(new WingDeckDividerField());

        add(new WingDeckLabelField("01  DISCOVER", WingDeckTheme.SMALL_BOLD, WingDeckTheme.ACCENT));
        add(new WingDeckLabelField("Nearby computers", WingDeckTheme.BODY_BOLD, WingDeckTheme.TEXT));
        add(new WingDeckLabelField("Select a WingDeck desktop on this Wi-Fi network.",
                WingDeckTheme.SMALL, WingDeckTheme.MUTED));
        // The active credential, if any, pre-fills the address field further down so re-pairing
        // the same computer needs only a new code.
        WingDeckCredential active = store.active();
        nearbyChoice = new WingDeckChoiceField(new Object[] { "Searching..." }, 0);
        nearbyChoice.setChangeListener(new FieldChangeListener() {
            public void fieldChanged(Field field, int context) {
                int index = nearbyChoice.getSelectedIndex();
                // While discovery runs or finds nothing, the choice shows a single placeholder at
                // index 0 with nearby empty, so this bound check stops the placeholder from
                // overwriting the address.
                if (index >= 0 && index < nearby.size()) {
                    address.setText(((DiscoveredDesktop) nearby.elementAt(index)).address());
                }
            }
        });
        refreshButton = new WingDeckButtonField("Refresh computers", false);
        refreshButton.setChangeListener(new FieldChangeListener() {
            public void fieldChanged(Field field, int context) {
                beginDiscovery();
            }
        });
        add(nearbyChoice);
        add(refreshButton);
        add(new WingDeckDividerField());

        add(new WingDeckLabelField("02  AUTHORIZE", WingDeckTheme.SMALL_BOLD, WingDeckTheme.ACCENT));
        add(new WingDeckLabelField("Computer address", WingDeckTheme.SMALL_BOLD,
                WingDeckTheme.MUTED));
        address = new WingDeckEditField(active == null ? "" : active.address(), 80,
                0L);
        add(address);
        add(new WingDeckLabelField("6-digit pairing code", WingDeckTheme.SMALL_BOLD,
                WingDeckTheme.MUTED));
        // Edit field style bits restricting input to digits
        pin = new WingDeckEditField("", 6, 0x0000000001000000L);
        add(pin);
        pairButton = new WingDeckButtonField("Connect", true);
        pairButton.setChangeListener(new FieldChangeListener() {
            public void fieldChanged(Field field, int context) {
                beginPairing();
            }
        });
        add(pairButton);
        status = new WingDeckLabelField("Searching the local Wi-Fi network...",
                WingDeckTheme.SMALL, WingDeckTheme.MUTED);
        add(status);
        // Must run last: discovery reads the address text and updates refreshButton and status,
        // which are only assigned above.
        beginDiscovery();
    }

    /**
     * Resets the list to the placeholder and disables Refresh until onDiscoveryFinished turns it
     * back on, so only one discovery run is started from this screen at a time.
     */
    private void beginDiscovery() {
        nearby.removeAllElements();
        nearbyChoice.setChoices(new Object[] { "Searching..." });
        refreshButton.setEnabled(false);
        status.setText("Searching the local Wi-Fi network...");
        // Hints are the host of every saved credential plus whatever host is typed, passed to the
        // connection along with this screen as listener.
        Vector hints = new Vector();
        Vector saved = store.all();
        for (int i = 0; i < saved.size(); i++) {
            hints.addElement(((WingDeckCredential) saved.elementAt(i)).host);
        }
        String typed = address.getText().trim();
        int colon = typed.indexOf(':');
        if (colon > 0) {
            typed = typed.substring(0, colon);
        }
        if (typed.length() > 0) {
            hints.addElement(typed);
        }
        connection.discover(hints, this);
    }

    private void beginPairing() {
        // Both checks only update the status line and return, so nothing reaches the connection
        // until a non-blank address and exactly six code characters are present.
        if (address.getText().trim().length() == 0) {
            status.setText("Select a nearby computer or enter its IP address.");
            return;
        }
        if (pin.getText().length() != 6) {
            status.setText("Enter the 6-digit code shown by WingDeck.");
            return;
        }
        // Disabled so a second tap cannot start a parallel pairing; onPairingFailed, or a save
        // failure in onPaired, turns it back on.
        pairButton.setEnabled(false);
        status.setText("Pairing...");
        connection.pair(address.getText(), pin.getText(), this);
    }

    public void onDesktopFound(final DiscoveredDesktop desktop) {
        UiApplication.getUiApplication().invokeLater(new Runnable() {
            public void run() {
                // A desktop already listed under the same id or the same address is ignored
                // entirely, so repeated replies do not grow the list or refresh the store again.
                for (int i = 0; i < nearby.size(); i++) {
                    DiscoveredDesktop current = (DiscoveredDesktop) nearby.elementAt(i);
                    if (current.id.equals(desktop.id)
                            || current.address().equals(desktop.address())) {
                        return;
                    }
                }
                nearby.addElement(desktop);
                // A failed address refresh is only logged; the desktop still appears in the list.
                try {
                    store.refreshAddress(desktop);
                } catch (Exception err) {
                    DebugLog.error("Could not refresh saved computer address", err);
                }
                Object[] choices = new Object[nearby.size()];
                for (int i = 0; i < nearby.size(); i++) {
                    choices[i] = nearby.elementAt(i).toString();
                }
                nearbyChoice.setChoices(choices);
                // Only the first desktop found is auto-selected and copied into the address field;
                // later finds leave the user's choice alone.
                if (nearby.size() == 1) {
                    nearbyChoice.setSelectedIndex(0);
                    address.setText(desktop.address());
                }
                // One result gives "Found 1 computer.", three give "Found 3 computers.".
                status.setText("Found " + nearby.size() + " computer"
                        + (nearby.size() == 1 ? "." : "s."));
            }
        });
    }

    public void onDiscoveryFinished() {
        UiApplication.getUiApplication().invokeLater(new Runnable() {
            public void run() {
                refreshButton.setEnabled(true);
                if (nearby.size() == 0) {
                    nearbyChoice.setChoices(new Object[] { "None found" });
                    status.setText("No computers found. You can still enter an IP address.");
                } else {
                    status.setText("Select the computer and enter its 6-digit code.");
                }
            }
        });
    }

    public void onPaired(final WingDeckCredential credential) {
        UiApplication.getUiApplication().invokeLater(new Runnable() {
            public void run() {
                try {
                    store.saveAndActivate(credential);
                    mainScreen.useCredential(credential);
                    UiApplication application = UiApplication.getUiApplication();
                    // After this screen is popped, a SwitchComputerScreen left on top means
                    // pairing was opened from it, so it is popped as well and the user lands back
                    // on the main screen.
                    application.popScreen(PairComputerScreen.this);
                    if (application.getActiveScreen() instanceof SwitchComputerScreen) {
                        application.popScreen(application.getActiveScreen());
                    }
                } catch (Exception err) {
                    // A save or activation failure leaves this screen open with the button usable
                    // again so the user can retry.
                    pairButton.setEnabled(true);
                    status.setText("Could not save pairing: " + err.getMessage());
                }
            }
        });
    }

    public void onPairingFailed(final String message) {
        UiApplication.getUiApplication().invokeLater(new Runnable() {
            public void run() {
                pairButton.setEnabled(true);
                status.setText(message);
            }
        });
    }
}
