// Stand-in for the CLDC API (javax.microedition.io.Connector): not the real code, only what WingDeck Classic calls.
package javax.microedition.io;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/** Opens "socket://host:port[;options]" as a java.net.Socket; the options are ignored. */
public final class Connector {
    private Connector() {
    }

    public static Connection open(String name) throws IOException {
        if (!name.startsWith("socket://")) {
            throw new IOException("Unsupported connection: " + name);
        }
        String address = name.substring(9);
        int end = address.indexOf(';');
        if (end >= 0) {
            address = address.substring(0, end);
        }
        int colon = address.lastIndexOf(':');
        if (colon < 0) {
            throw new IllegalArgumentException("No port in " + name);
        }
        final Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(address.substring(0, colon),
                    Integer.parseInt(address.substring(colon + 1))), 5000);
            socket.setTcpNoDelay(true);
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        return new StreamConnection() {
            public DataInputStream openDataInputStream() throws IOException {
                return new DataInputStream(socket.getInputStream());
            }

            public OutputStream openOutputStream() throws IOException {
                return socket.getOutputStream();
            }

            public void close() throws IOException {
                socket.close();
            }
        };
    }
}
