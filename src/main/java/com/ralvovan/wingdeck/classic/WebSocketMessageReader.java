/*
 * Reads WebSocket frames from a data stream and turns them into messages. Control frames come back
 * at once with their payload; text messages are gathered across continuation frames in a buffer
 * that, with the fragmented flag, persists between calls. A call that reads only part of a
 * message, or a message that is not kept, returns null, so callers keep calling read until a
 * message appears. Frames are unmasked while being copied, in chunks of the shared 1 KB buffer.
 */
package com.ralvovan.wingdeck.classic;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

final class WebSocketMessageReader {
    /**
     * Upper bound for a whole reassembled text message; larger messages are read and discarded.
     */
    static final int MAX_TEXT_BYTES = 256 * 1024;
    /**
     * Upper bound for a single frame's declared length, checked before the length is narrowed to
     * int.
     */
    private static final int MAX_FRAME_BYTES = 2 * 1024 * 1024;

    static final class Message {
        final int opcode;
        final byte[] payload;

        Message(int opcode, byte[] payload) {
            this.opcode = opcode;
            this.payload = payload;
        }
    }

    private final DataInputStream input;
    private final byte[] buffer = new byte[1024];
    private ByteArrayOutputStream text;
    private boolean fragmented;

    WebSocketMessageReader(DataInputStream input) {
        this.input = input;
    }

    Message read() throws IOException {
        int first = input.readUnsignedByte();
        int second = input.readUnsignedByte();
        boolean fin = (first & 0x80) != 0;
        int opcode = first & 0x0F;
        boolean control = opcode >= 0x08;
        // The 7-bit length is used as-is up to 125; 126 means a 16-bit length follows and 127 a
        // 64-bit one. For example a second byte of 0xFE means masked, then two length bytes.
        long length = second & 0x7F;

        if (length == 126) {
            length = input.readUnsignedShort();
        } else if (length == 127) {
            length = input.readLong();
        }
        // Rejects set reserved bits, a 64-bit length that reads as negative, frames over the cap,
        // and control frames that are fragmented or carry more than 125 bytes.
        if ((first & 0x70) != 0 || length < 0 || length > MAX_FRAME_BYTES ||
                (control && (!fin || length > 125))) {
            throw new IOException("Invalid WebSocket frame.");
        }
        // Opcode 0 is a continuation and is only valid while a text or binary message is still
        // open; a new data opcode while one is open is also rejected.
        if (opcode == 0 && !fragmented) {
            throw new IOException("Unexpected continuation.");
        }
        if (!control && opcode != 0 && fragmented) {
            throw new IOException("Incomplete WebSocket message.");
        }

        byte[] mask = null;
        if ((second & 0x80) != 0) {
            mask = new byte[4];
            input.readFully(mask);
        }
        // Only the first frame of a data message resets state, so control frames arriving between
        // fragments leave the partial text intact; non-text data gets no buffer and is skipped.
        if (!control && opcode != 0) {
            text = opcode == 0x01 ? new ByteArrayOutputStream() : null;
            fragmented = !fin;
        }
        // Oversized text messages are still consumed but their payload is dropped
        if (text != null && !control && text.size() + length > MAX_TEXT_BYTES) {
            text = null;
        }

        byte[] controlPayload = control ? new byte[(int) length] : null;
        for (int offset = 0; offset < length;) {
            int count = (int) Math.min(buffer.length, length - offset);
            input.readFully(buffer, 0, count);
            if (mask != null) {
                for (int i = 0; i < count; i += 1) {
                    // The mask byte is picked by absolute offset, so chunking keeps its phase:
                    // payload byte 1025 uses mask[1025 & 3], mask[1].
                    buffer[i] = (byte) (buffer[i] ^ mask[(offset + i) & 3]);
                }
            }
            if (control) {
                System.arraycopy(buffer, 0, controlPayload, offset, count);
            } else if (text != null) {
                text.write(buffer, 0, count);
            }
            offset += count;
        }
        if (control) {
            return new Message(opcode, controlPayload);
        }
        // A non-final data frame has been absorbed into the buffer, so there is nothing to return
        // yet.
        if (!fin) {
            return null;
        }
        fragmented = false;
        if (text == null) {
            return null;
        }
        // A finished text message is always returned with opcode 0x01, whatever opcode its frames
        // carried.
        byte[] completed = text.toByteArray();
        text = null;
        return new Message(0x01, completed);
    }
}
