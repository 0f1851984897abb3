/*
 * Tests the settings screen opened from the sliding menu of the collections screen. One case
 * points the app at a second stub server and proves the change by fetching a user that only that
 * server holds. The other logs out and checks that the stored login is gone and that the home
 * screen restarts on a cleared task and sends the user to the login chooser.
 */
package com.ixdevio.ixdevio.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.ixdevio.stuff_from_passport_lib.api.PassportUser;
import com.ixdevio.stuff_from_passport_lib.api.User;
import com.ixdevio.stuff_from_passport_lib.model.Store;
import com.ixdevio.stuff_from_passport_lib.model.UserStore;
import com.ixdevio.stuff_from_passport_lib.util.PassportServer;
import com.ixdevio.stuff_from_passport_lib.util.PersistedData;
import com.ixdevio.testing.AppHarness;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

public class SettingsActivityTest extends AppHarness {

    /**
     * Settings from the sliding menu of a logged-in screen.
     */
    private SettingsActivity openSettings() throws Exception {
        logIn("ada");
        CollectionsActivity collections = show(CollectionsActivity.class, new Intent());
        clickText(collections, app.getString(R.string.header_pullout));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // The menu item is found by its title rather than by its position, so reordering the menu
        // does not break this helper.
        shadowOf(menu).clickOnItem(Arrays.asList(shadowOf(menu).getItems()).indexOf(app.getString(R.string.settings_title)));
        return next(SettingsActivity.class);
    }

    @Test
    public void changeTheServerAddress() throws Exception {
        // Port 0 lets the system pick a free port, so the second server does not clash with the
        // harness's own.
        StubServer other = StubServer.start(0);
        try {
            final String grace = other.addUser("grace", "secret", "grace@example.com", "Grace");
            SettingsActivity settings = openSettings();
            EditText address = (EditText) settings.findViewById(R.id.settings_server_url);
            // The address field starts out with the harness server's base URL.
            assertEquals(server.getBaseUrl(), address.getText().toString());
            address.setText(other.getBaseUrl());
            settings.findViewById(R.id.settings_save).performClick();

            // Saving changes the address PassportServer hands out at once.
            assertEquals(other.getBaseUrl(), PassportServer.getServerString());
            // a later call goes there: a user only the other server has
            final User[] found = new User[1];
            Store.StoreListener<User> listener = new Store.StoreListener<User>() {
                @Override
                public void requestSuccess(User item) {
                    found[0] = item;
                }

                @Override
                public void requestFailed(int errorState) {
                }
            };
            // Grace exists only on the other server, so a successful fetch shows that requests now
            // go there.
            UserStore.getInstance().request(grace, UserStore.getGetter(grace), listener);
            waitFor(new Condition() {
                @Override
                public boolean holds() {
                    return found[0] != null;
                }
            });
            assertEquals("grace", found[0].getUserName());
        } finally {
            other.stop();
        }
    }

    @Test
    public void logOutGoesBackToTheChooser() throws Exception {
        SettingsActivity settings = openSettings();
        settings.findViewById(R.id.settings_log_out).performClick();

        assertTrue(settings.isFinishing());
        assertEquals(null, PassportUser.getLoggedInUserUuid());
        assertFalse(PersistedData.makePersistedData().getShouldLogIn());
        Intent relaunch = nextStarted(HomeScreenActivity.class);
        // The home screen must start on a cleared task so that no screen of the old session stays
        // behind it.
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        show(HomeScreenActivity.class, relaunch);
        next(LoginMethodActivity.class);
    }
}
