/*
 * Tests the sign-up screen: its field checks, the availability messages shown when the focus
 * leaves the user name or e-mail field, the terms checkbox, the server's answer and the result
 * handed back to the login chooser. Each field has a message view beside it that the helpers read
 * only while it is visible. The last case holds the server while the screen is recreated twice, to
 * check that the server's field errors reach the newest screen and that no progress fragment is
 * left behind.
 */
package com.ixdevio.ixdevio.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.ixdevio.stuff_from_passport_lib.api.PassportUser;
import com.ixdevio.stuff_from_passport_lib.util.VolleyBall;
import com.ixdevio.testing.AppHarness;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class SignUpActivity_ixdevioTest extends AppHarness {

    /**
     * Sets all four fields at once; the tests pass invalid or empty values on purpose to reach the
     * field checks.
     */
    private static void fill(Activity screen, String fullName, String userName, String email, String password) {
        ((TextView) screen.findViewById(R.id.fullName)).setText(fullName);
        ((TextView) screen.findViewById(R.id.userName)).setText(userName);
        ((TextView) screen.findViewById(R.id.email)).setText(email);
        ((TextView) screen.findViewById(R.id.password)).setText(password);
    }

    /**
     * The message under a field, or null when none shows.
     */
    private static String message(Activity screen, int id) {
        TextView view = (TextView) screen.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * Polls until the message under the field equals the text; a hidden message reads as null and
     * so never matches.
     */
    private static void waitForMessage(final Activity screen, final int id, final String text) throws Exception {
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                return text.equals(message(screen, id));
            }
        });
    }

    @Test
    public void signUpByEmailFromTheChooser() throws Exception {
        LoginMethodActivity chooser = show(LoginMethodActivity.class, new Intent());
        chooser.findViewById(R.id.login_method_sign_up).performClick();
        ShadowActivity.IntentForResult started = shadowOf(chooser).getNextStartedActivityForResult();
        SignUpActivity_ixdevio screen = show(SignUpActivity_ixdevio.class, started.intent);
        fill(screen, "Ada Lovelace", "ada", "ada@example.com", "secret");

        // leaving the user name field shows that the name is free
        screen.findViewById(R.id.userName).requestFocus();
        screen.findViewById(R.id.email).requestFocus();
        waitForMessage(screen, R.id.userName_error, app.getString(R.string.available));

        screen.findViewById(R.id.signup_terms_checkbox).performClick();
        screen.findViewById(R.id.signUpButton).performClick();
        waitForDialog(app.getString(R.string.verify_prompt));
        // The dialog means the account exists and is already logged in, and the server must return
        // that user's data to the user.
        String uuid = PassportUser.getLoggedInUserUuid();
        assertNotNull(server.getUserJson(uuid, uuid));
        pressDialogOk();

        waitForFinish(screen);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The chooser is handed the sign-up's OK result by hand and must set RESULT_OK as its own
        // result.
        shadowOf(chooser).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
    }

    /**
     * The local rules, the availability check, the terms and the server's field errors.
     */
    @Test
    public void whatKeepsASignUpBack() throws Exception {
        server.addUser("ada", "secret", "ada@example.com", "Ada");
        SignUpActivity_ixdevio screen = show(SignUpActivity_ixdevio.class, new Intent());

        // With every field empty, one tap shows all four required messages at once.
        screen.findViewById(R.id.signUpButton).performClick();
        assertEquals("Full name is required", message(screen, R.id.fullName_error));
        assertEquals("Username is required", message(screen, R.id.userName_error));
        assertEquals("Email is required", message(screen, R.id.email_error));
        assertEquals("Password is required", message(screen, R.id.password_error));

        // These checks run on the text alone: "ada!" has a character outside a-z, 0-9 and
        // underscore, and "ada@" has no domain.
        fill(screen, "Ada", "ada!", "ada@", "secret");
        screen.findViewById(R.id.signUpButton).performClick();
        assertEquals("Username can only contain letters, numbers, and underscore a-z,0-9,_", message(screen, R.id.userName_error));
        assertEquals("Must be a valid email address", message(screen, R.id.email_error));

        // a taken name shows no "available"; the free e-mail checked after it does
        fill(screen, "Ada", "ada", "other@example.com", "secret");
        // Focus moves from user name to e-mail to password, so each of the first two fields is
        // checked as it loses focus.
        screen.findViewById(R.id.userName).requestFocus();
        screen.findViewById(R.id.email).requestFocus();
        screen.findViewById(R.id.password).requestFocus();
        waitForMessage(screen, R.id.email_error, app.getString(R.string.available));
        // A null message means the field's message view is hidden.
        assertEquals(null, message(screen, R.id.userName_error));

        screen.findViewById(R.id.signUpButton).performClick();
        // Valid, free fields are still held back until the terms box is ticked.
        waitForDialog(app.getString(R.string.terms_alert_string));

        screen.findViewById(R.id.signup_terms_checkbox).performClick();
        screen.findViewById(R.id.signUpButton).performClick();
        // With the terms accepted the request goes out, and the server's error for the taken name
        // is shown under the user name.
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                return message(screen, R.id.userName_error) != null;
            }
        });
        assertFalse(screen.isFinishing());
        // The refused sign-up leaves no one logged in.
        assertEquals(null, PassportUser.getLoggedInUserUuid());
    }

    /**
     * Whether a request to the path was sent and its reply not yet handled.
     */
    private static boolean onItsWay(final String path) {
        // cancelAll is used only to visit each request the queue still holds: the filter always
        // answers false, so nothing is cancelled.
        final boolean[] found = new boolean[1];
        VolleyBall.getInstance().getQueue().cancelAll((RequestQueue.RequestFilter) request -> {
            found[0] |= request.getUrl().endsWith(path);
            return false;
        });
        return found[0];
    }

    @Test
    public void theServersFieldErrorsReachAScreenTurnedTwiceMeanwhile() throws Exception {
        server.addUser("ada", "secret", "ada@example.com", "Ada");
        ActivityController<SignUpActivity_ixdevio> screens = Robolectric.buildActivity(SignUpActivity_ixdevio.class, new Intent()).setup();
        fill(screens.get(), "Ada", "ada", "other@example.com", "secret");
        screens.get().findViewById(R.id.signup_terms_checkbox).performClick();
        // the server answers only after the screen turned twice, with the sign-up on its way
        synchronized (server) {
            screens.get().findViewById(R.id.signUpButton).performClick();
            // Waiting until the post is queued makes both recreations happen while it is in
            // flight, not before it was sent.
            waitFor(() -> onItsWay("/post_user"));
            screens.recreate();
            screens.recreate();
        }
        final SignUpActivity_ixdevio screen = screens.get();
        waitFor(() -> message(screen, R.id.userName_error) != null);
        // The progress fragment tagged "createuserprog" must be gone from the newest screen once
        // the error has arrived.
        assertNull(screen.getFragmentManager().findFragmentByTag("createuserprog"));
    }
}
