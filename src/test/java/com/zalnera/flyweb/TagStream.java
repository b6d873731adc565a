/*
 * Builds a page body for tests, each call writing a one-byte marker and any value, then returning
 * this so calls chain. Markers are offsets: open(4) writes 64, s(1, v) writes 81 and then a UTF
 * string, i(0, n) writes 60 and then an int, b(2, n) writes 22 and then a byte, and flag(1) writes
 * 41. body() appends -26 and returns everything written so far, so calling it twice adds the end
 * byte twice.
 */
package com.zalnera.flyweb;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Test helper: writes a page body in the gateway's tag stream. */
final class TagStream {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);

    TagStream tag(int tag) throws IOException {
        out.writeByte(tag);
        return this;
    }

    TagStream text(String text) throws IOException {
        out.writeByte(0);
        out.writeUTF(text);
        return this;
    }

    /** Opens a tag with attributes; the slots follow and end() closes the block. */
    TagStream open(int tag) throws IOException {
        return tag(tag + 60);
    }

    TagStream s(int slot, String value) throws IOException {
        out.writeByte(80 + slot);
        out.writeUTF(value);
        return this;
    }

    TagStream i(int slot, int value) throws IOException {
        out.writeByte(60 + slot);
        out.writeInt(value);
        return this;
    }

    TagStream b(int slot, int value) throws IOException {
        out.writeByte(20 + slot);
        out.writeByte(value);
        return this;
    }

    TagStream flag(int slot) throws IOException {
        return tag(40 + slot);
    }

    TagStream ints(int... values) throws IOException {
        out.writeByte(0);
        out.writeInt(values.length);
        for (int v : values) {
            out.writeInt(v);
        }
        return this;
    }

    TagStream end() throws IOException {
        return tag(-1);
    }

    byte[] body() throws IOException {
        out.writeByte(-26);
        return bytes.toByteArray();
    }
}
