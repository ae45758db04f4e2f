// Stand-in for the MIDP API (javax.microedition.rms.RecordFilter): not the real code, only what WingDeck Classic calls (it passes null).
package javax.microedition.rms;

/**
 * Declares no matches method, unlike MIDP's RecordFilter.
 */
public interface RecordFilter {
}
