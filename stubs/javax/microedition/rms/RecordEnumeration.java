// Stand-in for the MIDP API (javax.microedition.rms.RecordEnumeration): not the real code, only what WingDeck Classic calls.
package javax.microedition.rms;

public interface RecordEnumeration {
    boolean hasNextElement();

    byte[] nextRecord() throws RecordStoreException;

    int nextRecordId() throws RecordStoreException;

    void destroy();
}
