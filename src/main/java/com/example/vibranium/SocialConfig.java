package com.example.vibranium;

/** Enabled-provider gate: a provider is offered only when its client id is
 *  filled in (and, for Apple, the callback uses https). */
final class SocialConfig {
    static final String GOOGLE_WEB_CLIENT_ID = "YOUR_GOOGLE_WEB_CLIENT_ID";

    static final String APPLE_SERVICES_ID = "YOUR_APPLE_SERVICES_ID";
    static final String APPLE_CALLBACK = "https://academy.example/wp-json/app/v1/apple-callback";

    private SocialConfig() {}

    /**
     * Enabled exactly when the client id is non-empty.
     */
    static boolean googleEnabled() {
        return !GOOGLE_WEB_CLIENT_ID.isEmpty();
    }

    static boolean appleEnabled() {
        return !APPLE_SERVICES_ID.isEmpty() && APPLE_CALLBACK.startsWith("https://");
    }
}
