/*
 * Decodes the middle, payload section of a dot-separated three-part token into JSON and checks its
 * claims. decodePayload returns null for any malformed input, and validate treats null as
 * "malformed". Otherwise validate returns the name of the first failed check, in the order issuer,
 * audience, expiry, nonce, or null when all pass.
 */
package com.example.vibranium;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class IdToken {
    private static final long CLOCK_SKEW_SECONDS = 60;

    private IdToken() { }

    static JSONObject decodePayload(String token) {
        if (token == null) return null;
        // Limit -1 keeps trailing empty parts, so "h.p." still splits into three parts while "h.p"
        // gives two and is rejected.
        String[] parts = token.split("\\.", -1);
        if (parts.length != 3 || parts[1].isEmpty()) return null;
        try {
            byte[] payload = Base64Lite.decode(parts[1]);
            if (payload == null) return null;
            return new JSONObject(new String(payload, StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            return null;
        }
    }

    static String validate(JSONObject payload,
                           List<String> acceptedIssuers,
                           String expectedAudience,
                           String expectedNonce,
                           long nowSeconds) {
        if (payload == null) return "malformed";

        if (!acceptedIssuers.contains(payload.optString("iss", ""))) {
            return "issuer";
        }

        Object rawAudience = payload.opt("aud");
        boolean audienceMatches;
        // aud may be a single value or an array; an array matches if any element equals the
        // expected audience.
        if (rawAudience instanceof JSONArray) {
            JSONArray audience = (JSONArray) rawAudience;
            audienceMatches = false;
            for (int i = 0; i < audience.length(); i++) {
                if (expectedAudience.equals(audience.optString(i))) audienceMatches = true;
            }
        } else {
            audienceMatches = expectedAudience.equals(rawAudience);
        }
        if (!audienceMatches) return "audience";

        // A missing exp counts as expired; with now at 1000, exp 940 still passes and exp 939
        // fails.
        if (!payload.has("exp")) return "expired";
        long expiry = payload.optLong("exp", -1);
        // Tolerate a small clock difference between issuer and device
        if (expiry < nowSeconds - CLOCK_SKEW_SECONDS) return "expired";

        // The nonce is checked only when the caller supplies one; a token without a nonce then
        // fails.
        if (expectedNonce != null) {
            String nonce = payload.optString("nonce", null);
            if (!expectedNonce.equals(nonce)) return "nonce";
        }
        return null;
    }
}
