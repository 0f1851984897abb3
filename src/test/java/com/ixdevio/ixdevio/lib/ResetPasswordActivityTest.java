/*
 * Tests the password-reset screen, which takes a user name from its intent or its text field and
 * posts a reset to the stub server when the reset button is tapped. Success shows a dialog whose
 * OK finishes the screen. A missing e-mail, an unknown name and an empty field each show their own
 * message, and a reply that lands after cancel shows none.
 */
package com.ixdevio.ixdevio.lib;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.ixdevio.stuff_from_passport_lib.util.VolleyBall;
import com.ixdevio.testing.AppHarness;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ResetPasswordActivityTest extends AppHarness {

    /**
     * Starts a screen with the name already filled from "username_extra" and taps reset at once;
     * the caller waits for whatever dialog follows.
     */
    private ResetPasswordActivity reset(String name) {
        ResetPasswordActivity screen = show(ResetPasswordActivity.class, new Intent().putExtra("username_extra", name));
        screen.findViewById(R.id.resetPasswordButton).performClick();
        return screen;
    }

    @Test
    public void resetSendsTheEmail() throws Exception {
        server.addUser("ada", "secret", "ada@example.com", "Ada");
        ResetPasswordActivity screen = reset("ada");
        waitForDialog(app.getString(R.string.reset_password_success_body));
        pressDialogOk();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aNameTypedAfterTheEmptyFieldPromptIsSent() throws Exception {
        server.addUser("ada", "secret", "ada@example.com", "Ada");
        // An empty name makes the screen prompt instead of resetting, and the same screen must
        // then take a name typed afterwards.
        ResetPasswordActivity screen = reset("");
        waitForDialog(app.getString(R.string.reset_password_no_email_prompt));
        ((TextView) screen.findViewById(R.id.usernameText)).setText("ada");
        // a tap reaches only an enabled button
        assertTrue(screen.findViewById(R.id.resetPasswordButton).isEnabled());
        screen.findViewById(R.id.resetPasswordButton).performClick();
        waitForDialog(app.getString(R.string.reset_password_success_body));
    }

    @Test
    public void failedResetsSayWhy() throws Exception {
        // A user stored with a null password, whose reset the screen reports with the
        // network-failure text.
        server.addUser("grace", null, "grace@example.com", "Grace");
        reset("grace");
        waitForDialog(app.getString(R.string.reset_password_failed_network_body));
        reset("nobody");
        waitForDialog(app.getString(R.string.reset_password_failed_no_email));
        // The empty-field prompt must leave the screen open.
        assertFalse(reset("").isFinishing());
        waitForDialog(app.getString(R.string.reset_password_no_email_prompt));
    }

    @Test
    public void aReplyAfterCancelShowsNothing() throws Exception {
        server.addUser("ada", "secret", "ada@example.com", "Ada");
        ActivityController<ResetPasswordActivity> screens = Robolectric.buildActivity(ResetPasswordActivity.class,
                new Intent().putExtra("username_extra", "ada")).setup();
        final boolean[] replied = new boolean[1];
        // Records when the reset request has finished, so dialogs are checked only after the late
        // reply was handled.
        RequestQueue.RequestFinishedListener<Object> reply = request -> replied[0] |= request.getUrl().endsWith("/post_password_reset");
        VolleyBall.getInstance().getQueue().addRequestFinishedListener(reply);
        // the server answers only after the user cancelled and the screen closed
        synchronized (server) {
            screens.get().findViewById(R.id.resetPasswordButton).performClick();
            screens.get().findViewById(R.id.cancel).performClick();
            screens.pause().stop().destroy();
        }
        waitFor(() -> replied[0]);
        VolleyBall.getInstance().getQueue().removeRequestFinishedListener(reply);
        assertTrue(dialogTexts().toString(), dialogTexts().isEmpty());
    }
}
