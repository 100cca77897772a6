package com.example.vibranium;

import android.content.Context;
import android.content.SharedPreferences;

/** The site login the page asked to keep, in the app's private preferences. */
final class CredentialStore {
    private final SharedPreferences preferences;

    CredentialStore(Context context) {
        preferences = context.getSharedPreferences("credentials", Context.MODE_PRIVATE);
    }

    void save(String username, String password) {
        preferences.edit().putString("username", username).putString("password", password).apply();
    }

    void clear() {
        preferences.edit().clear().apply();
    }

    /** Returns {username, password}, or null when nothing is saved. */
    String[] load() {
        String username = preferences.getString("username", null);
        String password = preferences.getString("password", null);
        return username == null || password == null ? null : new String[]{username, password};
    }
}
