/*
 * Drives a sign-up form on top of SignUpActivity_base. It supplies the layout, attaches local and
 * async validation rules to four fields, and on a button tap hands the email field and a parameter
 * map to the inherited handleSignUpClick. A terms line holds one clickable span that opens the
 * terms page, and touches elsewhere on that line toggle the terms checkbox. Between onResume and
 * onPause the activity is registered on the VolleyBall bus so its subscriber receives login
 * results. The rOnValidationFail and rOnUserCreated hooks turn server replies into field errors, a
 * toast or a non-cancelable alert, and alertDismissed calls done() for any alert tag other than
 * ERROR_ALERT_TAG.
 */
package com.ixdevio.ixdevio.lib;

import android.content.Intent;
import android.graphics.Typeface;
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

public class SignUpActivity_ixdevio extends SignUpActivity_base implements AlertDialogFragment.AlertDismmisedHandler {

    private EditText userName;
    private EditText eMailAddress;
    private EditText fullName;
    private EditText password;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.layoutID = R.layout.activity_sign_up_ixdevio;
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onContentChanged(){
        super.onContentChanged();
        //the full name rule
        fullName = (EditText)findViewById(R.id.fullName);
        // Each getAWrapper call ties a field to the TextView that shows its errors, and the
        // returned wrapper collects that field's rules; ew is reused for each field that follows.
        ErrorWrapper ew = validator.getAWrapper(fullName, (TextView)findViewById(R.id.fullName_error), false);
        ew.addRule(Rules.required("Full name is required",true));

        //the user rule
        userName = (EditText)findViewById(R.id.userName);
        ew = validator.getAWrapper(userName, (TextView)findViewById(R.id.userName_error), false);
        ew.addRule(Rules.required("Username is required",true));
        // The star lets the pattern match an empty string, so an empty field is caught only by the
        // required rule above; for example user_42 passes and user-42 fails on the hyphen.
        ew.addRule(Rules.regex("Username can only contain letters, numbers, and underscore a-z,0-9,_", "^[a-zA-Z0-9_]*$", true));
        // On top of the local rules, a uniqueness check built by UniquenessRules is attached as an
        // async focus-change rule, with the not-unique message and the available string.
        ew.setAsyncFocusChangeRule(new AsyncFocusChangeRule(UniquenessRules.makeUsernameRule(getString(R.string.usename_not_unique_error_msg)), getString(R.string.available)));

        //email address rule
        eMailAddress = (EditText)findViewById(R.id.email);
        ew = validator.getAWrapper(eMailAddress, (TextView)findViewById(R.id.email_error), false);
        ew.addRule(Rules.required("Email is required", true));
        ew.addRule(Rules.regex("Must be a valid email address", "^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$", true));
        ew.setAsyncFocusChangeRule(new AsyncFocusChangeRule(UniquenessRules.makeEmailRule(getString(R.string.email_not_unique_error_msg)), getString(R.string.available)));

        //password rule
        password = (EditText) findViewById(R.id.password);
        password.setTypeface(Typeface.DEFAULT);
        ew = validator.getAWrapper(password, (TextView)findViewById(R.id.password_error), false);
        ew.addRule(Rules.required("Password is required", false));

        Button signUpBtn = (Button)findViewById(R.id.signUpButton);
        signUpBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                handleSignUpClick(eMailAddress, getSignUpParams());
            }
        });

        CharSequence termsMessage = getResources().getString(R.string.terms_checkbox_string);
        ClickableBasedSpan clickSpan = new ClickableBasedSpan(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse("https://www.signup-site.example/terms");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        }).setColor(getResources().getColor(R.color.black));
        CharSequence checkBoxCharSeq = SpanSetter.setSpanBetweenTokens(termsMessage, "##", clickSpan);
        final ToggleButton termCb = (ToggleButton)findViewById(R.id.signup_terms_checkbox);

        final TextView terms = (TextView)findViewById(R.id.signup_terms_text);
        terms.setMovementMethod(LinkMovementMethod.getInstance());
        terms.setText(checkBoxCharSeq);
        // touches outside the terms link act on the checkbox
        terms.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean retVal = false;
                CharSequence text = terms.getText();
                    // Maps the touch point to a character offset; getSpans with the same start and
                    // end returns the ClickableBasedSpan covering that character, if there is one.
                    int offset = terms.getOffsetForPosition(event.getX(), event.getY());
                    Spanned tempSpan = (Spanned) text;
                    ClickableBasedSpan[] types = tempSpan.getSpans(offset, offset, ClickableBasedSpan.class);

                    // Off the link, the listener returns true so the TextView and its movement
                    // method never see the event, and the checkbox is driven by hand: DOWN shows
                    // it pressed, UP flips its checked state and releases it, and any other action
                    // such as MOVE or CANCEL only clears the pressed look. On the link it returns
                    // false and LinkMovementMethod handles the tap.
                    if (types.length <= 0) {
                        retVal = true;
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                termCb.setPressed(true);
                                break;
                            case MotionEvent.ACTION_UP:
                                termCb.setChecked(!termCb.isChecked());
                                termCb.setPressed(false);
                                break;
                            default:
                                termCb.setPressed(false);
                                break;
                        }
                    }

                return retVal;
            }
        });
        View view = findViewById(R.id.back);
        view.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                finish();
            }
        });
        ViewTouchFader.fadeViewOnTouch(view, .25f);
    }

    @Override
    public void onResume(){
        super.onResume();
        // Paired with the unregister in onPause so the registration stays balanced and
        // handleLoginResultOE receives events only while the screen is in the foreground.
        VolleyBall.getInstance().getBus().register(this);
    }

    @Override
    protected void onPause(){
        super.onPause();
        VolleyBall.getInstance().getBus().unregister(this);
    }

    @Subscribe
    public void handleLoginResultOE(LogInTask.oeLoginResult event){
        _handleLoginResultOE(event);
    }

    @Override
    public void alertDismissed(String tag){
        // Every tag except ERROR_ALERT_TAG, a null tag included, ends in done(); dismissing the
        // error alert does nothing here.
        if (!ERROR_ALERT_TAG.equals(tag)){
            done();
        }
    }

    @Override
    protected void rOnValidationFail(JSONObject errorObject) throws JSONException {
        // Starts true and is cleared once the reply names a field: for example
        // {"user_name":"taken"} passes taken to setErrorOnView for userName and shows no toast,
        // while a reply with neither key shows only the toast.
        boolean itWasARandomNetworkError = true;
        if (JsonUtils.getString(errorObject, "email_address") != null) {
            validator.setErrorOnView(eMailAddress, JsonUtils.getString(errorObject, "email_address"));
            itWasARandomNetworkError = false;
        }
        if (JsonUtils.getString(errorObject, "user_name") != null) {
            validator.setErrorOnView(userName, JsonUtils.getString(errorObject, "user_name"));
            itWasARandomNetworkError = false;
        }
        if (itWasARandomNetworkError){
            Toast.makeText(this, R.string.user_created_error_toast, Toast.LENGTH_SHORT).show();
        }
    }
    @Override
    protected void rOnUserCreated() {
        AlertDialogFragment adf = AlertDialogFragment.newInstance(R.string.verify_prompt, R.string.sign_up_verify_title);
        adf.setCancelable(false);
        adf.show(getFragmentManager(), "user_created");
    }

    /**
     * The keys email_address and user_name match the ones rOnValidationFail reads from error
     * replies. password and password2 both come from the one password field, so they always match;
     * platform is fixed and website is always empty.
     */
    private Map<String, String> getSignUpParams(){
        Map<String, String> params = new HashMap<String, String>();
        params.put("display_name", fullName.getText().toString());
        params.put("user_name", userName.getText().toString());
        params.put("email_address", eMailAddress.getText().toString());
        params.put("password", password.getText().toString());
        params.put("password2", password.getText().toString());
        params.put("platform", "android");
        params.put("website","");
        return params;
    }


}
