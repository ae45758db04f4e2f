/*
 * Shows a confirmation screen that names one saved computer and offers two buttons. Confirm asks
 * the main screen to forget the credential and then pops this screen. Cancel only pops it, leaving
 * the saved pairing untouched.
 */
package com.ralvovan.wingdeck.classic;

import net.rim.device.api.ui.Field;
import net.rim.device.api.ui.FieldChangeListener;
import net.rim.device.api.ui.UiApplication;

/** Secondary confirmation for deleting one cached pairing from this BlackBerry. */
final class ForgetComputerScreen extends WingDeckScreen {
    ForgetComputerScreen(final WingDeckClassicScreen mainScreen,
            final WingDeckCredential credential) {
        super(0x0001100000000000L);
        add(new WingDeckLabelField("WINGDECK", WingDeckTheme.WORDMARK,
                WingDeckTheme.SUBTLE));
        add(new WingDeckLabelField("Clear pairing", WingDeckTheme.TITLE,
                WingDeckTheme.TEXT));
        // The credential's name is inserted as-is into the question.
        add(new WingDeckLabelField("Forget " + credential.name
                + " on this BlackBerry?", WingDeckTheme.BODY_BOLD,
                WingDeckTheme.TEXT));
        add(new WingDeckDividerField());
        add(new WingDeckLabelField(
                "The saved trust token will be removed and WingDeck will disconnect.",
                WingDeckTheme.BODY, WingDeckTheme.MUTED));
        add(new WingDeckLabelField(
                "You can pair this computer again later with a new 6-digit code.",
                WingDeckTheme.SMALL, WingDeckTheme.SUBTLE));
        WingDeckButtonField confirm =
                new WingDeckButtonField("Forget computer", true);
        // The main screen was passed in by the caller, so the forget acts on that screen rather
        // than on whichever screen is current.
        confirm.setChangeListener(new FieldChangeListener() {
            public void fieldChanged(Field field, int context) {
                // Forgetting runs before the pop, so the credential is handled while this screen
                // is still on the stack.
                mainScreen.forgetCredential(credential);
                UiApplication.getUiApplication().popScreen(
                        ForgetComputerScreen.this);
            }
        });
        add(confirm);
        WingDeckButtonField cancel =
                new WingDeckButtonField("Cancel", false);
        cancel.setChangeListener(new FieldChangeListener() {
            // Cancel closes the screen without calling the main screen at all.
            public void fieldChanged(Field field, int context) {
                UiApplication.getUiApplication().popScreen(
                        ForgetComputerScreen.this);
            }
        });
        add(cancel);
    }
}
