// Stand-in for the MIDP API (javax.microedition.rms.RecordStoreException): not the real code, only what WingDeck Classic calls.
package javax.microedition.rms;

public class RecordStoreException extends Exception {
    public RecordStoreException(String message) {
        super(message);
    }
}
