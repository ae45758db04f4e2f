// A stand-in for the WingDeck desktop program (NOT the real one), written for testing WingDeck
// Classic: HTTP and a WebSocket on one port as PROTOCOL.md describes, with a simulated player.
package wingdeck.desktop;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.*;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.*;
import java.util.*;

public final class WingDeckDesktop {
    private final PrintStream out;
    private final String host, name, id, code;
    private final int requestedPort;
    private final Path tokensFile;
    private final Set<String> tokens = Collections.synchronizedSet(new HashSet<String>());
    private final Map<String, File> artwork = new HashMap<String, File>();
    private final Set<Socket> open = Collections.synchronizedSet(new HashSet<Socket>());
    private final List<Socket> peers = new ArrayList<Socket>();
    private final SecureRandom random = new SecureRandom();
    private final JsonObject music, lyrics;
    private long basePos, playSince;
    private int savedVolume = -1;
    private volatile ServerSocket server;

    public static void main(String[] args) throws Exception {
        new WingDeckDesktop(args, System.out).start();
        Thread.currentThread().join();
    }

    public WingDeckDesktop(String[] args, PrintStream out) {
        this.out = out;
        String h = "127.0.0.1", n = "WingDeck Desktop", c = null, t = null, m = null;
        int p = 8731;
        for (int i = 0; i < args.length; i += 2) {
            String a = args[i], v = i + 1 < args.length ? args[i + 1] : "";
            if ("--port".equals(a)) p = Integer.parseInt(v);
            else if ("--host".equals(a)) h = v;
            else if ("--name".equals(a)) n = v;
            else if ("--code".equals(a)) c = v;
            else if ("--tokens".equals(a)) t = v;
            else if ("--media".equals(a)) m = v;
            else if ("--artwork".equals(a) && v.indexOf('=') > 0)
                artwork.put(v.substring(0, v.indexOf('=')), new File(v.substring(v.indexOf('=') + 1)));
            else throw new IllegalArgumentException("Unknown option " + a + " " + v);
        }
        host = h;
        name = n;
        requestedPort = p;
        id = "desk-" + Integer.toHexString(n.hashCode());
        code = c != null ? c : String.format("%06d", random.nextInt(1000000));
        tokensFile = t == null ? null : Paths.get(t);
        JsonObject state = new JsonObject();
        try {
            if (tokensFile != null && Files.exists(tokensFile))
                for (String line : Files.readAllLines(tokensFile, UTF_8))
                    if (line.trim().length() > 0) tokens.add(line.trim());
            if (m != null) {
                state = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(m)), UTF_8)).getAsJsonObject();
                if (state.has("state")) state = state.getAsJsonObject("state");
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        music = state.has("music") ? state.getAsJsonObject("music") : obj("isAvailable", false);
        lyrics = state.has("lyrics") ? state.getAsJsonObject("lyrics") : obj("status", "not_found");
        basePos = music.has("positionMs") ? music.get("positionMs").getAsLong() : 0;
        playSince = System.currentTimeMillis();
    }

    public void start() throws IOException {
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(host, requestedPort));
        server = s;
        log("WingDeck desktop stand-in \"" + name + "\" on " + host + ":" + port() + ", pairing code " + code);
        daemon(() -> {
            try {
                while (true) {
                    Socket c = s.accept();
                    open.add(c);
                    daemon(() -> serve(c));
                }
            } catch (IOException e) {
                // stopped
            }
        });
    }

    public int port() {
        return server == null ? -1 : server.getLocalPort();
    }

    public void stop() {
        close(server);
        synchronized (open) {
            for (Socket s : open) close(s);
            open.clear();
        }
    }

    private void serve(Socket s) {
        boolean ws = false;
        try {
            s.setSoTimeout(15000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream o = s.getOutputStream();
            String[] req = readLine(in).split(" ");
            if (req.length < 2) return;
            Map<String, String> hd = new HashMap<String, String>();
            for (String l; (l = readLine(in)).length() > 0;) {
                int k = l.indexOf(':');
                if (k > 0) hd.put(l.substring(0, k).trim().toLowerCase(Locale.ROOT), l.substring(k + 1).trim());
            }
            DataInputStream d = new DataInputStream(in);
            byte[] body = new byte[hd.containsKey("content-length") ? Integer.parseInt(hd.get("content-length")) : 0];
            d.readFully(body);
            String method = req[0], path = req[1].split("\\?")[0], auth = hd.get("authorization"), line = method + " " + path;
            boolean authed = auth != null && auth.startsWith("Bearer ") && tokens.contains(auth.substring(7).trim());
            boolean get = "GET".equals(method);
            if (get && "/info".equals(path)) {
                log(line);
                JsonObject r = identity();
                r.addProperty("port", port());
                json(o, 200, r);
            } else if ("POST".equals(method) && "/pair".equals(path)) {
                String given = null;
                try {
                    given = JsonParser.parseString(new String(body, UTF_8)).getAsJsonObject().get("code").getAsString();
                } catch (RuntimeException e) {
                    // treated as a wrong code
                }
                if (code.equals(given)) {
                    log(line + " ok");
                    JsonObject r = identity();
                    r.addProperty("token", newToken());
                    json(o, 200, r);
                } else {
                    log(line + " wrong code");
                    json(o, 403, obj("error", "Wrong pairing code."));
                }
            } else if (get && path.startsWith("/artwork/")) {
                File f = artwork.get(path.substring(9));
                int st = !authed ? 401 : f == null || !f.isFile() ? 404 : 200;
                log(line + " " + st);
                if (st == 200) send(o, 200, URLConnection.guessContentTypeFromName(f.getName().toLowerCase(Locale.ROOT)),
                    Files.readAllBytes(f.toPath()));
                else json(o, st, obj("error", st == 401 ? "Unknown token." : "Unknown asset."));
            } else if (get && "/socket".equals(path)) {
                String key = hd.get("sec-websocket-key");
                if (!authed || key == null) {
                    log(line + " " + (authed ? 400 : 401));
                    json(o, authed ? 400 : 401, obj("error", authed ? "Not an upgrade." : "Unknown token."));
                    return;
                }
                log(line + " 101");
                String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                    .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(UTF_8)));
                o.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(UTF_8));
                o.flush();
                s.setSoTimeout(0);
                ws = true;
                synchronized (this) {
                    peers.add(s);
                    text(s, message("state.snapshot", snapshot()));
                }
                readFrames(d, s);
            } else {
                log(line + " 404");
                json(o, 404, obj("error", "Not found."));
            }
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            // the connection ends
        } finally {
            if (ws) synchronized (this) { peers.remove(s); }
            open.remove(s);
            close(s);
        }
    }

    private void readFrames(DataInputStream d, Socket s) throws IOException {
        ByteArrayOutputStream msg = new ByteArrayOutputStream();
        while (true) {
            int b0 = d.readUnsignedByte(), b1 = d.readUnsignedByte(), op = b0 & 15;
            long len = b1 & 127;
            if (len == 126) len = d.readUnsignedShort();
            else if (len == 127) len = d.readLong();
            if (len < 0 || len > 1 << 24) return;
            byte[] mask = new byte[4], p = new byte[(int) len];
            if ((b1 & 128) != 0) d.readFully(mask);
            d.readFully(p);
            for (int i = 0; i < p.length; i++) p[i] ^= mask[i & 3];
            if (op == 8) {
                frame(s, 8, p);
                return;
            } else if (op == 9) {
                frame(s, 10, p);
            } else if (op <= 1) {
                msg.write(p, 0, p.length);
                if ((b0 & 128) != 0) {
                    onMessage(new String(msg.toByteArray(), UTF_8), s);
                    msg.reset();
                }
            }
        }
    }

    private void onMessage(String text, Socket s) {
        log("message " + text);
        try {
            JsonObject m = JsonParser.parseString(text).getAsJsonObject();
            String type = str(m, "type");
            if ("media.command".equals(type)) command(str(m, "action"));
            else if ("blackberry.media.request".equals(type)) synchronized (this) { text(s, compact()); }
        } catch (RuntimeException e) {
            // not a JSON object: only printed
        }
    }

    private synchronized void command(String a) {
        JsonObject changed = new JsonObject();
        int vol = music.has("volumePercent") ? music.get("volumePercent").getAsInt() : 50;
        if ("play_pause".equals(a)) {
            boolean play = !playing();
            basePos = position();
            playSince = System.currentTimeMillis();
            music.addProperty("isPlaying", play);
            changed.addProperty("isPlaying", play);
        } else if ("volume_up".equals(a) || "volume_down".equals(a)) {
            vol = Math.max(0, Math.min(100, vol + ("volume_up".equals(a) ? 5 : -5)));
            savedVolume = -1;
        } else if ("mute".equals(a)) {
            int restore = savedVolume;
            savedVolume = restore >= 0 ? -1 : vol;
            vol = restore >= 0 ? restore : 0;
        } else {
            return;
        }
        if (!changed.has("isPlaying")) {
            music.addProperty("volumePercent", vol);
            changed.addProperty("volumePercent", vol);
        }
        changed.addProperty("positionMs", position());
        JsonObject patch = message("state.patch", obj("music", changed));
        for (Socket s : peers) text(s, patch);
    }

    private boolean playing() {
        return music.has("isPlaying") && music.get("isPlaying").getAsBoolean();
    }

    private long position() {
        return basePos + (playing() ? System.currentTimeMillis() - playSince : 0);
    }

    private JsonObject snapshot() {
        JsonObject m = music.deepCopy(), state = obj("music", m);
        m.addProperty("positionMs", position());
        state.add("lyrics", lyrics.deepCopy());
        return state;
    }

    private JsonObject compact() {
        JsonObject r = obj("type", "blackberry.media.state");
        for (String k : new String[] {"title", "artist", "album", "artworkAssetId", "isAvailable", "isPlaying", "volumePercent"})
            if (music.has(k)) r.add(k, music.get(k));
        long pos = position();
        r.addProperty("positionMs", pos);
        String lyric = null, next = null, status = str(lyrics, "status");
        if (lyrics.has("lines")) {
            for (JsonElement e : lyrics.getAsJsonArray("lines")) {
                JsonObject l = e.getAsJsonObject();
                if (l.get("startMs").getAsLong() <= pos) {
                    lyric = str(l, "text");
                    next = null;
                } else if (next == null) {
                    next = str(l, "text");
                }
            }
        }
        if (lyric != null) r.addProperty("lyric", lyric);
        if (next != null) r.addProperty("nextLyric", next);
        r.addProperty("lyricStatus", status != null ? status : lyric != null || next != null ? "available" : "not_found");
        return r;
    }

    private String newToken() throws IOException {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder t = new StringBuilder();
        for (byte x : b) t.append(String.format("%02x", x & 255));
        tokens.add(t.toString());
        if (tokensFile != null)
            Files.write(tokensFile, (t + "\n").getBytes(UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return t.toString();
    }

    private JsonObject identity() {
        JsonObject r = obj("id", id);
        r.addProperty("name", name);
        return r;
    }

    private static JsonObject message(String type, JsonObject state) {
        JsonObject r = obj("type", type);
        r.add("state", state);
        return r;
    }

    private static JsonObject obj(String key, Object value) {
        JsonObject r = new JsonObject();
        r.add(key, value instanceof JsonElement ? (JsonElement) value : new Gson().toJsonTree(value));
        return r;
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    private static void json(OutputStream o, int status, JsonObject body) throws IOException {
        send(o, status, "application/json; charset=utf-8", body.toString().getBytes(UTF_8));
    }

    private static void send(OutputStream o, int st, String type, byte[] body) throws IOException {
        String reason = st == 200 ? "OK" : st == 401 ? "Unauthorized" : st == 403 ? "Forbidden"
            : st == 404 ? "Not Found" : "Bad Request";
        o.write(("HTTP/1.1 " + st + " " + reason + "\r\nContent-Type: "
            + (type == null ? "application/octet-stream" : type) + "\r\nContent-Length: "
            + body.length + "\r\nConnection: close\r\n\r\n").getBytes(UTF_8));
        o.write(body);
        o.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n';) {
            if (c < 0 || b.size() > 8192) throw new EOFException();
            if (c != '\r') b.write(c);
        }
        return new String(b.toByteArray(), UTF_8);
    }

    private void log(String line) {
        synchronized (out) {
            out.println(line);
            out.flush();
        }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "wingdeck-desktop");
        t.setDaemon(true);
        t.start();
    }

    private static void close(Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private static void frame(Socket s, int op, byte[] p) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream f = new DataOutputStream(b);
        f.write(0x80 | op);
        if (p.length < 126) f.write(p.length);
        else if (p.length < 65536) { f.write(126); f.writeShort(p.length); }
        else { f.write(127); f.writeLong(p.length); }
        f.write(p);
        synchronized (s) {
            s.getOutputStream().write(b.toByteArray());
            s.getOutputStream().flush();
        }
    }

    private static void text(Socket s, JsonObject message) {
        try {
            frame(s, 1, message.toString().getBytes(UTF_8));
        } catch (IOException e) {
            close(s);
        }
    }
}
