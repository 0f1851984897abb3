/*
 * Full-screen sign-in form. doLogin reads the username and password, shows a spinner tagged
 * "spinning" and runs a LogInTask with a loginer from PassportServer. The result comes back as a
 * LogInTask.oeLoginResult event on the VolleyBall Otto bus. The activity is subscribed to that bus
 * only between onResume and onPause. The handler re-enables the button, dismisses the spinner and
 * lets SignInResultHandler decide the outcome; on success it returns RESULT_OK to the caller and
 * finishes. "Forgot password" opens ResetPasswordActivity, while resetPassword posts a reset
 * request directly.
 */
package com.ixdevio.ixdevio.lib;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixdevio.activity.bases.ActivityBasedIxdevioActivity;
import com.ixdevio.applications.BaseApplication;
import com.ixdevio.getters.ApiWrapperFactory;
import com.ixdevio.sign_in_up.SignInResultHandler;
import com.ixdevio.stuff_from_passport_lib.util.PassportServer;
import com.ixdevio.stuff_from_passport_lib.util.VolleyBall;
import com.ixdevio.util.ViewTouchFader;
import com.ixdevio.views.HeaderBarView;
import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Login_Activity extends ActivityBasedIxdevioActivity {

    public static String SHOWS_HEADER_KEY = "shows_header";

	private TextView nameTV;
	private TextView passwordTV;
	private Button loginButton;
    private TextView noAccount;
    private TextView cancelText;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		checkLoggedIn = false;
		// The theme must be set before super.onCreate and setContentView so the inflated views use
		// it.
		setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		// Set before super.onCreate, like checkLoggedIn, so the base class sees these values while
		// it sets itself up.
		headerBarType = HeaderBarView.HeaderBarTypes.POD;
		super.onCreate(savedInstanceState);
        setShouldHavePullout(false);
		setContentView(R.layout.login_activity);

        getHeaderBar().setVisibility(View.GONE);
        hideDivider();

		nameTV = (TextView) findViewById(R.id.usernameText);
		passwordTV = (TextView) findViewById(R.id.passwordText);
        passwordTV.setTypeface(Typeface.DEFAULT);

        // Enter in the password field submits the form. Only ACTION_DOWN is handled, so one press
        // does not log in twice. Enter is consumed even when the password is empty, and in that
        // case nothing happens.
        passwordTV.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {

                    if (passwordTV.getText().toString().length() > 0) {
                        doLogin();
                        loginButton.setEnabled(false);
                    }
                    // Perform action on key press
                    return true;
                }
                return false;
            }
        });

        View view = findViewById(R.id.forgot_password);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BaseApplication.getContext(), ResetPasswordActivity.class);
                // Hands the typed username to the reset screen under "username_extra".
                intent.putExtra("username_extra", nameTV.getText().toString());
                getActivity().startActivity(intent);
            }
        });
        ViewTouchFader.fadeViewOnTouch(view, 0.25f);

        view = findViewById(R.id.back);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        ViewTouchFader.fadeViewOnTouch(view, 0.25f);

        loginButton = (Button) findViewById(R.id.loginButton);
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Registered only while resumed, so an event posted while this activity is paused does not
        // reach handleLoginResultOE.
        VolleyBall.getInstance().getBus().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        VolleyBall.getInstance().getBus().unregister(this);
    }

    @Subscribe
    public void handleLoginResultOE (LogInTask.oeLoginResult event) {
        // Re-enabled first so a failed attempt can be retried whatever the outcome.
        loginButton.setEnabled(true);
        DialogFragment df = (DialogFragment) getFragmentManager().findFragmentByTag("spinning");
        if (df != null) {
            df.dismiss();
        }
        SignInResultHandler handler = new SignInResultHandler(event.getResultObject());
        // handleResult returning true means the sign-in succeeded.
        if (handler.handleResult(this)){
            done();
        }
    }

    public void handleLoginClick(View v) {
        // Disabled until handleLoginResultOE re-enables loginButton, which stops repeated taps
        // while a request is running.
        v.setEnabled(false);
        doLogin();
    }

	private void doLogin() {

		String name = nameTV.getText().toString();
		String password = passwordTV.getText().toString();

		// The "spinning" tag must match the lookup in handleLoginResultOE, or the spinner is never
		// dismissed.
		ProgressDialogFragment pd = ProgressDialogFragment.newInstance("Signing in", -1);
		pd.show(getFragmentManager(), "spinning"); //showing a modal dialog async to request

		PassportServer ps = new PassportServer(BaseApplication.getContext());
		LogInTask task = new LogInTask();
		task.execute(ps.getServerLoginer(name, password));
	}

	private void done() {
		// Callers receive RESULT_OK with a "ComingFrom" extra naming this screen.
		Intent intent = new Intent();
		intent.putExtra("ComingFrom", "Login_Activity");
		setResult(RESULT_OK,intent);
		this.finish();
	}
	
	private void resetPassword() {
        // An empty username shows a prompt instead of sending a request.
        if (nameTV.getText().length() == 0) {
            // throw no email alert
            AlertDialogFragment adf = AlertDialogFragment.newInstance(R.string.reset_password_no_email_prompt, R.string.reset_password_alert_title);
            adf.show(getFragmentManager(), "unused");
        } else {
            Map<String, String> params = new HashMap<String, String>();
            params.put("email_address", nameTV.getText().toString());
            ApiWrapperFactory.RequestBuilder builder = ApiWrapperFactory.getBuilder_api("/post_password_reset")
                    .setMethod(Request.Method.POST).setParams(params).setResponseListener(
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(Login_Activity.this);
                                    myAlertDialog.setTitle(R.string.reset_password_alert_title);
                                    myAlertDialog.setPositiveButton(R.string.ok_text,null);
                                    // A response that contains an "errors" key counts as a failure
                                    // even though the request itself completed.
                                    if (response.has("errors")) {
                                        // todo: check for specific error
                                        myAlertDialog.setTitle(R.string.reset_password_failed_title);
                                        myAlertDialog.setMessage(R.string.reset_password_failed_network_body);
                                    } else {
                                        myAlertDialog.setMessage(R.string.reset_password_success_body);
                                    }
                                    myAlertDialog.show();
                                }
                            }

                    ).setErrorListener(new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(Login_Activity.this);
                                    myAlertDialog.setTitle(R.string.reset_password_alert_title);
                                    myAlertDialog.setPositiveButton(R.string.ok_text,null);
                                    myAlertDialog.setMessage(R.string.reset_password_failed_no_email);
                                    myAlertDialog.show();
                                }
                            });
            // The request is only sent once it is added to the shared Volley queue.
            VolleyBall.getInstance().getQueue().add(builder.build());
        }
	}
	
}
