/*
 * Whenever any shared preference changes, whatever its key, the listener copies the server string
 * from the application context into PassportServer, so later server calls use the current setting.
 */
package com.ixdevio.ixdevio.lib;

import android.content.SharedPreferences;

import com.ixdevio.applications.BaseApplication;
import com.ixdevio.stuff_from_passport_lib.util.PassportServer;

class SettingsPreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener {

    final SettingsActivity activity;

    SettingsPreferenceListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // any prefs change will cause this to happen
        PassportServer.setServerString(BaseApplication.getContext().getServerString());
    }
}
