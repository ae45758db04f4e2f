// Stand-in for the CLDC API (javax.microedition.io.StreamConnection): not the real code, only what WingDeck Classic calls.
package javax.microedition.io;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

public interface StreamConnection extends Connection {
    DataInputStream openDataInputStream() throws IOException;

    OutputStream openOutputStream() throws IOException;
}
