package com.ixdevio.ixdevio;

import android.preference.PreferenceManager;

import com.ixdevio.applications.IxdevioAppApplication;
import com.ixdevio.ixdevio.lib.R;

/**
 * The app. Its server's address is a setting (SERVER_URL_PREF), by default the replacement server
 * on this machine.
 */
public class IxdevioApplication extends IxdevioAppApplication {
    public static final String SERVER_URL_PREF = "server_url";

    /**
     * With no trailing slash: every api path starts with one.
     */
    @Override
    public String getServerString() {
        return PreferenceManager.getDefaultSharedPreferences(this)
                .getString(SERVER_URL_PREF, getString(R.string.default_server_url));
    }

    @Override
    public String getMixPanelToken() {
        return getString(R.string.mixpanel_token);
    }

    @Override
    public boolean hasLoginSettingsWidget() {
        return true;
    }

    @Override
    public String getClientID() {
        return getPackageName();
    }

    @Override
    protected String _getPdfProviderString() {
        return getPackageName() + ".files";
    }
}
