/*
 * Drives the whole phone app against live desktop servers. It covers pairing by code, reporting an
 * unreachable host, discovery that corrects a saved address, reconnecting after the desktop
 * restarts, and refusal of a forged token. It also checks how trackpad, click and key input become
 * the JSON lines the desktop logs. The switching and forgetting tests check that the saved active
 * computer follows the UI choice and that the old connection's socket is released. Most checks
 * pair a UI string read through reflection with a line awaited in the shared desktop log.
 */
package com.ralvovan.wingdeck.classic;

import static org.junit.Assert.*;

import org.junit.Test;
import wingdeck.desktop.WingDeckDesktop;

public class RemoteJobsTest extends PhoneTestCase {
    /**
     * This fills the address and pin fields of whichever screen is active and clicks its pair
     * button, without waiting for any result.
     */
    private static void submit(String address, String code) throws Exception {
        input(get(active(), "address"), "setText", address);
        input(get(active(), "pin"), "setText", code);
        input(get(active(), "pairButton"), "navigationClick", 0, 1);
    }

    private void pairOnScreen(String address, String code, String expected) throws Exception {
        // The screen is captured before submitting, because a successful pairing can replace the
        // active screen while its status is still being awaited.
        Object screen = active();
        submit(address, code);
        awaitText(screen, expected);
    }

    static void awaitText(final Object screen, final String expected) throws Exception {
        // A prefix match is used so that a status with trailing detail after the expected text
        // still passes.
        await(expected, () -> ((String) get(get(screen, "status"), "text")).startsWith(expected));
    }

    @Test
    public void startOpensPairingAndTheRightCodeConnects() throws Exception {
        WingDeckDesktop desktop = desktop("Study");
        startApp();
        // No credential has been saved, so startApp puts the pairing screen above the remote.
        assertTrue(active() instanceof PairComputerScreen);
        awaitText(active(), "No computers found.");
        // An empty address, then a three-digit code, then a wrong six-digit code: each keeps the
        // pairing screen and shows its own message.
        pairOnScreen("", "123456", "Select a nearby computer or enter its IP address.");
        String address = "127.0.0.1:" + desktop.port();
        pairOnScreen(address, "123", "Enter the 6-digit code shown by WingDeck.");
        pairOnScreen(address, "654321", "Wrong pairing code.");
        submit(address, "123456");
        awaitStatus("Connected to Study");
        assertSame(remote, active());
        // A new store instance reads the persisted state, not the app's in-memory instance.
        assertEquals("Study", new CredentialStore().active().name);
    }

    @Test
    public void unreachableComputerIsReported() throws Exception {
        startApp();
        awaitText(active(), "No computers found.");
        // Port 1 on loopback is expected to refuse the connection, so the failure is reported
        // right away.
        pairOnScreen("127.0.0.1:1", "123456", "Could not reach 127.0.0.1:1");
    }

    @Test
    public void discoveryListsDesktopsAndUpdatesAMovedComputer() throws Exception {
        WingDeckDesktop desktop = desktop("Den", "--host", "127.0.0.2", "--port", "8731");
        WingDeckCredential paired = pairAndSave(desktop("Den"));
        // The saved credential keeps the paired id and token but points to port 9999, where
        // nothing listens; the assertions then expect discovery to correct both the address field
        // and the stored credential to 8731.
        new CredentialStore().saveAndActivate(new WingDeckCredential(
                paired.id, "Den", "127.0.0.2", 9999, paired.token));
        startApp();
        onUi(() -> remote.openPairing());
        Object screen = active();
        awaitText(screen, "Select the computer and enter its 6-digit code.");
        assertEquals("127.0.0.2:8731", ((WingDeckEditField) get(screen, "address")).getText());
        assertEquals("127.0.0.2:8731", new CredentialStore().active().address());
        // After the discovered desktop stops, a refresh with an address where nothing runs must
        // report that nothing was found.
        desktop.stop();
        input(get(screen, "address"), "setText", "127.0.0.3");
        input(get(screen, "refreshButton"), "navigationClick", 0, 1);
        awaitText(screen, "No computers found. You can still enter an IP address.");
    }

    @Test
    public void statusFollowsTheDesktopGoingAwayAndComingBack() throws Exception {
        startConnected("Study");
        WingDeckDesktop first = desktops.get(0);
        first.stop();
        awaitStatus("Reconnecting to Study\u2026");
        // A new Study desktop reuses the first one's port and the same tokens path.
        desktop("Study", "--port", String.valueOf(first.port()));
        awaitStatus("Connected to Study");
        // Exactly one socket to the port is held, so the reconnect left no earlier socket behind
        // in either state the count includes.
        assertEquals(1, socketsHeldTo(first.port()));
    }

    @Test
    public void unknownTokenIsRefused() throws Exception {
        WingDeckDesktop desktop = desktop("Study");
        // The token was never issued by this desktop, so its socket request must be refused with
        // 401.
        new CredentialStore().saveAndActivate(new WingDeckCredential(
                "x", "Study", "127.0.0.1", desktop.port(), "forged"));
        startApp();
        awaitStatus("Pairing no longer accepted by Study");
        awaitDesktop("GET /socket 401");
    }

    @Test
    public void trackpadMovesClicksAndIsRefusedWhileOffline() throws Exception {
        startApp();
        // This runs before any desktop exists; the refusal is set synchronously, so said() can
        // read it at once.
        input(remote, "navigationMovement", 1, 1, 0, 5);
        assertEquals("Computer is not connected", said());
        startConnected("Study");
        // The log line is matched as a substring, so only the listed keys and their order are
        // checked.
        input(remote, "navigationMovement", 3, -2, 0, 100);
        awaitDesktop("\"type\":\"input.move\",\"dx\":3,\"dy\":-2,\"scroll\":false,\"elapsedMs\":50");
        assertEquals("Pointer: 3, -2", said());
        input(remote, "navigationClick", 0, 1);
        // Status 0 is expected to give a left click and status 0x01 a right click; said() shows
        // only the last one.
        input(remote, "navigationClick", 0x01, 1);
        awaitDesktop("{\"type\":\"input.click\",\"button\":\"left\"}");
        awaitDesktop("{\"type\":\"input.click\",\"button\":\"right\"}");
        assertEquals("Right click", said());
    }

    @Test
    public void scrollModeByMenuShiftClickShiftSpaceAndQuickScroll() throws Exception {
        startConnected("Study");
        menu("Toggle scroll mode");
        input(remote, "navigationMovement", 0, 2, 0, 100);
        awaitDesktop("\"dy\":2,\"scroll\":true");
        // Clicking with status 0x02 turns scroll mode off again.
        input(remote, "navigationClick", 0x02, 1);
        assertEquals("Pointer mode active", said());
        // Space with status 0x02 toggles scroll mode, here on and then off. The move that follows
        // carries status 0x02 and still scrolls, reported as quick scroll.
        key(' ', 0x02);
        assertEquals("Scroll mode ON - roll to scroll", said());
        key(' ', 0x02);
        input(remote, "navigationMovement", 0, 4, 0x02, 100);
        awaitDesktop("\"dy\":4,\"scroll\":true");
        assertEquals("Quick scroll", said());
    }

    @Test
    public void typingSendsTextNamedKeysAndRepeats() throws Exception {
        startConnected("Study");
        key('a', 0);
        key('\n', 0);
        key('\u0083', 0);
        // The keycode carries the character in its upper 16 bits: 'x' is 0x78, giving 0x780000.
        input(remote, "keyRepeat", ('x' << 16), 1);
        awaitDesktop("{\"type\":\"input.text\",\"text\":\"a\"}");
        awaitDesktop("{\"type\":\"input.key\",\"key\":\"enter\"}");
        awaitDesktop("{\"type\":\"input.key\",\"key\":\"left\"}");
        awaitDesktop("{\"type\":\"input.text\",\"text\":\"x\"}");
        assertEquals("Holding: x", said());
    }

    @Test
    public void symArmsCtrlForTheNextKeyAndCancels() throws Exception {
        startConnected("Study");
        key('\u0080', 0);
        assertEquals("Ctrl: press shortcut key", said());
        key('C', 0);
        awaitDesktop("{\"type\":\"input.key\",\"key\":\"c\",\"modifier\":\"ctrl\"}");
        key('\u0080', 0);
        key('\u0080', 0);
        assertEquals("Ctrl cancelled", said());
        key('v', 0);
        awaitDesktop("{\"type\":\"input.text\",\"text\":\"v\"}");
    }

    @Test
    public void switchComputerActivatesTheChosenOneAndIsRemembered() throws Exception {
        // Study is saved first and Den is connected second, so desktops.get(1) is Den. Clicking
        // the choices list and then Connect selected is expected to pick Study.
        pairAndSave(desktop("Study"));
        startConnected("Den");
        menu("Switch computer");
        Object switcher = active();
        input(get(switcher, "choices"), "navigationClick", 0, 1);
        input(field(switcher, "Connect selected"), "navigationClick", 0, 1);
        awaitStatus("Connected to Study");
        // Zero sockets to Den's port shows that switching closed the previous connection.
        assertEquals(0, socketsHeldTo(desktops.get(1).port()));
        assertSame(remote, active());
        assertEquals("Study", new CredentialStore().active().name);
        menu("Switch computer");
        // Pairing from the switcher returns to the remote screen connected to the new computer.
        input(field(active(), "Pair another computer"), "navigationClick", 0, 1);
        submit("127.0.0.1:" + desktops.get(1).port(), "123456");
        awaitStatus("Connected to Den");
        assertSame(remote, active());
    }

    @Test
    public void forgetComputerCancelsOrConnectsTheNextOne() throws Exception {
        pairAndSave(desktop("Study"));
        startConnected("Den");
        menu("Forget current computer");
        // Cancel leaves both saved computers in place.
        input(field(active(), "Cancel"), "navigationClick", 0, 1);
        assertEquals(2, store.size());
        menu("Forget current computer");
        // Forgetting Den makes the remaining Study active and connects it; forgetting Study then
        // leaves nothing paired.
        input(field(active(), "Forget computer"), "navigationClick", 0, 1);
        awaitStatus("Connected to Study");
        menu("Forget current computer");
        input(field(active(), "Forget computer"), "navigationClick", 0, 1);
        awaitStatus("Not paired");
        assertNull(new CredentialStore().active());
        menu("Forget current computer");
        assertEquals("No saved pairing to clear", said());
        menu("Switch computer");
        // Here field() serves as the assertion: it throws if the empty-list text is missing.
        field(active(), "No paired computers are saved yet.");
    }
}
