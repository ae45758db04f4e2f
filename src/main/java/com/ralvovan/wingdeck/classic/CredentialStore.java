/*
 * Keeps the paired-computer credentials in an in-memory Vector, filled from the RMS record store
 * once at construction, with the element at index 0 treated as the active one. Each mutating
 * method edits the Vector and then calls persist. Persist deletes every stored record and writes
 * one record per credential in list order, so after a successful call the store mirrors the list.
 * The public methods are synchronized on the instance, so list edits and store rewrites from
 * different threads do not interleave.
 */
package com.ralvovan.wingdeck.classic;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/** Serializes cached host credentials and their activation order in one RMS store. */
final class CredentialStore {
    private static final String STORE_NAME = "WingDeckHosts";
    /**
     * Index 0 is the active credential; saveAndActivate and activate both place their argument
     * there.
     */
    private final Vector credentials = new Vector();
    CredentialStore() {
        load();
    }
    synchronized int size() {
        return credentials.size();
    }
    synchronized WingDeckCredential active() {
        return credentials.size() == 0
                ? null : (WingDeckCredential) credentials.elementAt(0);
    }
    synchronized Vector all() {
        // Returns a shallow snapshot so callers can iterate while other threads change the list;
        // the credential objects themselves are shared, not copied.
        Vector copy = new Vector();
        for (int i = 0; i < credentials.size(); i++) {
            copy.addElement(credentials.elementAt(i));
        }
        return copy;
    }
    synchronized void saveAndActivate(WingDeckCredential credential)
            throws Exception {
        // Walks backwards so removing an element does not shift the indexes still to be visited. A
        // row is dropped when it has the same id, or the same host and port. For example, saving C
        // on h2:2 into [A on h1:1, B on h2:2] removes B and leaves [C, A].
        for (int i = credentials.size() - 1; i >= 0; i--) {
            WingDeckCredential existing =
                    (WingDeckCredential) credentials.elementAt(i);
            if (existing.id.equals(credential.id)
                    || (existing.host.equals(credential.host)
                            && existing.port == credential.port)) {
                credentials.removeElementAt(i);
            }
        }
        credentials.insertElementAt(credential, 0);
        persist();
    }
    synchronized void activate(WingDeckCredential credential) throws Exception {
        // If the credential is not found nothing is removed, but it is still inserted at the front
        // and saved.
        credentials.removeElement(credential);
        credentials.insertElementAt(credential, 0);
        persist();
    }
    /** Updates one paired computer's saved address from live discovery. */
    synchronized boolean refreshAddress(DiscoveredDesktop desktop)
            throws Exception {
        for (int i = 0; i < credentials.size(); i++) {
            WingDeckCredential existing =
                    (WingDeckCredential) credentials.elementAt(i);
            // Only the first row whose id matches is considered, because the loop returns on it
            // either way.
            if (!existing.id.equals(desktop.id)) {
                continue;
            }
            // An unchanged address returns false without rewriting the store.
            if (existing.host.equals(desktop.host)
                    && existing.port == desktop.port) {
                return false;
            }
            // Keeps the stored id and token but takes the name, host and port from discovery; true
            // is returned only after the rewrite succeeds.
            credentials.setElementAt(
                    new WingDeckCredential(existing.id, desktop.name,
                            desktop.host, desktop.port, existing.token), i);
            persist();
            return true;
        }
        return false;
    }
    /** Removes every cached row for the supplied paired desktop identity. */
    synchronized void remove(WingDeckCredential credential) throws Exception {
        for (int i = credentials.size() - 1; i >= 0; i--) {
            WingDeckCredential existing =
                    (WingDeckCredential) credentials.elementAt(i);
            if (existing.id.equals(credential.id)) {
                credentials.removeElementAt(i);
            }
        }
        // The store is rewritten even when no row matched.
        persist();
    }
    private void load() {
        RecordStore store = null;
        RecordEnumeration records = null;
        try {
            store = RecordStore.openRecordStore(STORE_NAME, true);
            // Rows are appended in whatever order this enumeration yields them.
            records = store.enumerateRecords(null, null, false);
            while (records.hasNextElement()) {
                byte[] value = records.nextRecord();
                DataInputStream input =
                        new DataInputStream(new ByteArrayInputStream(value));
                // Fields are read in the same order persist writes them: id, name, host, port,
                // token.
                credentials.addElement(new WingDeckCredential(
                        input.readUTF(), input.readUTF(), input.readUTF(),
                        input.readInt(), input.readUTF()));
                input.close();
            }
        } catch (Exception ignored) {
            // Any read or decode failure discards everything loaded so far, leaving an empty list
            // rather than a partial one.
            credentials.removeAllElements();
        } finally {
            // The enumeration and the store are released on every path, and a failed close is
            // ignored, so construction does not throw.
            if (records != null) {
                records.destroy();
            }
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ignored) {
                }
            }
        }
    }
    private void persist() throws Exception {
        RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
        try {
            RecordEnumeration records =
                    store.enumerateRecords(null, null, false);
            // Record ids are collected and the enumeration is destroyed before any deletion, so
            // records are not removed while they are being enumerated.
            Vector ids = new Vector();
            while (records.hasNextElement()) {
                ids.addElement(new Integer(records.nextRecordId()));
            }
            records.destroy();
            // Clearing every record first means the writes below replace the whole store instead
            // of appending duplicates.
            for (int i = 0; i < ids.size(); i++) {
                store.deleteRecord(((Integer) ids.elementAt(i)).intValue());
            }
            for (int i = 0; i < credentials.size(); i++) {
                WingDeckCredential credential =
                        (WingDeckCredential) credentials.elementAt(i);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream output = new DataOutputStream(bytes);
                output.writeUTF(credential.id);
                output.writeUTF(credential.name);
                output.writeUTF(credential.host);
                output.writeInt(credential.port);
                output.writeUTF(credential.token);
                output.flush();
                byte[] value = bytes.toByteArray();
                store.addRecord(value, 0, value.length);
                output.close();
            }
        } finally {
            // The store is closed even when a write throws; the exception still reaches the
            // caller, and the in-memory list keeps its new contents.
            store.closeRecordStore();
        }
    }
}
