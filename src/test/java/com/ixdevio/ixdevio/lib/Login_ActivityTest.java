/*
 * Exercises the name-and-password sign-in screen against the stub server. The cases are success
 * from the chooser, the three failure messages, a server that accepts connections but never
 * replies, and the forgot-password link. The signIn helper fills both fields and presses the
 * button; the tests then wait for the screen to finish or for a dialog. Several tests point
 * PassportServer at another address to stage a missing or silent server.
 */
package com.ixdevio.ixdevio.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.ixdevio.stuff_from_passport_lib.api.PassportUser;
import com.ixdevio.stuff_from_passport_lib.util.PassportServer;
import com.ixdevio.testing.AppHarness;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class Login_ActivityTest extends AppHarness {

    /**
     * Types into both fields and clicks login; an empty string leaves that field blank, which the
     * empty-field case relies on.
     */
    private static void signIn(Login_Activity screen, String name, String password) {
        ((TextView) screen.findViewById(R.id.usernameText)).setText(name);
        ((TextView) screen.findViewById(R.id.passwordText)).setText(password);
        screen.findViewById(R.id.loginButton).performClick();
    }

    @Test
    public void signInFromTheChooser() throws Exception {
        String uuid = server.addUser("ada", "secret", "ada@example.com", "Ada");
        LoginMethodActivity chooser = show(LoginMethodActivity.class, new Intent());
        chooser.findViewById(R.id.login_method_sign_in).performClick();
        ShadowActivity.IntentForResult started = shadowOf(chooser).getNextStartedActivityForResult();
        Login_Activity screen = show(Login_Activity.class, started.intent);

        signIn(screen, "ada", "secret");

        waitForFinish(screen);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(uuid, PassportUser.getLoggedInUserUuid());
        // The screen's own result intent is passed on to the chooser, which then finishes OK
        // itself.
        shadowOf(chooser).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
    }

    /**
     * SignInResultHandler's cases: 401, nothing sent (empty field), no server.
     */
    @Test
    public void failedSignInsSayWhy() throws Exception {
        server.addUser("ada", "secret", "ada@example.com", "Ada");
        Login_Activity screen = show(Login_Activity.class, new Intent());

        // Order matters: both credential cases need the real server, so the server address is
        // changed only before the last attempt.
        signIn(screen, "ada", "wrong");
        waitForDialog(app.getString(R.string.sign_in_bad_credentials));
        signIn(screen, "ada", "");
        waitForDialog(app.getString(R.string.sign_in_empty_fields));
        // Port 1 on the loopback address normally has no listener, so the connection is refused.
        PassportServer.setServerString("http://127.0.0.1:1");
        signIn(screen, "ada", "secret");
        waitForDialog(app.getString(R.string.sign_in_no_server));

        // No failure closes the screen or leaves a user logged in.
        assertFalse(screen.isFinishing());
        assertEquals(null, PassportUser.getLoggedInUserUuid());
    }

    /**
     * A server that takes the request and never answers: the sign-in gives up after the 9 s
     * timeouts.
     */
    @Test
    public void aServerThatNeverAnswersEndsTheSignIn() throws Exception {
        // Port 0 lets the system pick a free port. Since accept is never called, connections wait
        // in the backlog of 50 and the client never gets a reply.
        ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        try {
            PassportServer.setServerString("http://127.0.0.1:" + silent.getLocalPort());
            Login_Activity screen = show(Login_Activity.class, new Intent());
            signIn(screen, "ada", "secret");
            // Sleeping through most of the timeout first leaves only the rest for waitForDialog's
            // own wait.
            Thread.sleep(8000);
            waitForDialog(app.getString(R.string.sign_in_no_server));
        } finally {
            // Closing in finally frees the port even when the dialog never comes.
            silent.close();
        }
    }

    @Test
    public void forgotPasswordOpensTheResetWithTheTypedName() throws Exception {
        Login_Activity screen = show(Login_Activity.class, new Intent());
        ((TextView) screen.findViewById(R.id.usernameText)).setText("ada");
        screen.findViewById(R.id.forgot_password).performClick();
        // The typed name travels to the reset screen as username_extra.
        assertEquals("ada", nextStarted(ResetPasswordActivity.class).getStringExtra("username_extra"));
    }
}
