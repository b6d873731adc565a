package com.zalnera.flyweb;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Turns the gateway's picture text (Base64) back into the picture's bytes.
 */
class ImageDecoder {

    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    /**
     * White space between groups is skipped. Any other character outside the alphabet, a
     * missing character in the last group or data after the '=' padding throws IOException.
     */
    static byte[] decode(String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(text.length() * 3 / 4);
        int bits = 0;
        int count = 0;
        int padding = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == ' ' || c == '\n' || c == '\r' || c == '\t') {
                continue;
            }
            if (c == '=') {
                padding++;
                bits <<= 6;
                count++;
            } else {
                int value = ALPHABET.indexOf(c);
                if (value < 0 || padding > 0) {
                    throw new IOException("bad picture data");
                }
                bits = (bits << 6) | value;
                count++;
            }
            if (count == 4) {
                if (padding > 2) {
                    throw new IOException("bad picture data");
                }
                out.write(bits >> 16);
                if (padding < 2) {
                    out.write(bits >> 8);
                }
                if (padding < 1) {
                    out.write(bits);
                }
                bits = 0;
                count = 0;
            }
        }
        if (count != 0) {
            throw new IOException("bad picture data");
        }
        return out.toByteArray();
    }
}
