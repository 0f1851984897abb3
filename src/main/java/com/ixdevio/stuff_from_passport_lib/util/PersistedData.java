/*
 * Wraps the default shared preferences with typed getters and chainable puts. Each instance opens
 * one editor when it is created. Puts, removals and increments go to that editor and reach storage
 * only when commit() is called. Getters read storage directly, so a value that was put but not
 * committed is not yet seen by the same instance's getter.
 */
package com.ixdevio.stuff_from_passport_lib.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixdevio.stuff_from_passport_lib.api.PassportApplication;

import java.util.HashSet;
import java.util.Set;

/**
 * The app's saved state in the default shared preferences. Puts are collected and written by
 * commit().
 */
public class PersistedData {
    private static final String AUTH_COOKIES = "auth_cookies";
    private static final String SHOULD_LOG_IN = "should_log_in";
    private static final String LAST_USER_NAME = "last_user_name";
    private static final String LAST_PASSWORD = "last_password";
    private static final String USER_UUID = "user_uuid";
    private static final String USER_NAME = "user_name";
    private static final String USER_PICTURE = "user_picture";
    private static final String FIRST_LOGIN = "first_login";
    private static final String RUN_COUNT = "run_count";
    private static final String COLLECTION_VIEW_COUNT = "collection_view_count";
    private static final String HINT_HAS_SEEN_ADD_POD = "hint_has_seen_add_pod";
    private static final String BANNER_DISMISSED = "banner_dismissed";

    private final SharedPreferences prefs;
    /**
     * One editor for the instance's lifetime: a chain of puts followed by commit() writes them
     * together.
     */
    private final SharedPreferences.Editor editor;

    public PersistedData() {
        prefs = PreferenceManager.getDefaultSharedPreferences(PassportApplication.getContext());
        editor = prefs.edit();
    }

    /**
     * Same as the constructor: each call gives a new instance with its own editor.
     */
    public static PersistedData makePersistedData() {
        return new PersistedData();
    }

    public void commit() {
        // Writes synchronously on the calling thread.
        editor.commit();
    }

    public Set<String> getAuthCookies() {
        // Gives an empty set when nothing is saved.
        return prefs.getStringSet(AUTH_COOKIES, new HashSet<String>());
    }

    public PersistedData putAuthCookies(Set<String> cookies) {
        editor.putStringSet(AUTH_COOKIES, cookies);
        return this;
    }

    public boolean getShouldLogIn() {
        return prefs.getBoolean(SHOULD_LOG_IN, false);
    }

    public PersistedData putShouldLogIn(boolean shouldLogIn) {
        editor.putBoolean(SHOULD_LOG_IN, shouldLogIn);
        return this;
    }

    public String getLastUserName() {
        // Gives an empty string rather than null when nothing is saved.
        return prefs.getString(LAST_USER_NAME, "");
    }

    public String getLastPassword() {
        return prefs.getString(LAST_PASSWORD, "");
    }

    public PersistedData putLastUsername(String userName) {
        editor.putString(LAST_USER_NAME, userName);
        return this;
    }

    public PersistedData putLastPassword(String password) {
        editor.putString(LAST_PASSWORD, password);
        return this;
    }

    /**
     * Clears the saved uuid, user name and picture of the user.
     */
    public PersistedData clearUserUuidUsernamePicture() {
        // Removals wait for commit() like puts; other keys, including the saved cookies and the
        // last login, are kept.
        editor.remove(USER_UUID).remove(USER_NAME).remove(USER_PICTURE);
        return this;
    }

    public PersistedData putFirstLogin(boolean firstLogin) {
        editor.putBoolean(FIRST_LOGIN, firstLogin);
        return this;
    }

    public PersistedData incrementRunCount() {
        return increment(RUN_COUNT);
    }

    public int getRunCount() {
        // Stays 0 until the first increment is committed.
        return prefs.getInt(RUN_COUNT, 0);
    }

    public PersistedData incrementCollectionViewCount() {
        return increment(COLLECTION_VIEW_COUNT);
    }

    public int getCollectionViewCount() {
        return prefs.getInt(COLLECTION_VIEW_COUNT, 0);
    }

    public boolean getHintHasSeenAddPod() {
        return prefs.getBoolean(HINT_HAS_SEEN_ADD_POD, false);
    }

    public PersistedData putHintHasSeenAddPod(boolean seen) {
        editor.putBoolean(HINT_HAS_SEEN_ADD_POD, seen);
        return this;
    }

    public boolean getBannerDismissed() {
        return prefs.getBoolean(BANNER_DISMISSED, false);
    }

    public PersistedData putBannerDismissed(boolean dismissed) {
        editor.putBoolean(BANNER_DISMISSED, dismissed);
        return this;
    }

    private PersistedData increment(String key) {
        // Reads the committed value, so two increments of the same key before one commit add 1,
        // not 2: with a run count of 3, incrementing twice and then committing gives 4.
        editor.putInt(key, prefs.getInt(key, 0) + 1);
        return this;
    }
}
