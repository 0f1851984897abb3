package com.ixdevio.sign_in_up;

import android.app.Activity;

import com.ixdevio.ixdevio.lib.AlertDialogFragment;
import com.ixdevio.ixdevio.lib.LogInTask;
import com.ixdevio.ixdevio.lib.R;
import com.ixdevio.stuff_from_passport_lib.util.PassportServer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts on the result of a login: a 2xx reply with a user logs that user in; anything else is
 * explained to the user on the given screen (if any).
 */
public class SignInResultHandler {
    /**
     * The result a loginer keeps when a field was empty and nothing was sent.
     */
    private static final int EMPTY_FIELDS = 1;
    private final PassportServer.ServerLoginer loginer;

    public SignInResultHandler(PassportServer.ServerLoginer loginer) {
        this.loginer = loginer;
    }

    /**
     * True when the user is now logged in.
     */
    public boolean handleResult(Activity activity) {
        if (loginer.getResult() / 100 == 2 && loginer.getResponse() != null) {
            try {
                LogInTask.handleSuccessfulLogin(new JSONObject(loginer.getResponse()).getJSONObject("user"));
                return true;
            } catch (JSONException e) {
                // a reply without a user is a failed login
            }
        }
        if (activity != null) {
            AlertDialogFragment.newInstance(getMessage(loginer.getResult()), R.string.sign_in_failed_title)
                    .show(activity.getFragmentManager(), "sign_in_failed");
        }
        return false;
    }

    static int getMessage(int result) {
        if (result == EMPTY_FIELDS) {
            return R.string.sign_in_empty_fields;
        }
        if (result / 100 == 4) {
            return R.string.sign_in_bad_credentials;
        }
        return R.string.sign_in_no_server;
    }
}
