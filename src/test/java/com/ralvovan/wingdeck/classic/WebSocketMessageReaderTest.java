/*
 * Builds raw WebSocket frames by hand, concatenates them into one DataInputStream, and checks what
 * WebSocketMessageReader.read() yields for each. A complete text or control frame comes back as a
 * Message. A fragment still waiting for its end, or a dropped oversized or binary message, gives
 * null. Malformed input must throw an IOException with a specific message.
 */
package com.ralvovan.wingdeck.classic;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import org.junit.Test;

public class WebSocketMessageReaderTest {
    /**
     * The first byte is passed through as given, so 0x81 means final text frame. Lengths below 126
     * fit in the second byte, up to 65535 use marker 126 plus 16 bits, and larger ones use marker
     * 127 plus 64 bits, all big-endian. For example, 300 bytes is written as 126, 0x01, 0x2C.
     */
    private static byte[] frame(int first, byte[] payload, boolean masked) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(first);
        int maskBit = masked ? 0x80 : 0;
        if (payload.length < 126) {
            out.write(maskBit | payload.length);
        } else if (payload.length < 65536) {
            out.write(maskBit | 126);
            // write(int) keeps only the low 8 bits, so the shift picks out the high byte.
            out.write(payload.length >> 8);
            out.write(payload.length);
        } else {
            out.write(maskBit | 127);
            for (int shift = 56; shift >= 0; shift -= 8) {
                // A 3 MiB payload (0x300000) comes out as 00 00 00 00 00 30 00 00.
                out.write((int) ((long) payload.length >> shift));
            }
        }
        byte[] mask = {(byte) 0x9A, 0x13, 0x7F, (byte) 0xC4};
        if (masked) {
            out.write(mask, 0, 4);
        }
        for (int i = 0; i < payload.length; i++) {
            // Masked payload bytes are XORed with the fixed four-byte key, cycling with i & 3.
            out.write(masked ? payload[i] ^ mask[i & 3] : payload[i]);
        }
        return out.toByteArray();
    }

    private static WebSocketMessageReader reader(byte[]... frames) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] f : frames) {
            out.write(f, 0, f.length);
        }
        return new WebSocketMessageReader(new DataInputStream(new ByteArrayInputStream(out.toByteArray())));
    }

    private static String text(WebSocketMessageReader.Message message) throws IOException {
        // Every text message, including one joined from fragments, must carry opcode 0x01.
        assertEquals(0x01, message.opcode);
        return new String(message.payload, "UTF-8");
    }

    @Test
    public void readsMaskedAndLongTextFrames() throws IOException {
        String longText = new String(new char[300]).replace('\0', 'x');
        WebSocketMessageReader reader = reader(frame(0x81, "h\u00e9llo".getBytes("UTF-8"), true),
                frame(0x81, longText.getBytes("UTF-8"), false));
        assertEquals("h\u00e9llo", text(reader.read()));
        assertEquals(longText, text(reader.read()));
    }

    @Test
    public void joinsFragmentsAroundAControlFrame() throws IOException {
        WebSocketMessageReader reader = reader(frame(0x01, "{\"a\":".getBytes(), true),
                frame(0x89, "ping".getBytes(), true), frame(0x80, "1}".getBytes(), true));
        // The unfinished text fragment gives null. The ping in the middle is returned on its own,
        // and the final 0x80 continuation completes the joined JSON.
        assertNull(reader.read());
        WebSocketMessageReader.Message ping = reader.read();
        assertEquals(0x09, ping.opcode);
        assertEquals("ping", new String(ping.payload));
        assertEquals("{\"a\":1}", text(reader.read()));
    }

    @Test
    public void dropsOversizedAndBinaryMessagesButKeepsReading() throws IOException {
        WebSocketMessageReader reader = reader(
                frame(0x81, new byte[WebSocketMessageReader.MAX_TEXT_BYTES + 1], false),
                frame(0x82, new byte[10], false), frame(0x81, "ok".getBytes(), false));
        // A text one byte over the limit and a binary frame each give null. Reading "ok"
        // afterwards shows that the dropped payloads were consumed and the stream stayed aligned.
        assertNull(reader.read());
        assertNull(reader.read());
        assertEquals("ok", text(reader.read()));
    }

    @Test
    public void rejectsBadFrames() throws IOException {
        String invalid = "Invalid WebSocket frame.";
        // In order, the cases are: a reserved bit set (0x40); a ping longer than 125 bytes; a ping
        // without FIN; a binary payload of 3 MiB, rejected rather than dropped; a continuation
        // with nothing to continue; a new text frame inside an unfinished message; and a frame
        // declaring 5 bytes but carrying one, expected to throw with a null message.
        Object[][] bad = {
            {invalid, frame(0xC1, "x".getBytes(), false)},
            {invalid, frame(0x89, new byte[126], false)},
            {invalid, frame(0x09, new byte[1], false)},
            {invalid, frame(0x82, new byte[3 * 1024 * 1024], false)},
            {"Unexpected continuation.", frame(0x80, "x".getBytes(), false)},
            {"Incomplete WebSocket message.", frame(0x01, "x".getBytes(), false),
                frame(0x81, "y".getBytes(), false)},
            {null, new byte[] {(byte) 0x81, 5, 'a'}},
        };
        for (int i = 0; i < bad.length; i++) {
            // Each row holds the expected message followed by one or more frames. Every frame
            // except the last is read with its result ignored, and only the last read must throw.
            byte[][] frames = new byte[bad[i].length - 1][];
            for (int f = 0; f < frames.length; f++) {
                frames[f] = (byte[]) bad[i][f + 1];
            }
            WebSocketMessageReader reader = reader(frames);
            for (int f = 0; f < frames.length - 1; f++) {
                reader.read();
            }
            try {
                reader.read();
                fail("case " + i + " was accepted");
            } catch (IOException expected) {
                assertEquals("case " + i, bad[i][0], expected.getMessage());
            }
        }
    }
}
