/*
 * Shows the server address the application currently uses and lets the user edit it. Save stores
 * the address under SERVER_URL_PREF. Log out ends the session and restarts the app at
 * HomeScreenActivity in a new task. A shared-preference listener is registered in onCreate and
 * removed in onDestroy, so its lifetime matches the activity.
 */
package com.ixdevio.ixdevio.lib;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.ixdevio.activity.bases.ActivityBasedIxdevioActivity;
import com.ixdevio.applications.BaseApplication;
import com.ixdevio.ixdevio.IxdevioApplication;
import com.ixdevio.views.HeaderBarView;

/**
 * The app's settings: the server's address, and logging out.
 */
public class SettingsActivity extends ActivityBasedIxdevioActivity {
    /**
     * Kept here because the preferences hold their listeners weakly.
     */
    private final SettingsPreferenceListener preferenceListener = new SettingsPreferenceListener(this);
    /**
     * The edit box for the server address, read when Save is tapped.
     */
    private EditText serverView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.settings_title));
        setContentView(R.layout.activity_settings);
        getHeaderBar().addViewToLeft(HeaderBarView.makePulloutMenuButton(this));
        // Must be paired with the unregister call in onDestroy, or the default preferences would
        // keep calling a destroyed activity's listener.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(preferenceListener);

        serverView = (EditText) findViewById(R.id.settings_server_url);
        // Filled from the application's current server string, not read directly from the
        // preference.
        serverView.setText(BaseApplication.getContext().getServerString());
        findViewById(R.id.settings_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed text is written as it is, even when empty. commit writes
                // synchronously, so the value is stored before the toast appears.
                PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this).edit()
                        .putString(IxdevioApplication.SERVER_URL_PREF, serverView.getText().toString().trim())
                        .commit();
                Toast.makeText(SettingsActivity.this, R.string.settings_saved, Toast.LENGTH_SHORT).show();
            }
        });
        findViewById(R.id.settings_log_out).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logOut();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(preferenceListener);
    }

    /**
     * Back to the login chooser: the app starts again in a fresh task.
     */
    private void logOut() {
        // Runs before the new task starts, so HomeScreenActivity sees the user as logged out.
        BaseApplication.getContext().logOut();
        Intent intent = new Intent(this, HomeScreenActivity.class);
        // Together these flags clear the existing back stack, so Back cannot return to screens
        // from the logged-in session.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
