/*
 * Runs a social sign-in for one tab at a time, with busy blocking a new start until the current
 * attempt ends. The Google path asks Credential Manager for an ID token bound to a random nonce,
 * checks it with IdToken.validate and sends it on. The Apple path opens the authorize URL outside
 * the app and stores the tab and nonce under a random state. onCallback later matches that state,
 * checks the token against the hashed nonce and sends it with the raw nonce and the user's name.
 * sendToSite and finish move results back to the main thread, where busy is cleared and the login
 * URL or an error reaches the Host.
 */
package com.example.vibranium;

import android.app.Activity;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

/**
 * Social sign-in: Google through Credential Manager, Apple through the web
 * authorize flow opened externally and returned via a deep-link callback.
 * The ID token is checked locally, then sent to the site, whose returned
 * login URL is loaded into the requesting tab.
 */
final class SocialAuth {
    /**
     * Callbacks the UI supplies. loadLoginUrl and showError are called from main-handler posts,
     * except the unsupported-provider error in start, which runs on the caller's thread.
     */
    interface Host {
        Activity activity();
        void loadLoginUrl(int tab, String url);
        void showError(String message);
        void openExternal(Uri url);
    }

    /**
     * Both forms of the issuer string are accepted as the token's iss value.
     */
    private static final List<String> GOOGLE_ISSUERS =
            Arrays.asList("https://accounts.google.com", "accounts.google.com");
    private static final List<String> APPLE_ISSUERS =
            Arrays.asList("https://appleid.apple.com");
    /**
     * 5 * 60 * 1000 = 300000 ms is how long an Apple request waits for its callback before its
     * state is dropped and busy is cleared.
     */
    private static final long APPLE_TIMEOUT_MS = 5 * 60 * 1000L;

    private final Host host;
    private final ExecutorService executor;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final SecureRandom random = new SecureRandom();
    /**
     * Apple requests awaiting a callback, keyed by the state sent in the authorize URL. An entry
     * leaves the map on callback or on timeout.
     */
    private final Map<String, PendingApple> pendingApple = new HashMap<>();
    /**
     * start ignores requests while this is set. It is cleared by finish, by a successful site
     * exchange or by the Apple timeout.
     */
    private boolean busy;

    SocialAuth(Host host, ExecutorService executor) {
        this.host = host;
        this.executor = executor;
    }

    /**
     * An unknown or disabled provider shows the generic error without setting busy.
     */
    void start(String provider, int tab) {
        if (busy) return;
        if (provider.equals("google") && SocialConfig.googleEnabled()) {
            startGoogle(tab);
        } else if (provider.equals("apple") && SocialConfig.appleEnabled()) {
            startApple(tab);
        } else {
            host.showError("تعذر تسجيل الدخول. حاول مرة أخرى.");
        }
    }

    /**
     * Each byte becomes two hex characters, so randomHex(16) yields 32. %02x on a negative byte
     * prints its unsigned value, so -1 becomes "ff".
     */
    private String randomHex(int bytes) {
        byte[] buf = new byte[bytes];
        random.nextBytes(buf);
        StringBuilder sb = new StringBuilder();
        for (byte b : buf) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /**
     * Returns 64 lowercase hex characters. Any checked exception from the digest or the encoding
     * is rethrown unchecked.
     */
    private static String sha256Hex(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- Google (Credential Manager one-tap) ----------------------------

    private void startGoogle(int tab) {
        // Set before the async request, so a second start is ignored until the callback path ends
        // the attempt.
        busy = true;
        String nonce = randomHex(16); // hex: safe as an opaque JWT claim, no encoding concerns
        // With filtering off, any Google account on the device can be offered, not only accounts
        // that signed in before.
        GetGoogleIdOption option = new GetGoogleIdOption.Builder()
                .setServerClientId(SocialConfig.GOOGLE_WEB_CLIENT_ID)
                .setFilterByAuthorizedAccounts(false)
                .setNonce(nonce)
                .build();
        GetCredentialRequest request = new GetCredentialRequest.Builder()
                .addCredentialOption(option)
                .build();

        // The callback runs on executor, so it never touches the UI directly; finish and
        // sendToSite post back to the main thread.
        CredentialManager.create(host.activity()).getCredentialAsync(
                host.activity(),
                request,
                new CancellationSignal(),
                executor,
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onResult(GetCredentialResponse result) {
                        // Any credential that is not a Google ID token ends the attempt silently,
                        // clearing busy with no message.
                        if (!(result.getCredential() instanceof CustomCredential)
                                || !GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                                .equals(result.getCredential().getType())) {
                            finish(null);
                            return;
                        }
                        CustomCredential credential = (CustomCredential) result.getCredential();
                        GoogleIdTokenCredential googleCred =
                                GoogleIdTokenCredential.createFrom(credential.getData());
                        String idToken = googleCred.getIdToken();

                        // The expected nonce is the raw value given to setNonce, and the time is
                        // in seconds to match JWT time claims. A non-null result is treated as a
                        // rejection.
                        String problem = IdToken.validate(
                                IdToken.decodePayload(idToken),
                                GOOGLE_ISSUERS,
                                SocialConfig.GOOGLE_WEB_CLIENT_ID,
                                nonce,
                                System.currentTimeMillis() / 1000);
                        if (problem != null) {
                            finish("تعذر تسجيل الدخول. حاول مرة أخرى.");
                            return;
                        }
                        JSONObject payload = tokenPayload("google", idToken, null, null);
                        sendToSite(tab, payload);
                    }

                    @Override
                    public void onError(GetCredentialException e) {
                        // A user cancellation ends the attempt without a message; any other error
                        // shows the generic one.
                        boolean cancelled = e instanceof GetCredentialCancellationException;
                        finish(cancelled ? null : "تعذر تسجيل الدخول. حاول مرة أخرى.");
                    }
                });
    }

    // ---- Apple (external browser + form_post callback) --------------------

    private static final class PendingApple {
        int tab;
        String rawNonce;
        String nonceHash;
    }

    private void startApple(int tab) {
        busy = true;
        PendingApple pending = new PendingApple();
        pending.tab = tab;
        pending.rawNonce = randomHex(16);
        // Apple is sent only the hash. The raw nonce is kept so it can go to the site in the
        // payload.
        pending.nonceHash = sha256Hex(pending.rawNonce);
        String state = randomHex(16);
        pendingApple.put(state, pending);

        // With form_post, Apple posts the result to APPLE_CALLBACK rather than appending it to a
        // redirect. onCallback reads state, error, id_token and user from the deep link's query
        // parameters.
        Uri authorizeUrl = new Uri.Builder()
                .scheme("https")
                .authority("appleid.apple.com")
                .path("/auth/authorize")
                .appendQueryParameter("client_id", SocialConfig.APPLE_SERVICES_ID)
                .appendQueryParameter("redirect_uri", SocialConfig.APPLE_CALLBACK)
                .appendQueryParameter("response_type", "code id_token")
                .appendQueryParameter("response_mode", "form_post")
                .appendQueryParameter("scope", "name email")
                .appendQueryParameter("state", state)
                .appendQueryParameter("nonce", pending.nonceHash)
                .build();
        host.openExternal(authorizeUrl);

        // Only clears busy if the state is still pending. If onCallback already removed it, this
        // does nothing, so a finished attempt is not disturbed.
        main.postDelayed(() -> {
            if (pendingApple.remove(state) != null) busy = false;
        }, APPLE_TIMEOUT_MS);
    }

    /** @return true if the intent was an Apple social callback we consumed. */
    boolean onCallback(Uri data) {
        // Links with another scheme or host return false so other handlers can take them.
        if (data == null
                || !"atomacademy".equalsIgnoreCase(data.getScheme())
                || !"apple-callback".equals(data.getHost())) {
            return false;
        }
        String state = data.getQueryParameter("state");
        // Removing the entry makes each state usable once. An unknown, repeated or expired state
        // returns false and leaves busy unchanged.
        PendingApple pending = state != null ? pendingApple.remove(state) : null;
        if (pending == null) return false;

        String error = data.getQueryParameter("error");
        // A user cancel ends the attempt silently; any other error shows the generic message.
        if (error != null) {
            finish("user_cancelled_authorize".equals(error)
                    ? null
                    : "تعذر تسجيل الدخول. حاول مرة أخرى.");
            return true;
        }

        String idToken = data.getQueryParameter("id_token");
        String problem = IdToken.validate(
                IdToken.decodePayload(idToken),
                APPLE_ISSUERS,
                SocialConfig.APPLE_SERVICES_ID,
                pending.nonceHash, // Apple was sent the hashed nonce, so the claim holds the hash
                System.currentTimeMillis() / 1000);
        if (problem != null) {
            finish("تعذر تسجيل الدخول. حاول مرة أخرى.");
            return true;
        }
        String fullName = appleFullName(data.getQueryParameter("user"));
        // Unlike the Google path, the raw nonce goes in the payload next to a token whose claim
        // holds its hash.
        JSONObject payload = tokenPayload("apple", idToken, pending.rawNonce, fullName);
        sendToSite(pending.tab, payload);
        return true;
    }

    /** The `user` parameter may be missing; when present its shape is
     *  {"name":{"firstName":...,"lastName":...},...}. */
    static String appleFullName(String userJson) {
        // For example, {"name":{"firstName":"A"}} gives "A", because trim drops the joining space.
        // A missing name or malformed JSON gives "".
        if (userJson == null || userJson.isEmpty()) return "";
        try {
            JSONObject name = new JSONObject(userJson).optJSONObject("name");
            if (name == null) return "";
            return (name.optString("firstName", "") + " " + name.optString("lastName", ""))
                    .trim();
        } catch (Exception ignored) {
            return "";
        }
    }

    private static JSONObject tokenPayload(String provider, String idToken,
                                           String nonce, String fullName) {
        try {
            // The nonce key is left out when nonce is null, as on the Google path. full_name is
            // always present, as "" when no name is given.
            JSONObject payload = new JSONObject()
                    .put("provider", provider)
                    .put("id_token", idToken);
            if (nonce != null) payload.put("nonce", nonce);
            payload.put("full_name", fullName != null ? fullName : "");
            return payload;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- Shared site exchange ---------------------------------------------

    private void sendToSite(int tab, JSONObject payload) {
        // SiteLogin.post runs on executor and its result is handled on the main thread. Success
        // clears busy and loads the URL into the tab that started the sign-in; failure shows
        // result.message through finish.
        executor.execute(() -> {
            SiteLogin.Result result = SiteLogin.post(payload);
            main.post(() -> {
                if (result.ok()) {
                    busy = false;
                    host.loadLoginUrl(tab, result.loginUrl);
                } else {
                    finish(result.message);
                }
            });
        });
    }

    /**
     * Posting keeps every change to busy on the main thread, even when called from the Credential
     * Manager executor. A null error ends the attempt silently.
     */
    private void finish(String error) {
        main.post(() -> {
            busy = false;
            if (error != null) host.showError(error);
        });
    }
}
