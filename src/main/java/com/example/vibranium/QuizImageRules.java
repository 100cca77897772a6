/*
 * Validation helpers for quiz image requests: a trimmed request id, a base64 PNG payload with or
 * without a data-URL prefix, and a download file name. Each returns null, or a fallback name,
 * instead of throwing.
 */
package com.example.vibranium;

import java.util.Locale;
import java.util.regex.Pattern;

final class QuizImageRules {
    static final int MAX_PNG_BYTES = 25 * 1024 * 1024;
    private static final String PREFIX = "data:image/png;base64,";
    private static final byte[] PNG = {(byte)0x89,0x50,0x4E,0x47,0x0D,0x0A,0x1A,0x0A};
    /**
     * Matches any character that is not a letter, digit, hyphen, underscore or dot.
     */
    private static final Pattern UNSAFE = Pattern.compile("[^\\p{L}\\p{N}\\-_.]");
    private QuizImageRules() {}

    static String normalizeRequestId(String value) {
        if (value == null) return null;
        String id = value.trim();
        // Length is checked after trimming, so a whitespace-only id becomes null.
        return id.length() < 1 || id.length() > 128 ? null : id;
    }

    static byte[] decodePng(String value) {
        if (value == null) return null;
        String encoded = value.startsWith(PREFIX) ? value.substring(PREFIX.length()) : value;
        byte[] bytes = Base64Lite.decode(encoded);
        // MAX_PNG_BYTES (25 MiB) limits the decoded bytes, not the encoded text. The first bytes
        // must then equal the PNG table.
        if (bytes == null || bytes.length < PNG.length || bytes.length > MAX_PNG_BYTES) return null;
        for (int i = 0; i < PNG.length; i++) if (bytes[i] != PNG[i]) return null;
        return bytes;
    }

    static String sanitizeFileName(String value, String requestId) {
        String fallback = "atom-quiz-" + requestId + ".png";
        if (value == null) return fallback;
        // For example, "my quiz?.PNG" becomes "my-quiz-.PNG", and nothing is trimmed because it
        // ends in "G". The suffix check is case-insensitive, so no second ".png" is added.
        String safe = UNSAFE.matcher(value).replaceAll("-").replaceAll("^[.-]+|[.-]+$", "");
        if (safe.isEmpty()) return fallback;
        if (!safe.toLowerCase(Locale.ROOT).endsWith(".png")) safe += ".png";
        // 116 + ".png" = 120 characters. Cutting can drop the original extension along with any
        // text past 116.
        return safe.length() > 120 ? safe.substring(0, 116) + ".png" : safe;
    }
}
