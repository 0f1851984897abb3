/*
 * Offers four ways in from one screen. The sign-in, sign-up and tour buttons start other screens.
 * The Google button starts a server login whose outcome arrives later as an event on the
 * VolleyBall bus, and the activity listens on that bus only between onResume and onPause. A Google
 * result either opens the Google sign-up form, prefilled from the server's reply, or goes to
 * SignInResultHandler. A successful sign-in, or a started screen returning RESULT_OK, finishes
 * this one with RESULT_OK.
 */
package com.ixdevio.ixdevio.lib;

import android.accounts.Account;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.signin.GoogleSignIn;
import com.ixdevio.activity.bases.ActivityBasedIxdevioActivity;
import com.ixdevio.sign_in_up.SignInResultHandler;
import com.ixdevio.stuff_from_passport_lib.util.PassportServer;
import com.ixdevio.stuff_from_passport_lib.util.VolleyBall;
import com.squareup.otto.Subscribe;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The login chooser: sign in, sign up, sign up with Google, or take the tour. Returns RESULT_OK
 * once the user is logged in; Back returns RESULT_CANCELED.
 */
public class LoginMethodActivity extends ActivityBasedIxdevioActivity {
    /**
     * Request codes for the screens started for a result; onActivityResult does not tell them
     * apart, only the result code counts.
     */
    private static final int SIGN_IN_REQUEST = 10;
    private static final int SIGN_UP_REQUEST = 11;
    private static final int GOOGLE_SIGN_UP_REQUEST = 12;
    /**
     * The Google login under way, so that only its result is handled here.
     */
    private PassportServer.ServerLoginer googleLoginer = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This is the way to log in, so the base class must not send it to log in again.
        checkLoggedIn = false;
        super.onCreate(savedInstanceState);
        setShouldHavePullout(false);
        setContentView(R.layout.activity_login_method);

        findViewById(R.id.login_method_sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(LoginMethodActivity.this, Login_Activity.class), SIGN_IN_REQUEST);
            }
        });
        findViewById(R.id.login_method_sign_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(LoginMethodActivity.this, SignUpActivity_ixdevio.class), SIGN_UP_REQUEST);
            }
        });
        findViewById(R.id.login_method_google).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logInWithGoogle();
            }
        });
        findViewById(R.id.login_method_tour).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tour is launched with isFirstRun false and not for a result, so coming back
                // from it leaves this chooser open.
                TutorialCardsActivity.getLauncher().setIsFirstRun(false).launch(LoginMethodActivity.this);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so login events are handled only while this
        // screen is in front.
        VolleyBall.getInstance().getBus().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        VolleyBall.getInstance().getBus().unregister(this);
    }

    private void logInWithGoogle() {
        // With no Google account on the device, a dialog explains and no request is sent.
        Account account = GoogleSignIn.getAccount(this);
        if (account == null) {
            AlertDialogFragment.newInstance(R.string.google_no_account, R.string.login_method_google)
                    .show(getFragmentManager(), "no_google_account");
            return;
        }
        // Tagged "spinning" so handleLoginResultOE can find and dismiss it by that tag once the
        // result arrives.
        ProgressDialogFragment.newInstance(getString(R.string.google_signing_in), -1)
                .show(getFragmentManager(), "spinning");
        // The loginer is stored before the task runs so the result event can be matched to this
        // request by identity.
        googleLoginer = new PassportServer(this).getServerLoginer_google(account.name, GoogleSignIn.getAuthCode(this, account));
        new LogInTask().execute(googleLoginer);
    }

    /**
     * A Google account the server does not know yet comes back as 404 with what the sign-up needs.
     */
    @Subscribe
    public void handleLoginResultOE(LogInTask.oeLoginResult event) {
        PassportServer.ServerLoginer loginer = event.getResultObject();
        // Other loginers' events on the shared bus are ignored, and clearing googleLoginer next
        // means a repeat event for this request is ignored too.
        if (loginer != googleLoginer) {
            return;
        }
        googleLoginer = null;
        DialogFragment spinner = (DialogFragment) getFragmentManager().findFragmentByTag("spinning");
        if (spinner != null) {
            spinner.dismiss();
        }
        // Only a 404 whose body parses and holds all four keys launches the Google sign-up; a
        // missing key throws before launch is reached.
        if (loginer.getResult() == HttpURLConnection.HTTP_NOT_FOUND) {
            try {
                JSONObject google = new JSONObject(loginer.getResponse());
                SignUpActivity_google.getLauncher()
                        .setCsrf_token(google.getString("csrf_token"))
                        .setGoogle_user_id(google.getString("google_user_id"))
                        .setEmail_address(google.getString("email_address"))
                        .setDisplay_name(google.getString("display_name"))
                        .launch(this, GOOGLE_SIGN_UP_REQUEST);
                return;
            } catch (JSONException e) {
                // not a sign-up offer: reported as a failed login below
            }
        }
        // handleResult returning true means the user is now signed in; on false the chooser stays
        // open.
        if (new SignInResultHandler(loginer).handleResult(this)) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any started screen that returns RESULT_OK means the user is logged in; cancelled screens
        // leave the chooser showing.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
