/*
 * Lets the user ask for a password reset email for the address shown in the name field. onCreate
 * prefills that field from the launching intent and makes the top Cancel finish the screen. The
 * click handler disables the clicked view and calls resetPassword. resetPassword either prompts
 * about an empty field or POSTs the address to /post_password_reset through the VolleyBall queue,
 * then shows a result dialog whose OK closes the screen. While resumed, the activity also listens
 * on the VolleyBall bus for login result events; a successful one returns RESULT_OK to the caller.
 */
package com.ixdevio.ixdevio.lib;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixdevio.activity.bases.ActivityBasedIxdevioActivity;
import com.ixdevio.getters.ApiWrapperFactory;
import com.ixdevio.sign_in_up.SignInResultHandler;
import com.ixdevio.stuff_from_passport_lib.util.VolleyBall;
import com.ixdevio.util.ViewTouchFader;
import com.ixdevio.views.HeaderBarView;
import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ResetPasswordActivity extends ActivityBasedIxdevioActivity
{
    /**
     * Intent extra key whose string, if present, prefills the name field; that field's text is
     * what resetPassword sends as the email address.
     */
    public static final String USERNAME_EXTRA = "username_extra";

    public static String SHOWS_HEADER_KEY = "shows_header";

    private TextView nameTV;
    private TextView cancelText;
    private Button resetPasswordButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        checkLoggedIn = false;
        // The theme is set before super.onCreate and setContentView so that it applies to every
        // view inflated afterward.
        setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        headerBarType = HeaderBarView.HeaderBarTypes.POD;

        super.onCreate(savedInstanceState);

        this.setShouldHavePullout(false);

        setContentView(R.layout.reset_password_activity);
        getHeaderBar().setVisibility(View.GONE);

        hideDivider();

        nameTV = (TextView)findViewById(R.id.usernameText) ;

        // Without extras the field stays empty, and a click then only shows the no-email prompt.
        if (getIntent().getExtras() != null) {
            String username = getIntent().getStringExtra(USERNAME_EXTRA);
            nameTV.setText(username);
        }

        View topCancelText = findViewById(R.id.cancel);
        topCancelText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Cancel finishes without calling setResult, so the caller gets the default
        // RESULT_CANCELED; only done() reports RESULT_OK.
        ViewTouchFader.fadeViewOnTouch(topCancelText, 0.25f);



        resetPasswordButton = (Button)findViewById(R.id.resetPasswordButton);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The bus subscription lasts only from onResume to onPause, so result events posted while
        // the screen is paused are not delivered here.
        VolleyBall.getInstance().getBus().register(this);
    }
    @Override
    protected void onPause()
    {
        super.onPause();
        VolleyBall.getInstance().getBus().unregister(this);
    }

    /**
     * Clears the busy state after a login attempt: it re-enables the button and dismisses the
     * dialog fragment tagged "spinning" if one is shown. When SignInResultHandler reports success
     * for the event's result object, done() closes the screen with RESULT_OK.
     */
    @Subscribe
    public void handleLoginResultOE(LogInTask.oeLoginResult event) {

        resetPasswordButton.setEnabled(true);

        DialogFragment df = (DialogFragment) getFragmentManager().findFragmentByTag("spinning");
        if( df != null) df.dismiss();

        SignInResultHandler handler = new SignInResultHandler(event.getResultObject());

        if(handler.handleResult(this))
            done();


    }

    /**
     *
     * This is the event handler for the main Login button.
     */
    public void handleLoginClick( View v ) {
        // Disabling the clicked view first stops repeated taps from queuing duplicate requests.
        // The empty-name path re-enables the button, and both response dialogs finish the screen
        // on OK.
        v.setEnabled(false);
        resetPassword();
    }

    /**
     * Handles a successful log in attempt.
     */
    private void done(){
        // The returned intent carries ComingFrom set to Login_Activity, and finish() hands it with
        // RESULT_OK to the launching activity.
        Intent i = new Intent();
        i.putExtra("ComingFrom", "Login_Activity");
        setResult(RESULT_OK,i);
        finish();
    }

    private void resetPassword(){
           // An empty name shows a prompt, sends no request and leaves the button usable.
           if(nameTV.length() == 0){
            AlertDialogFragment adf = AlertDialogFragment.newInstance(R.string.reset_password_no_email_prompt, R.string.reset_password_alert_title);
            adf.show(getFragmentManager(), "unused");
            resetPasswordButton.setEnabled(true);
        }

        else {
            // The name field's text is sent as the email_address form parameter of the POST.
            Map<String,String> params = new HashMap<String,String>();
            params.put("email_address", nameTV.getText().toString());

            // The builder only describes the request; nothing is sent until the built request is
            // added to the VolleyBall queue at the end of this branch.
            ApiWrapperFactory.RequestBuilder builder = ApiWrapperFactory.getBuilder_api("/post_password_reset")
                    .setMethod(Request.Method.POST)
                    .setParams(params)
                    .setResponseListener(new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            // Cancel may have closed the screen while the request ran.
                            if (isFinishing()) return;
                            AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(ResetPasswordActivity.this);
                            myAlertDialog.setTitle(R.string.reset_password_alert_title);

                            myAlertDialog.setPositiveButton(R.string.ok_text, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    });

                            // A reply that parses as JSON but has an errors key still counts as a
                            // failure and gets the failed title and network message; any other
                            // JSON reply shows the success message.
                            if (response.has("errors")) {
                                myAlertDialog.setTitle(R.string.reset_password_failed_title);
                                myAlertDialog.setMessage(R.string.reset_password_failed_network_body);
                            } else {
                                myAlertDialog.setMessage(R.string.reset_password_success_body);
                            }
                            myAlertDialog.show();
                        }
                    }).setErrorListener(new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Network or HTTP failures land here and always show the no-email
                            // message, unless Cancel closed the screen meanwhile.
                            if (isFinishing()) return;
                            AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(ResetPasswordActivity.this);
                            myAlertDialog.setTitle(R.string.reset_password_alert_title);

                            //Set a positive button and PositiveButton ClickListener on the dialog.
                            myAlertDialog.setPositiveButton(R.string.ok_text, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    });

                            myAlertDialog.setMessage(R.string.reset_password_failed_no_email);
                            myAlertDialog.show();
                        }
                    });



            VolleyBall.getInstance().getQueue().add(builder.build());
        }

    }




}
