/*
 * Drives the launcher screen through four start-up routes against the stub server, each set up by
 * what is stored in PersistedData before the screen opens. Nothing stored leads to the login
 * chooser. A stored session cookie, or a saved name and password, logs in without asking. A
 * session the server no longer knows falls back to the chooser.
 */
package com.ixdevio.ixdevio.lib;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.ixdevio.stuff_from_passport_lib.api.PassportUser;
import com.ixdevio.stuff_from_passport_lib.util.PersistedData;
import com.ixdevio.testing.AppHarness;

import java.util.Collections;

import org.junit.Test;

import stubserver.StubServer;

/**
 * The app's start from its launcher screen.
 */
public class HomeScreenActivityTest extends AppHarness {

    @Test
    public void freshInstallShowsTheLoginChooser() throws Exception {
        show(HomeScreenActivity.class, new Intent());
        next(LoginMethodActivity.class);
    }

    @Test
    public void storedSessionLogsInSilently() throws Exception {
        String uuid = server.addUser("ada", "secret", "ada@example.com", "Ada");
        String host = server.getBaseUrl().replaceFirst("^http://([^:/]+).*", "$1");
        // The cookie entry joins name, session value, host and path with the #_## separator. The
        // session value comes from logging the user in on the stub server, so the server accepts
        // it.
        PersistedData.makePersistedData().putShouldLogIn(true)
                .putAuthCookies(Collections.singleton(StubServer.SESSION_COOKIE + "#_##" + server.logIn(uuid) + "#_##" + host + "#_##/"))
                .commit();

        show(HomeScreenActivity.class, new Intent());

        next(CollectionsActivity.class);
        assertEquals(uuid, PassportUser.getLoggedInUserUuid());
    }

    @Test
    public void savedNameAndPasswordLogInSilentlyAndLaterRunsOpenTheFeed() throws Exception {
        String uuid = server.addUser("ada", "secret", "ada@example.com", "Ada");
        // incrementRunCount marks this as a later run, which sends the screen to the feed rather
        // than the Pods home.
        PersistedData.makePersistedData().putShouldLogIn(true).putLastUsername("ada").putLastPassword("secret")
                .incrementRunCount().commit();

        show(HomeScreenActivity.class, new Intent());

        nextStarted(ActivitiesActivity.class);
        assertEquals(uuid, PassportUser.getLoggedInUserUuid());
        // The saved password is emptied once the silent login has used it.
        assertEquals("", PersistedData.makePersistedData().getLastPassword());
    }

    @Test
    public void aSessionTheServerNoLongerKnowsShowsTheChooser() throws Exception {
        // The session value names no session on the stub server, so the check fails and nobody is
        // logged in.
        PersistedData.makePersistedData().putShouldLogIn(true)
                .putAuthCookies(Collections.singleton(StubServer.SESSION_COOKIE + "#_##gone#_##127.0.0.1#_##/")).commit();

        show(HomeScreenActivity.class, new Intent());

        next(LoginMethodActivity.class);
        assertEquals(null, PassportUser.getLoggedInUserUuid());
    }
}
