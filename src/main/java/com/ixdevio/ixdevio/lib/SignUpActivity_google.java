/*
 * Sign-up screen for a user who arrives with Google account details. It asks only for a username
 * and agreement to the terms, and sends that name together with the csrf token, Google user id,
 * email and display name passed in as intent extras. ActivityLauncher builds the intent with those
 * extras and starts this activity for a result, and onCreate reads them back under the same keys.
 * The base class performs the account creation. This class puts a server username error on the
 * field, finishes with RESULT_OK once the user is created, and forwards login results from the
 * VolleyBall bus while resumed.
 */
package com.ixdevio.ixdevio.lib;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.mobsandgeeks.saripaar.Rules;
import com.ixdevio.applications.BaseApplication;
import com.ixdevio.clickers.ClickableBasedSpan;
import com.ixdevio.stuff_from_passport_lib.util.JsonUtils;
import com.ixdevio.stuff_from_passport_lib.util.VolleyBall;
import com.ixdevio.text_validation.AsyncFocusChangeRule;
import com.ixdevio.text_validation.ErrorWrapper;
import com.ixdevio.text_validation.UniquenessRules;
import com.ixdevio.util.SpanSetter;
import com.ixdevio.util.ViewTouchFader;
import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpActivity_google extends SignUpActivity_base {

    /**
     * Filled from the launch intent in onCreate and sent unchanged by getSignUpParams.
     * getStringExtra returns null for a missing extra, and that null replaces these empty
     * defaults.
     */
    private String csrf_token = "";
    private String google_user_id = "";
    private String email_address = "";
    private String display_name = "";
    private EditText userName;


    public void onCreate(Bundle savedInstanceState) {
        // Must be set before super.onCreate, which passes layoutID to setContentView.
        layoutID = R.layout.activity_sign_up_google;
        super.onCreate(savedInstanceState);
        // Read after super.onCreate has already run onContentChanged. That order works because
        // these values are used only when sign-up is clicked.
        csrf_token = getIntent().getStringExtra(CSRF_TOKEN_EXTRA);
        google_user_id = getIntent().getStringExtra(GOOGLE_USER_ID_EXTRA);
        email_address = getIntent().getStringExtra(EMAIL_ADDRESS_EXTRA);
        display_name = getIntent().getStringExtra(DISPLAY_NAME);
    }

    /**
     * Runs when the base onCreate calls setContentView, so the views can be looked up here.
     */
    public void onContentChanged() {
        super.onContentChanged();

        userName = (EditText) this.findViewById(R.id.userName);
        // The username must be present and contain only ASCII letters, digits and underscore, and
        // a server uniqueness check runs on focus change. For example, "bob_1" passes the regex
        // and "bob-1" fails it; an empty name matches the regex but fails required.
        ErrorWrapper ew = validator.getAWrapper(userName, (TextView) this.findViewById(R.id.userName_error), false);
        ew.addRule(Rules.required("Username is required", true));
        ew.addRule(Rules.regex("Username can only contain letters, numbers, and underscore a-z,0-9,_", "^[a-zA-Z0-9_]*$", true));
        ew.setAsyncFocusChangeRule(new AsyncFocusChangeRule(UniquenessRules.makeUsernameRule(getString(R.string.usename_not_unique_error_msg)), getString(R.string.available)));

        Button signUpBtn = (Button) findViewById(R.id.signUpButton);
        signUpBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // userName is the view that server-side failures are reported against.
                handleSignUpClick(userName, getSignUpParams());
            }
        });

        CharSequence termsMessage = this.getResources().getString(R.string.terms_checkbox_string);
        ClickableBasedSpan clickSpan = new ClickableBasedSpan(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse("https://www.signup-site.example/terms");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        }).setColor(this.getResources().getColor(R.color.black));
        // clickSpan is applied to the terms string using "##" as the delimiting token.
        CharSequence checkBoxCharSeq = SpanSetter.setSpanBetweenTokens(termsMessage, "##", clickSpan);
        final ToggleButton termCb = (ToggleButton) this.findViewById(R.id.signup_terms_checkbox);
        final TextView terms = (TextView) this.findViewById(R.id.signup_terms_text);
        // A movement method keeps the TextView text spannable, which the cast to Spanned in the
        // touch listener depends on, and it makes the link span clickable.
        terms.setMovementMethod(LinkMovementMethod.getInstance());
        terms.setText(checkBoxCharSeq);
        terms.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean handled = false;

                CharSequence text = terms.getText();
                // Touches outside the link drive the terms toggle: pressed on down, flipped and
                // released on up, and released on any other action. Returning true consumes these
                // touches. Touches on the link return false so LinkMovementMethod opens it.
                int offset = terms.getOffsetForPosition(event.getX(), event.getY());
                Spanned toSpan = (Spanned) text;
                ClickableBasedSpan[] types = toSpan.getSpans(offset, offset, ClickableBasedSpan.class);
                if (types.length <= 0) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_UP:
                            termCb.setChecked(!termCb.isChecked());
                            termCb.setPressed(false);
                            break;
                        case MotionEvent.ACTION_DOWN:
                            termCb.setPressed(true);
                            break;
                        default:
                            termCb.setPressed(false);
                            break;
                    }
                    handled = true;
                }

                return handled;
            }

        });

        // Cancel finishes without setResult, so the caller receives RESULT_CANCELED.
        final View view = this.findViewById(R.id.cancel);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        ViewTouchFader.fadeViewOnTouch(view, .25f);
    }

    public void onResume() {
        super.onResume();
        // handleLoginResultOE receives LogInTask results from the bus only between onResume and
        // onPause.
        VolleyBall.getInstance().getBus().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        VolleyBall.getInstance().getBus().unregister(this);
    }

    @Subscribe
    public void handleLoginResultOE(LogInTask.oeLoginResult event) {
        this._handleLoginResultOE(event);
    }

    /*
     *
     * Some final String constants to identify parameters passed into the activity through extras.
     */
    private static final String CSRF_TOKEN_EXTRA = "01";
    /**
     * ActivityLauncher.getIntent writes the same keys that onCreate reads.
     */
    private static final String GOOGLE_USER_ID_EXTRA = "02";
    private static final String EMAIL_ADDRESS_EXTRA = "03";
    private static final String DISPLAY_NAME = "04";

    @Override
    protected void rOnValidationFail(JSONObject errorObject) throws JSONException {

        // Only a user_name entry is shown on the field. Any other errors object, such as one
        // holding only email_address, leaves the flag true and shows the generic toast.
        boolean itWasARandomNetworkError = true;

        if (JsonUtils.getString(errorObject, "user_name") != null) {
            validator.setErrorOnView(userName, JsonUtils.getString(errorObject, "user_name"));
            itWasARandomNetworkError = false;
        }

        if (itWasARandomNetworkError)
            Toast.makeText(this, R.string.user_created_error_toast, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void rOnUserCreated() {
        done();
    }

    /**
     * Form body for CreateUserRule's POST. platform is always "android" and website is always sent
     * empty.
     */
    private Map<String, String> getSignUpParams() {

        Map<String, String> theParams = new HashMap<String, String>();
        theParams.put("user_name", userName.getText().toString());
        theParams.put("email_address", email_address);
        theParams.put("google_user_id", google_user_id);
        theParams.put("csrf_token", csrf_token);
        theParams.put("display_name", display_name);
        theParams.put("platform", "android");
        theParams.put("website", "");
        return theParams;
    }

    public static ActivityLauncher getLauncher() {
        return new ActivityLauncher();
    }

    /**
     * Builder for the launch intent; each setter left uncalled sends an empty string for its
     * extra.
     */
    public static class ActivityLauncher {
        private String csrf_token = "";
        private String google_user_id = "";
        private String email_address = "";
        private String display_name = "";

        public ActivityLauncher setCsrf_token(String token) {
            this.csrf_token = token;
            return this;
        }

        public ActivityLauncher setGoogle_user_id(String google_user_id) {
            this.google_user_id = google_user_id;
            return this;
        }

        public ActivityLauncher setEmail_address(String email_address) {
            this.email_address = email_address;
            return this;
        }

        public ActivityLauncher setDisplay_name(String display_name) {
            this.display_name = display_name;
            return this;
        }

        public Intent getIntent() {
            Intent intent = new Intent(BaseApplication.getContext(), SignUpActivity_google.class);
            intent
                    .putExtra(CSRF_TOKEN_EXTRA, csrf_token)
                    .putExtra(GOOGLE_USER_ID_EXTRA, google_user_id)
                    .putExtra(EMAIL_ADDRESS_EXTRA, email_address)
                    .putExtra(DISPLAY_NAME, display_name);
            return intent;

        }

        /**
         * After creation the caller receives RESULT_OK from done() under requestCode.
         */
        public void launch(Activity launchingActivity, int requestCode) {
            launchingActivity.startActivityForResult(getIntent(), requestCode);
        }
    }
}
