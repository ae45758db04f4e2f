// Stand-in for the CLDC API (javax.microedition.io.Connector): not the real code, only what WingDeck Classic calls.
package javax.microedition.io;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Opens "socket://host:port[;options]" as a java.net.Socket; the options are ignored. As in CLDC,
 * the socket stays open until the connection and every stream opened on it are closed.
 */
public final class Connector {
    private Connector() {
    }

    public static Connection open(String name) throws IOException {
        if (!name.startsWith("socket://")) {
            // Real CLDC reports an unknown protocol with ConnectionNotFoundException, a subclass
            // of IOException; this stub throws a plain IOException.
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
        return new SocketConnection(socket);
    }

    /** Counts the connection and its open streams; the last one closed closes the socket. */
    private static final class SocketConnection implements StreamConnection {
        private final Socket socket;
        private int open = 1;
        private boolean closed;

        SocketConnection(Socket socket) {
            this.socket = socket;
        }

        public DataInputStream openDataInputStream() throws IOException {
            opened();
            return new DataInputStream(new FilterInputStream(socket.getInputStream()) {
                private boolean done;

                public void close() throws IOException {
                    if (!done) {
                        done = true;
                        release();
                    }
                }
            });
        }

        public OutputStream openOutputStream() throws IOException {
            opened();
            return new FilterOutputStream(socket.getOutputStream()) {
                private boolean done;

                public void write(byte[] b, int off, int len) throws IOException {
                    out.write(b, off, len);
                }

                public void close() throws IOException {
                    if (!done) {
                        done = true;
                        release();
                    }
                }
            };
        }

        public void close() throws IOException {
            if (!closed) {
                closed = true;
                release();
            }
        }

        private synchronized void opened() throws IOException {
            if (closed) {
                throw new IOException("Connection closed");
            }
            open++;
        }

        private synchronized void release() throws IOException {
            if (--open == 0) {
                socket.close();
            }
        }
    }
}
