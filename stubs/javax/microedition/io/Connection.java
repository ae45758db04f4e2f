// Stand-in for the CLDC API (javax.microedition.io.Connection): not the real code, only what WingDeck Classic calls.
package javax.microedition.io;

import java.io.IOException;

public interface Connection {
    void close() throws IOException;
}
