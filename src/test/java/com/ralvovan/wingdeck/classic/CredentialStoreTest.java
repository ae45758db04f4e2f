/*
 * Checks that CredentialStore saves credentials in a ranked list with the first entry active, and
 * that a new instance reloads the same list from storage.
 */
package com.ralvovan.wingdeck.classic;

import static org.junit.Assert.*;

import java.util.Vector;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CredentialStoreTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void useEmptyDevice() {
        // Points the store at a fresh temporary folder for each test, so every test starts with no
        // saved computers.
        System.setProperty("wingdeck.rms", folder.getRoot().getPath());
    }

    static WingDeckCredential credential(String id, String host, int port) {
        return new WingDeckCredential(id, "PC " + id, host, port, "token-" + id);
    }

    static String ids(CredentialStore store) {
        Vector all = store.all();
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < all.size(); i++) {
            WingDeckCredential c = (WingDeckCredential) all.elementAt(i);
            out.append(i == 0 ? "" : ",").append(c.id).append('@').append(c.address());
        }
        return out.toString();
    }

    @Test
    public void reloadKeepsSavedOrderAndActiveComputer() throws Exception {
        CredentialStore store = new CredentialStore();
        store.saveAndActivate(credential("a", "alpha", 8731));
        store.saveAndActivate(credential("b", "beta", 8731));
        store.saveAndActivate(credential("c", "gamma", 9000));
        // Saves put the newest first (c, b, a); activating "a" moves it to the front and keeps the
        // others' order, giving a, c, b.
        store.activate((WingDeckCredential) store.all().elementAt(2));
        CredentialStore reloaded = new CredentialStore();
        assertEquals("a@alpha:8731,c@gamma:9000,b@beta:8731", ids(reloaded));
        assertEquals("token-a", reloaded.active().token);
        assertEquals("PC a", reloaded.active().name);
    }

    @Test
    public void savingReplacesTheSameIdOrTheSameAddress() throws Exception {
        CredentialStore store = new CredentialStore();
        store.saveAndActivate(credential("a", "alpha", 8731));
        store.saveAndActivate(credential("b", "beta", 8731));
        // Same id "a": the entry is replaced and moved to the front with its new host.
        store.saveAndActivate(credential("a", "moved", 8731));
        // Same address beta:8731 as "b", so "z" replaces it even though the id differs.
        store.saveAndActivate(credential("z", "beta", 8731));
        // Same host but a different port counts as a new address, so "y" is added alongside.
        store.saveAndActivate(credential("y", "beta", 9000));
        assertEquals("y@beta:9000,z@beta:8731,a@moved:8731", ids(new CredentialStore()));
    }

    @Test
    public void refreshAddressUpdatesOnlyAMovedPairedComputer() throws Exception {
        CredentialStore store = new CredentialStore();
        store.saveAndActivate(credential("a", "alpha", 8731));
        // Same id with an unchanged address returns false.
        assertFalse(store.refreshAddress(new DiscoveredDesktop("a", "PC a", "alpha", 8731)));
        // An unknown id also returns false.
        assertFalse(store.refreshAddress(new DiscoveredDesktop("x", "Other", "omega", 8731)));
        // A known id at a new host and port updates the address and name but keeps the token.
        assertTrue(store.refreshAddress(new DiscoveredDesktop("a", "Renamed", "alpha2", 9000)));
        WingDeckCredential active = new CredentialStore().active();
        assertEquals("a@alpha2:9000", ids(new CredentialStore()));
        assertEquals("Renamed", active.name);
        assertEquals("token-a", active.token);
    }

    @Test
    public void removeDropsTheComputerAndTheNextOneBecomesActive() throws Exception {
        CredentialStore store = new CredentialStore();
        store.saveAndActivate(credential("a", "alpha", 8731));
        store.saveAndActivate(credential("b", "beta", 8731));
        // Removal matches by id, since the address given here differs from the saved one.
        store.remove(credential("b", "elsewhere", 1));
        assertEquals("a", new CredentialStore().active().id);
        store.remove(store.active());
        assertNull(new CredentialStore().active());
        assertEquals(0, store.size());
    }
}
