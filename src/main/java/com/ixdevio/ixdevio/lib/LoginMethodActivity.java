package com.ixdevio.ixdevio.lib;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ixdevio.activity.bases.ActivityBasedIxdevioActivity;

/**
 * The login chooser: sign in, sign up, sign up with Google, or take the tour. Returns RESULT_OK
 * once the user is logged in; Back returns RESULT_CANCELED.
 */
public class LoginMethodActivity extends ActivityBasedIxdevioActivity {
    private static final int SIGN_IN_REQUEST = 10;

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
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
