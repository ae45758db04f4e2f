/*
 * Connects this device to a paired desktop in two ways. Discovery (/info), pairing (/pair) and
 * artwork (/artwork/…) are one-shot HTTP/1.1 exchanges, each run on its own new thread, with
 * results passed to listener callbacks on that thread. Input and now-playing state go over one
 * WebSocket to /socket, which keepConnected opens on a background thread and reopens with a
 * doubling delay. Each connect call bumps a generation counter; every connection thread carries
 * the value it started with and checks it before touching the shared socket fields or reporting
 * status, so a superseded thread cannot install its socket or show messages. Outgoing messages are
 * JSON text frames written under the object lock through sendFrame. Incoming text frames are
 * applied to a MediaStateStore, and the resulting state goes to the media listener.
 */
package com.ralvovan.wingdeck.classic;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Talks to the WingDeck desktop: HTTP for discovery, pairing and artwork,
 * one WebSocket for input and now-playing state.
 */
final class WingDeckConnection {
    /**
     * Port probed for every discovery hint, and used when a pairing address has no ":port" part.
     */
    static final int DEFAULT_PORT = 8731;
    /**
     * Appended to every socket URL built by open: BlackBerry connection parameters asking for a
     * device-side connection over the Wi-Fi interface.
     */
    private static final String SOCKET_OPTIONS = ";deviceside=true;interface=wifi";
    /**
     * Upper bound in ms on the reconnect wait, which goes 1000, 2000, 4000, 8000, then 15000
     * (16000 capped) for each further failure.
     */
    private static final int MAX_RETRY_DELAY = 15000;
    /**
     * Standard Base64 alphabet, indexed by 6-bit values in base64().
     */
    private static final String BASE64 =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    /**
     * Receives status text from report, which only delivers it while the sending thread's
     * generation is current; it is called on the connection thread.
     */
    interface Listener {
        void onConnectionStatus(String status);
    }

    /**
     * Both callbacks run on the pairing thread, not on the caller's thread.
     */
    interface PairListener {
        void onPaired(WingDeckCredential credential);
        void onPairingFailed(String message);
    }

    /**
     * onDesktopFound fires once per distinct host that answers correctly; onDiscoveryFinished
     * fires after every hint has been tried, even if none answered.
     */
    interface DiscoveryListener {
        void onDesktopFound(DiscoveredDesktop desktop);
        void onDiscoveryFinished();
    }

    /**
     * Called on the connection thread, outside the object lock.
     */
    interface MediaListener {
        void onMediaState(MediaState state);
    }

    interface ArtworkListener {
        void onArtwork(byte[] data, String assetId);
        void onArtworkFailed(String assetId, String message);
    }

    /**
     * Only readMessages feeds this, and connect clears it, so state from one desktop is not merged
     * into the next.
     */
    private final MediaStateStore mediaStore = new MediaStateStore();
    /**
     * Source of the handshake nonce and of the per-frame masks.
     */
    private final Random random = new Random();
    private Listener listener;
    private MediaListener mediaListener;
    private WingDeckCredential credential;
    /**
     * The attached WebSocket and its streams. These fields are guarded by this object, set only by
     * attach and cleared by detach; output == null is what makes sends report false.
     */
    private StreamConnection socket;
    private InputStream input;
    private OutputStream output;
    /**
     * Incremented by every connect; a thread whose captured value no longer matches must stop.
     */
    private int generation;
    /**
     * Set by shutdown and never reset, so any later connect only disconnects.
     */
    private boolean stopped;

    synchronized void setListener(Listener value) {
        listener = value;
    }

    synchronized void setMediaListener(MediaListener value) {
        mediaListener = value;
    }

    synchronized WingDeckCredential currentCredential() {
        return credential;
    }

    /** Connects to one paired desktop, or with null disconnects and stops retrying. */
    synchronized void connect(final WingDeckCredential target) {
        // Bumped before closing, so the old thread sees itself superseded when its blocked read
        // fails. It then skips the error log and does not reconnect.
        generation++;
        // Closing the attached socket is what unblocks the old thread's read.
        closeSocket();
        credential = target;
        mediaStore.clear();
        if (target == null || stopped) {
            return;
        }
        // Captured under the lock; the new thread compares against this value from then on.
        final int current = generation;
        new Thread(new Runnable() {
            public void run() {
                keepConnected(target, current);
            }
        }, "WingDeck connection").start();
    }

    synchronized void shutdown() {
        stopped = true;
        // Reuses connect to bump the generation and close the socket; with stopped set, no thread
        // is started.
        connect(null);
    }

    /**
     * Like every send method here, it returns false when no socket is attached or the write fails;
     * nothing is queued for later.
     */
    boolean sendTrackpadMove(int dx, int dy, boolean scroll, int elapsed) {
        return send("{\"type\":\"input.move\",\"dx\":" + dx + ",\"dy\":" + dy
                + ",\"scroll\":" + scroll + ",\"elapsedMs\":" + elapsed + "}");
    }

    boolean sendTrackpadClick(boolean right) {
        return send("{\"type\":\"input.click\",\"button\":"
                + Json.quote(right ? "right" : "left") + "}");
    }

    /**
     * With a null modifier the "modifier" field is left out entirely, e.g.
     * {"type":"input.key","key":"a"}.
     */
    boolean sendKeyboardKey(String key, String modifier) {
        return send("{\"type\":\"input.key\",\"key\":" + Json.quote(key)
                + (modifier == null ? "" : ",\"modifier\":" + Json.quote(modifier)) + "}");
    }

    boolean sendKeyboardText(String text) {
        return send("{\"type\":\"input.text\",\"text\":" + Json.quote(text) + "}");
    }

    boolean sendMediaCommand(String action) {
        return send("{\"type\":\"media.command\",\"action\":" + Json.quote(action) + "}");
    }

    boolean requestMediaState() {
        return send("{\"type\":\"blackberry.media.request\"}");
    }

    /** Probes each distinct hinted host on the default port. */
    void discover(final Vector hints, final DiscoveryListener target) {
        new Thread(new Runnable() {
            public void run() {
                // Hosts already tried this run; Vector.contains uses equals, so "alpha" and
                // "Alpha" are both probed.
                Vector probed = new Vector();
                for (int i = 0; i < hints.size(); i++) {
                    String host = (String) hints.elementAt(i);
                    if (probed.contains(host)) {
                        continue;
                    }
                    probed.addElement(host);
                    try {
                        // Discovery sends no token, so /info must answer unauthenticated.
                        Object[] answer = request(host, DEFAULT_PORT, "GET", "/info", null, null);
                        String body = text(answer);
                        // A host counts only with status 200 and an "id" string; the port comes
                        // from the body, falling back to DEFAULT_PORT when absent.
                        if (status(answer) == 200 && Json.stringValue(body, "id") != null) {
                            target.onDesktopFound(new DiscoveredDesktop(
                                    Json.stringValue(body, "id"), Json.stringValue(body, "name"), host,
                                    (int) Json.longValue(body, "port", DEFAULT_PORT)));
                        }
                    } catch (Exception error) {
                        // A failing host is only logged, and the loop goes on to the next hint.
                        DebugLog.info("No WingDeck desktop at " + host + ": " + error.getMessage());
                    }
                }
                target.onDiscoveryFinished();
            }
        }, "WingDeck discovery").start();
    }

    /** Sends the desktop's pairing code to host[:port]. */
    void pair(final String address, final String pin, final PairListener target) {
        new Thread(new Runnable() {
            public void run() {
                String host = address.trim();
                try {
                    int port = DEFAULT_PORT;
                    // "alpha:9000" gives host alpha and port 9000. A colon at index 0 is not
                    // split, so the whole text stays the host. A non-numeric port throws
                    // NumberFormatException, which becomes an onPairingFailed "Could not reach"
                    // message.
                    int colon = host.indexOf(':');
                    if (colon > 0) {
                        port = Integer.parseInt(host.substring(colon + 1));
                        host = host.substring(0, colon);
                    }
                    Object[] answer = request(host, port, "POST", "/pair", null,
                            "{\"code\":" + Json.quote(pin) + "}");
                    String body = text(answer);
                    String token = Json.stringValue(body, "token");
                    if (status(answer) == 200 && token != null) {
                        target.onPaired(new WingDeckCredential(Json.stringValue(body, "id"),
                                Json.stringValue(body, "name"), host, port, token));
                        return;
                    }
                    // The desktop's own "error" text is preferred; otherwise the message carries
                    // the HTTP status, e.g. "Pairing failed (HTTP 403)."
                    String error = Json.stringValue(body, "error");
                    target.onPairingFailed(error != null ? error
                            : "Pairing failed (HTTP " + status(answer) + ").");
                } catch (Exception error) {
                    target.onPairingFailed("Could not reach " + address.trim() + ": "
                            + error.getMessage());
                }
            }
        }, "WingDeck pairing").start();
    }

    /** Downloads one artwork asset from the connected desktop. */
    void fetchArtwork(final String assetId, final ArtworkListener target) {
        // Read on the caller's thread, so a connect made after this call does not change which
        // desktop is asked.
        final WingDeckCredential source = currentCredential();
        new Thread(new Runnable() {
            public void run() {
                if (source == null) {
                    target.onArtworkFailed(assetId, "Computer is not connected");
                    return;
                }
                try {
                    Object[] answer = request(source.host, source.port, "GET",
                            "/artwork/" + assetId, source.token, null);
                    if (status(answer) == 200) {
                        // answer[1] is the raw body, handed over undecoded.
                        target.onArtwork((byte[]) answer[1], assetId);
                    } else {
                        target.onArtworkFailed(assetId,
                                "Artwork unavailable (HTTP " + status(answer) + ").");
                    }
                } catch (Exception error) {
                    target.onArtworkFailed(assetId, "Artwork could not be loaded.");
                }
            }
        }, "WingDeck artwork").start();
    }

    /**
     * Runs on the thread started by connect. Each pass opens a socket, performs the WebSocket
     * upgrade, attaches the streams and reads until failure, then waits and retries. It exits on a
     * 401, when attach or report finds it superseded, or when isCurrent fails.
     */
    private void keepConnected(WingDeckCredential target, int current) {
        int delay = 1000;
        while (isCurrent(current)) {
            StreamConnection opened = null;
            DataInputStream input = null;
            OutputStream out = null;
            try {
                opened = open(target.host, target.port);
                input = opened.openDataInputStream();
                out = opened.openOutputStream();
                // 16 random bytes give a 24-character Base64 Sec-WebSocket-Key.
                byte[] nonce = new byte[16];
                for (int i = 0; i < nonce.length; i++) {
                    nonce[i] = (byte) random.nextInt(256);
                }
                writeRequest(out, "GET", "/socket", target.address(), target.token,
                        "Upgrade: websocket\r\n"
                        + "Connection: Upgrade\r\nSec-WebSocket-Version: 13\r\n"
                        + "Sec-WebSocket-Key: " + base64(nonce) + "\r\n", null);
                // Only the status is used; the response headers are discarded.
                int status = readHead(input, new Hashtable());
                // A rejected token ends the thread without retrying; the finally block still
                // closes the socket.
                if (status == 401) {
                    DebugLog.notice("Pairing rejected by " + target.name);
                    report(current, "Pairing no longer accepted by " + target.name);
                    return;
                }
                // Any status other than 101 is treated as a lost connection and retried after the
                // delay.
                if (status != 101) {
                    throw new IOException("Unexpected HTTP " + status);
                }
                // Fails if connect ran during the handshake; the finally block then closes this
                // unused socket.
                if (!attach(current, opened, input, out)) {
                    return;
                }
                // Reset only after a successful upgrade, so a drop after a long session waits 1 s
                // again instead of the last, longer delay.
                delay = 1000;
                DebugLog.info("Connected to " + target.name);
                report(current, "Connected to " + target.name);
                // Blocks until a close frame, an IOException (including one caused by
                // closeSocket), or a generation change noticed between messages.
                readMessages(input, current);
            } catch (IOException error) {
                // A superseded thread's IOException is the expected result of closeSocket, so it
                // is not logged.
                if (isCurrent(current)) {
                    DebugLog.error("Connection to " + target.name + " lost", error);
                }
            } finally {
                // Runs on every path, including the returns above; detach clears the shared fields
                // only if they still hold this socket.
                detach(opened, input, out);
            }
            // report returns false once superseded, which ends the thread without a reconnect
            // message.
            if (!report(current, "Reconnecting to " + target.name + "\u2026")) {
                return;
            }
            try {
                Thread.sleep(delay);
            } catch (InterruptedException ignored) {
            }
            // Doubling with a cap: after a 8000 ms wait the next is min(15000, 16000) = 15000.
            delay = Math.min(MAX_RETRY_DELAY, delay * 2);
        }
    }

    /**
     * Dispatches by opcode: close ends reading, ping is answered with a pong carrying the same
     * payload, and text is applied to mediaStore. Other opcodes are ignored.
     */
    private void readMessages(DataInputStream input, int current) throws IOException {
        WebSocketMessageReader reader = new WebSocketMessageReader(input);
        while (isCurrent(current)) {
            WebSocketMessageReader.Message message = reader.read();
            // A null message from the reader is skipped, and the loop re-checks the generation.
            if (message == null) {
                continue;
            }
            if (message.opcode == 0x08) {
                return;
            }
            if (message.opcode == 0x09) {
                sendFrame(0x0A, message.payload);
            } else if (message.opcode == 0x01) {
                // apply returns null for messages that change no state; those are not forwarded.
                MediaState state = mediaStore.apply(new String(message.payload, "UTF-8"));
                MediaListener target;
                // The listener is read under the lock but invoked outside it, so a slow callback
                // does not block sendFrame, which needs the same lock.
                synchronized (this) {
                    target = mediaListener;
                }
                if (state != null && target != null) {
                    target.onMediaState(state);
                }
            }
        }
    }

    private synchronized boolean isCurrent(int current) {
        return current == generation;
    }

    /**
     * Returns false without reporting when superseded; the listener itself is called outside the
     * lock.
     */
    private boolean report(int current, String status) {
        Listener target;
        synchronized (this) {
            if (current != generation) {
                return false;
            }
            target = listener;
        }
        if (target != null) {
            target.onConnectionStatus(status);
        }
        return true;
    }

    /**
     * The generation check and the assignment share one lock hold, so connect cannot run between
     * them. Otherwise a superseded socket could be installed after closeSocket had already run.
     */
    private synchronized boolean attach(int current, StreamConnection opened, InputStream in,
            OutputStream out) {
        if (current != generation) {
            return false;
        }
        socket = opened;
        input = in;
        output = out;
        return true;
    }

    /**
     * Always closes the given streams, but clears the shared fields only when they belong to this
     * connection, so an old thread cannot wipe a newer socket. Re-entering the lock from
     * closeSocket or sendFrame is fine because Java monitors are reentrant.
     */
    private synchronized void detach(StreamConnection opened, InputStream in, OutputStream out) {
        if (opened == null) {
            return;
        }
        if (socket == opened) {
            socket = null;
            input = null;
            output = null;
        }
        close(opened, in, out);
    }

    private synchronized void closeSocket() {
        detach(socket, input, output);
    }

    /**
     * An IOException here can only come from getBytes, since sendFrame catches its own write
     * errors.
     */
    private boolean send(String json) {
        try {
            return sendFrame(0x01, json.getBytes("UTF-8"));
        } catch (IOException error) {
            return false;
        }
    }

    /** Writes one masked frame; false when no socket is connected. */
    private synchronized boolean sendFrame(int opcode, byte[] payload) {
        // Checked under the lock, so a frame is never written to a socket that detach has just
        // cleared.
        if (output == null) {
            return false;
        }
        try {
            // A frame adds at most 8 header bytes: 2 for opcode and length, 2 for an extended
            // length, and 4 for the mask.
            ByteArrayOutputStream frame = new ByteArrayOutputStream(payload.length + 8);
            // 0x80 is the FIN bit; every frame is sent unfragmented.
            frame.write(0x80 | opcode);
            if (payload.length < 126) {
                frame.write(0x80 | payload.length);
            } else {
                frame.write(0x80 | 126);
                frame.write(payload.length >> 8);
                frame.write(payload.length);
            }
            // Frames from a client must be masked; a fresh random mask is drawn for every frame.
            byte[] mask = new byte[4];
            for (int i = 0; i < mask.length; i++) {
                mask[i] = (byte) random.nextInt(256);
            }
            frame.write(mask, 0, mask.length);
            for (int i = 0; i < payload.length; i++) {
                // i & 3 cycles through mask bytes 0, 1, 2, 3 for each payload byte.
                frame.write(payload[i] ^ mask[i & 3]);
            }
            // The whole frame goes out in one write under the lock, so frames sent from different
            // threads cannot interleave.
            output.write(frame.toByteArray());
            output.flush();
            return true;
        } catch (IOException error) {
            DebugLog.error("Send failed", error);
            // Dropping the socket makes later sends return false at once. The reader thread's
            // blocked read then fails, and it reconnects if still current.
            closeSocket();
            return false;
        }
    }

    /**
     * Opens a plain TCP socket through the platform Connector with the fixed options.
     */
    private static StreamConnection open(String host, int port) throws IOException {
        return (StreamConnection) Connector.open("socket://" + host + ":" + port + SOCKET_OPTIONS);
    }

    /** One HTTP/1.1 request; returns { Integer status, byte[] body }. */
    private static Object[] request(String host, int port, String method, String path,
            String token, String body) throws IOException {
        StreamConnection connection = open(host, port);
        DataInputStream input = null;
        OutputStream out = null;
        try {
            input = connection.openDataInputStream();
            out = connection.openOutputStream();
            byte[] payload = body == null ? null : body.getBytes("UTF-8");
            // Because of Connection: close, a body without Content-Length is read until the server
            // closes the stream. Content-Type and Content-Length are sent only when there is a
            // body.
            writeRequest(out, method, path, host + ":" + port, token, "Connection: close\r\n"
                    + (payload == null ? "" : "Content-Type: application/json\r\nContent-Length: "
                            + payload.length + "\r\n"), payload);
            Hashtable headers = new Hashtable();
            int status = readHead(input, headers);
            // readHead stores header names in lower case, so this lookup matches any
            // capitalisation the server uses.
            String length = (String) headers.get("content-length");
            byte[] data;
            if (length != null) {
                data = new byte[Integer.parseInt(length.trim())];
                // readFully throws if the stream ends before the declared length is received.
                input.readFully(data);
            } else {
                ByteArrayOutputStream rest = new ByteArrayOutputStream();
                for (int c = input.read(); c >= 0; c = input.read()) {
                    rest.write(c);
                }
                data = rest.toByteArray();
            }
            return new Object[] { new Integer(status), data };
        } finally {
            close(connection, input, out);
        }
    }

    /** Closes the streams and the connection: the socket stays open until all three are closed. */
    private static void close(StreamConnection connection, InputStream in, OutputStream out) {
        // Each close has its own try, so a failure on one stream does not skip closing the rest.
        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException ignored) {
        }
        try {
            if (out != null) {
                out.close();
            }
        } catch (IOException ignored) {
        }
        try {
            connection.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Writes the request line, Host, an optional Bearer token, the caller's headers, then the
     * blank line and the body. The headers argument must be complete lines each ending in CRLF,
     * because only one CRLF is added after it to end the head.
     */
    private static void writeRequest(OutputStream out, String method, String path,
            String address, String token, String headers, byte[] payload) throws IOException {
        StringBuffer head = new StringBuffer();
        head.append(method).append(' ').append(path).append(" HTTP/1.1\r\n");
        head.append("Host: ").append(address).append("\r\n");
        if (token != null) {
            head.append("Authorization: Bearer ").append(token).append("\r\n");
        }
        head.append(headers).append("\r\n");
        // The head is sent in one write, with the payload written separately and a single flush at
        // the end.
        out.write(head.toString().getBytes("UTF-8"));
        if (payload != null) {
            out.write(payload);
        }
        out.flush();
    }

    /** Reads the status line and headers (names in lower case); returns the status code. */
    private static int readHead(InputStream input, Hashtable headers) throws IOException {
        // For "HTTP/1.1 101 Switching Protocols", start is 8 and end is 12, giving 101; for
        // "HTTP/1.1 200" with no reason phrase, end is -1 and the rest of the line is parsed.
        String statusLine = readLine(input);
        int start = statusLine.indexOf(' ');
        int end = statusLine.indexOf(' ', start + 1);
        if (start < 0) {
            throw new IOException("Not an HTTP answer.");
        }
        int status;
        try {
            status = Integer.parseInt(statusLine.substring(start + 1,
                    end < 0 ? statusLine.length() : end));
        } catch (NumberFormatException error) {
            throw new IOException("Not an HTTP answer.");
        }
        // Header lines are read until the empty line. Lines with no colon, or with a colon at
        // position 0, are skipped, and a repeated name keeps its last value.
        for (String line = readLine(input); line.length() > 0; line = readLine(input)) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(),
                        line.substring(colon + 1).trim());
            }
        }
        return status;
    }

    /**
     * Reads bytes up to LF and drops every CR; each byte becomes one char, so non-ASCII bytes are
     * not decoded as UTF-8. If the stream ends before LF, an IOException is thrown rather than
     * returning a partial line.
     */
    private static String readLine(InputStream input) throws IOException {
        StringBuffer line = new StringBuffer();
        for (int c = input.read(); c != '\n'; c = input.read()) {
            if (c < 0) {
                throw new IOException("Connection closed.");
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    private static int status(Object[] answer) {
        return ((Integer) answer[0]).intValue();
    }

    private static String text(Object[] answer) throws IOException {
        return new String((byte[]) answer[1], "UTF-8");
    }

    /**
     * Encodes 3 bytes per 4 characters, padding with '='. For bytes 0x4D 0x61, bits = 0x4D6100 and
     * the 6-bit groups 19, 22 and 4 give "TWE=". A 16-byte nonce ends with one leftover byte and
     * so with "==".
     */
    private static String base64(byte[] data) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < data.length; i += 3) {
            int bits = (data[i] & 0xFF) << 16
                    | (i + 1 < data.length ? (data[i + 1] & 0xFF) << 8 : 0)
                    | (i + 2 < data.length ? data[i + 2] & 0xFF : 0);
            out.append(BASE64.charAt(bits >> 18 & 63));
            out.append(BASE64.charAt(bits >> 12 & 63));
            out.append(i + 1 < data.length ? BASE64.charAt(bits >> 6 & 63) : '=');
            out.append(i + 2 < data.length ? BASE64.charAt(bits & 63) : '=');
        }
        return out.toString();
    }
}
