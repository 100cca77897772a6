/*
 * Unit tests, run without an Android activity, of BridgeRouter's sender checks and value-shape
 * checks, IdToken's payload decoding and claim checks, and QuizImageRules' PNG decoding and name
 * cleaning. Each test calls the static methods directly and compares the results or nulls. In
 * every route call, the three booleans after the value are internal origin, embed player and main
 * frame, in that order.
 */
package com.example.vibranium;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** The rules the web bridge rests on: message routing, and the decoding of tokens and images. */
public class BridgeRulesTest {
    /**
     * Parses JSON text so each message value can be written inline.
     */
    private static JSONObject object(String json) throws Exception {
        return new JSONObject(json);
    }

    @Test
    public void originsAndFramesLimitWhatAMessageReaches() throws Exception {
        JSONObject social = object("{\"action\":\"social\",\"provider\":\"google\"}");
        // An internal, main-frame social request with a known provider yields socialLogin; the
        // next two lines change only the frame, then only the origin kind, and both get null.
        assertEquals("socialLogin", BridgeRouter.route("atomAuth", social, true, false, true).type);
        assertNull("atomAuth from a subframe", BridgeRouter.route("atomAuth", social, true, false, false));
        assertNull("embed players reach no auth", BridgeRouter.route("atomAuth", social, false, true, true));
        // Senders that are embed players get only tapFeedback and vibVideoFullscreen, so atomQuiz
        // from one is dropped.
        assertNull(BridgeRouter.route("atomQuiz", true, false, true, true));
        assertEquals("tap", BridgeRouter.route("tapFeedback", null, false, true, false).type);
        assertEquals(true, BridgeRouter.route("vibVideoFullscreen", true, false, true, false).flag);
        // When internal and embed are both false, route returns null before it looks at the name,
        // so even tapFeedback is dropped.
        assertNull("neither internal nor embed", BridgeRouter.route("tapFeedback", null, false, false, true));
        assertNull(BridgeRouter.route("vibDiagnostics", "log", true, false, true));
    }

    @Test
    public void valuesOfTheWrongShapeAreIgnored() throws Exception {
        assertNull(BridgeRouter.route("atomQuiz", "true", true, false, true));
        assertNull(BridgeRouter.route("vibLoadingState", object("{\"label\":\"x\"}"), true, false, true));
        // A loading message without a label still routes, and its text keeps the empty default
        // rather than null.
        assertEquals("", BridgeRouter.route("vibLoadingState", object("{\"loading\":true}"), true, false, true).text);
        assertNull(BridgeRouter.route("atomStudentName", 7, true, false, true));
        assertNull(BridgeRouter.route("atomSaveQuizImage", "data:image/png;base64,", true, false, true));
        assertNull(BridgeRouter.route("atomAuth", object("{\"action\":\"social\",\"provider\":\"facebook\"}"), true, false, true));
        // A save needs username and password both as strings; with only one of them the message is
        // ignored.
        assertNull(BridgeRouter.route("atomAuth", object("{\"action\":\"save\",\"username\":\"sara\"}"), true, false, true));
        assertNull(BridgeRouter.route("atomAuth", object("{\"action\":\"delete\"}"), true, false, true));
        assertEquals("clear", BridgeRouter.route("atomAuth", object("{\"action\":\"clear\"}"), true, false, true).op);
    }

    @Test
    public void idTokenPayloadsAreUrlSafeBase64AndTheirClaimsAreChecked() throws Exception {
        // With these claims the URL-safe encoding contains a '-', as the next assertion checks, so
        // decodePayload has to accept that alphabet; aud is an array that holds the app's id.
        String claims = "{\"iss\":\"https://appleid.apple.com\",\"aud\":[\"other\",\"app\"],\"exp\":1000,\"nonce\":\"n~?>\"}";
        String payload = Base64.getUrlEncoder().withoutPadding().encodeToString(claims.getBytes(StandardCharsets.UTF_8));
        assertTrue("uses the URL-safe alphabet", payload.contains("-"));
        JSONObject decoded = IdToken.decodePayload("h." + payload + ".s");
        assertEquals("n~?>", decoded.getString("nonce"));
        List<String> apple = List.of("https://appleid.apple.com");
        // exp is 1000: validation passes at 1050 and reports expired at 1061, so these cases allow
        // more than 50 and fewer than 61 seconds past exp.
        assertNull(IdToken.validate(decoded, apple, "app", "n~?>", 1050));
        assertEquals("expired", IdToken.validate(decoded, apple, "app", "n~?>", 1061));
        // audience fails when the expected id is not in the aud array, issuer fails when iss is
        // not in the allowed list, and nonce fails on a mismatch.
        assertEquals("audience", IdToken.validate(decoded, apple, "web", "n~?>", 1000));
        assertEquals("issuer", IdToken.validate(decoded, List.of("accounts.google.com"), "app", null, 1000));
        assertEquals("nonce", IdToken.validate(decoded, apple, "app", "other", 1000));
        // An illegal character in the payload, or a token with no third part, makes decodePayload
        // return null.
        assertNull(IdToken.decodePayload("h." + payload + "!.s"));
        assertNull(IdToken.decodePayload("h." + payload));
        // validate reports malformed when it is handed the null from an undecodable payload.
        assertEquals("malformed", IdToken.validate(IdToken.decodePayload("h.$$.s"), apple, "app", null, 0));
    }

    @Test
    public void quizImagesArePaddedStandardBase64PngsWithSafeNames() {
        // decodePng accepts these bytes as a PNG, both with and without the data URL prefix in
        // front of the base64.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, (byte) 0xFB, (byte) 0xFF};
        String encoded = Base64.getEncoder().encodeToString(png);
        assertArrayEquals(png, QuizImageRules.decodePng("data:image/png;base64," + encoded));
        assertArrayEquals(png, QuizImageRules.decodePng(encoded));
        assertNull("not a PNG", QuizImageRules.decodePng(Base64.getEncoder().encodeToString("GIF89a-----".getBytes())));
        // Dropping the last character leaves a length that no longer fills the padded final group,
        // so decoding returns null.
        assertNull("broken padding", QuizImageRules.decodePng(encoded.substring(0, encoded.length() - 1)));
        // The path part and the space are turned into a plain name ending in .png; when nothing
        // usable is left, the name falls back to atom-quiz- plus the request id.
        assertEquals("a-b.png", QuizImageRules.sanitizeFileName("../a b", "q1"));
        assertEquals("atom-quiz-q1.png", QuizImageRules.sanitizeFileName("...", "q1"));
        // A request id that is only blanks normalizes to null.
        assertNull(QuizImageRules.normalizeRequestId("   "));
    }
}
