package com.example.vibranium;

/**
 * Base64 decoding in plain Java (java.util.Base64 needs API 26): the standard alphabet and the
 * URL-safe one, with or without padding.
 */
final class Base64Lite {
    private Base64Lite() {}

    /** Returns the decoded bytes, or null when the value is not base64. */
    static byte[] decode(String value) {
        if (value == null) return null;
        String data = value.replaceFirst("={1,2}$", "");
        // Padding, when present, must fill the last group of four.
        if (data.length() % 4 == 1 || data.length() != value.length() && value.length() % 4 != 0)
            return null;
        byte[] out = new byte[data.length() * 3 / 4];
        int buffer = 0, bits = 0, count = 0;
        for (int index = 0; index < data.length(); index++) {
            int digit = digit(data.charAt(index));
            if (digit < 0) return null;
            buffer = buffer << 6 | digit;
            bits += 6;
            if (bits >= 8) {
                bits -= 8;
                out[count++] = (byte) (buffer >> bits);
            }
        }
        return out;
    }

    private static int digit(char c) {
        if (c >= 'A' && c <= 'Z') return c - 'A';
        if (c >= 'a' && c <= 'z') return c - 'a' + 26;
        if (c >= '0' && c <= '9') return c - '0' + 52;
        if (c == '+' || c == '-') return 62;
        if (c == '/' || c == '_') return 63;
        return -1;
    }
}
