/*
 * Covers the login chooser's Google route using Robolectric's account manager. An account with
 * stored user data leads to sign-up the first time and to an immediate sign-in the next time. With
 * no account, a dialog explains and Back cancels. Results are handed from the sign-up screen to
 * the chooser with receiveResult.
 */
package com.ixdevio.ixdevio.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.ixdevio.stuff_from_passport_lib.api.PassportUser;
import com.ixdevio.testing.AppHarness;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class LoginMethodActivityTest extends AppHarness {

    /**
     * A Google identity the server does not know signs up with a user name; the next time it
     * signs in at once.
     */
    @Test
    public void signUpWithGoogleThenSignInWithIt() throws Exception {
        // The account type com.google and the google_user_id and display_name user data make up
        // the identity the Google route is given.
        Account account = new Account("grace@gmail.com", "com.google");
        shadowOf(AccountManager.get(app)).addAccount(account);
        AccountManager.get(app).setUserData(account, "google_user_id", "4711");
        AccountManager.get(app).setUserData(account, "display_name", "Grace Hopper");
        final LoginMethodActivity chooser = show(LoginMethodActivity.class, new Intent());
        chooser.findViewById(R.id.login_method_google).performClick();
        final ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // The sign-up request is started only after asynchronous work, so the test polls until it
        // appears.
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                started[0] = shadowOf(chooser).getNextStartedActivityForResult();
                return started[0] != null;
            }
        });
        // The sign-up screen is opened with the very intent the chooser sent.
        SignUpActivity_google signUp = show(SignUpActivity_google.class, started[0].intent);
        ((TextView) signUp.findViewById(R.id.userName)).setText("grace");
        // The terms box is ticked before Sign up is pressed, as a user would do.
        signUp.findViewById(R.id.signup_terms_checkbox).performClick();
        signUp.findViewById(R.id.signUpButton).performClick();

        waitForFinish(signUp);
        assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());
        String uuid = PassportUser.getLoggedInUserUuid();
        // The new account carries the Google e-mail on the server.
        assertTrue(server.getUserJson(uuid, uuid).contains("\"grace@gmail.com\""));
        shadowOf(chooser).receiveResult(started[0].intent, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());

        // Clearing the logged-in user makes the chooser start over, while the server keeps the
        // account.
        PassportUser.setLoggedInUserUuid(null);
        LoginMethodActivity again = show(LoginMethodActivity.class, new Intent());
        again.findViewById(R.id.login_method_google).performClick();
        // This time no sign-up is started: the chooser finishes on its own with the same user.
        waitForFinish(again);
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        assertEquals(uuid, PassportUser.getLoggedInUserUuid());
    }

    @Test
    public void withoutAGoogleAccountItSaysSoAndBackCancels() throws Exception {
        LoginMethodActivity chooser = show(LoginMethodActivity.class, new Intent());
        chooser.findViewById(R.id.login_method_google).performClick();
        // With no account on the device, the chooser shows a dialog instead of starting anything.
        waitForDialog(app.getString(R.string.google_no_account));
        chooser.onBackPressed();
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(chooser).getResultCode());
    }
}
