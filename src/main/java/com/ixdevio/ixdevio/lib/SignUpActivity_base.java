/*
 * Base sign-up screen. It checks the form fields locally, requires the terms toggle, and then
 * posts the new account to the server's /post_user endpoint from inside a Saripaar rule. On
 * success the server reply is stored on the retained AccountCreationListener and sent as a local
 * broadcast. mMessageReceiver picks it up, logs the user in, copies cookies to Volley and calls
 * rOnUserCreated. On failure, handleValidationFail calls rOnValidationFail or shows a toast.
 * Subclasses must set layoutID before calling onCreate and must implement the two abstract
 * callbacks.
 */
package com.ixdevio.ixdevio.lib;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.mobsandgeeks.saripaar.Rule;
import com.mobsandgeeks.saripaar.Validator;
import com.ixdevio.activity.bases.ActivityBasedIxdevioActivity;
import com.ixdevio.applications.BaseApplication;
import com.ixdevio.sign_in_up.SignInResultHandler;
import com.ixdevio.stuff_from_passport_lib.util.JsonUtils;
import com.ixdevio.stuff_from_passport_lib.util.PassportServer;
import com.ixdevio.stuff_from_passport_lib.util.PersistedData;
import com.ixdevio.stuff_from_passport_lib.util.VolleyBall;
import com.ixdevio.text_validation.MyValidator;

import java.net.CookieManager;
import java.net.CookieStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SignUpActivity_base extends ActivityBasedIxdevioActivity {
    protected MyValidator validator;
    /**
     * Fragment tag for the alert shown when sign-up is pressed with the terms toggle unchecked.
     */
    protected final String ERROR_ALERT_TAG = "signuptermsalert";
    /**
     * Layout given to setContentView in onCreate. Subclasses assign it before calling
     * super.onCreate, because the default 0 is not a layout resource.
     */
    protected int layoutID = 0;

    public void onCreate(Bundle savedInstanceState){
        checkLoggedIn = false;
        super.onCreate(savedInstanceState);
        validator = new MyValidator();
        this.setShouldHavePullout(false);
        setContentView(layoutID);

        getHeaderBar().setVisibility(View.GONE);
        hideDivider();

        // After a configuration change, the listener returned by onRetainNonConfigurationInstance
        // comes back here. It is reattached so that dialogs and failure callbacks reach this new
        // instance, and getListener reuses it instead of creating a new one.
        Object o = getLastNonConfigurationInstance();
        if(o != null){
            listener = (AccountCreationListener) o;
            listener.setActivity(this);
        }
    }

    @Override
    protected void onStart(){
        super.onStart();
    }

    /**
     * Sent by AccountCreationListener.onValidationSucceeded. Receiving it is the only path by which
     * a finished account creation reaches the activity.
     */
    private static final String BM_USER_CREATED = "com.ixdevio.user_created";
    @Override
    public void onResume(){
        super.onResume();
        // The receiver is registered only between onResume and onPause. LocalBroadcastManager
        // delivers only to receivers registered when the broadcast is sent, so a creation result
        // broadcast while paused is not seen.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BM_USER_CREATED);
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, filter);
    }

    @Override
    protected void onPause(){
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    /**
     * Completes a login started by doLogin. It removes the "spinning" dialog that doLogin showed
     * and lets SignInResultHandler act on the result object; subclasses call it from their own
     * event subscriber.
     */
    protected void _handleLoginResultOE(LogInTask.oeLoginResult event) {
        DialogFragment df = (DialogFragment) getFragmentManager().findFragmentByTag("spinning");
        if (df != null) {
            df.dismiss();
        }
        SignInResultHandler handler = new SignInResultHandler(event.getResultObject());
        handler.handleResult(this);
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(BM_USER_CREATED.equals(action)){
                Fragment frag = getFragmentManager().findFragmentByTag("createuserprog");
                // Removes the progress dialog shown by preValidation.
                if(frag != null) ((DialogFragment)frag).dismiss();

                JSONObject response;
                try{
                    response = new JSONObject(intent.getStringExtra("createSuccessResponse"));
                    // A missing is_logged_in key counts as logged in. Only an explicit false skips
                    // the login and records instead that the app should not log in.
                    if(response.optBoolean("is_logged_in", true)){
                        LogInTask.handleSuccessfulLogin(response.getJSONObject("user"));

                        // Cookies held by the default java.net cookie manager are passed to
                        // PassportServer.spreadVolleyCookies before the subclass is told the user
                        // exists.
                        CookieManager cookieManager = (CookieManager) CookieManager.getDefault();
                        CookieStore cookieStore = cookieManager.getCookieStore();

                        BaseApplication app = BaseApplication.getContext();
                        PassportServer server = new PassportServer(app);
                        server.spreadVolleyCookies(cookieStore.getCookies());

                        rOnUserCreated();
                    }else{
                        //The server did not log the new user in
                        PersistedData.makePersistedData().putShouldLogIn(false).commit();
                    }
                } catch (JSONException e1) {
                    // Malformed JSON or a missing "user" object ends here without calling
                    // rOnUserCreated, so the dialog is gone but the screen stays open.
                    e1.printStackTrace();
                }
            }
        }
    };

    /**
     * errorView is the view the server rule is attached to and the one reported back in
     * onValidationFailed; params become the POST form body. Nothing is sent unless every local
     * field rule passes and the terms toggle is checked.
     */
    protected void handleSignUpClick(View errorView, Map<String, String> params){
        if(validator.validateAll()){
            ToggleButton terms = (ToggleButton) this.findViewById(R.id.signup_terms_checkbox);
            if(!terms.isChecked()){
                AlertDialogFragment.newInstance(R.string.terms_alert_string, R.string.terms_title)
                        .show(getFragmentManager(), ERROR_ALERT_TAG);
            }else{
                // A new Saripaar Validator holds only the server rule, and validateAsync runs it
                // off the UI thread, which lets CreateUserRule.isValid block on the network.
                // preValidation shows the "createuserprog" dialog first, and both outcomes dismiss
                // it by that tag.
                Validator accountCreationValidator = new Validator(this);
                accountCreationValidator.setValidationListener(getListener());

                Rule<?> createUserRule = new CreateUserRule(params, getListener());
                accountCreationValidator.put(errorView, createUserRule);
                getListener().preValidation();
                accountCreationValidator.validateAsync();
            }
        }
    }

    /**
     * Shows the "spinning" dialog that _handleLoginResultOE later dismisses, then runs LogInTask
     * with the given loginer.
     */
    protected void doLogin(PassportServer.ServerLoginer serverLoginer){
        ProgressDialogFragment pd = ProgressDialogFragment.newInstance("Signing in", -1);
        pd.show(getFragmentManager(), "spinning");

        LogInTask loginTask = new LogInTask();
        loginTask.execute(serverLoginer);
    }

    /**
     * Created on first use or restored in onCreate. The same instance is given to both the rule
     * and the validator, so the response the rule stores is the one onValidationSucceeded
     * broadcasts.
     */
    private AccountCreationListener listener = null;
    protected AccountCreationListener getListener() {
        if (listener == null) {
            listener = new AccountCreationListener(this);
        }
        return listener;
    }

    /**
     * Bridges Saripaar callbacks to the activity. It holds the server body between
     * CreateUserRule.isValid and onValidationSucceeded, because that takes no arguments.
     */
    private class AccountCreationListener implements Validator.ValidationListener {
        private SignUpActivity_base activity;
        /**
         * Set by CreateUserRule.isValid on success and read in onValidationSucceeded; it stays
         * null until a request succeeds.
         */
        private String successResponse = null;

        public AccountCreationListener(SignUpActivity_base activity) {
            this.activity = activity;
        }

        public void setActivity(SignUpActivity_base activity) {
            this.activity = activity;
        }

        public void setSuccessResponse(String successResponse) {
            this.successResponse = successResponse;
        }

        @Override
        public void onValidationSucceeded() {
            // Uses the application context rather than the activity, so the broadcast is still
            // sent while activity is null between configuration changes.
            Intent intent = new Intent(BM_USER_CREATED);
            intent.putExtra("createSuccessResponse", successResponse);
            LocalBroadcastManager.getInstance(BaseApplication.getContext()).sendBroadcast(intent);
        }

        @Override
        public void onValidationFailed(View failedView, Rule<?> failedRule) {
            activity.handleValidationFail(failedView, failedRule);
        }

        public void onValidationCancelled() {
        }

        /**
         * Shows no dialog while the listener is detached from any activity.
         */
        public void preValidation() {
            if (activity != null) {
                ProgressSpinnerDialogFragment frag = ProgressSpinnerDialogFragment.newInstance(R.string.creating_user, false);
                frag.show(activity.getFragmentManager(), "createuserprog");
            }
        }
    }

    /**
     * Failure messages come from CreateUserRule in three forms. They are "Unknown error" for a
     * non-JSON body, the raw body for JSON without a user, or the constructor's text when the
     * request itself failed. That last text is not JSON, so it reaches the catch and the toast.
     */
    private void handleValidationFail(View failedView, Rule<?> failedRule) {
        Fragment frag = getFragmentManager().findFragmentByTag("createuserprog");
        if (frag != null) {
            ((DialogFragment) frag).dismiss();
        }

        String errorString = failedRule.getFailureMessage();
        if ("Unknown error".equals(errorString)) {
            Toast.makeText(this, R.string.user_created_error_toast, Toast.LENGTH_SHORT).show();
        } else {
            JSONObject json = null;
            try {
                json = new JSONObject(errorString);
                // For example, a body {"errors":{"user_name":"taken"}} passes
                // {"user_name":"taken"} on. A JSON body without an "errors" object throws and
                // shows the toast, and so does a JSONException thrown by rOnValidationFail.
                json = json.getJSONObject("errors");
                rOnValidationFail(json);
            } catch (JSONException e1) {
                Toast.makeText(this, R.string.user_created_error_toast, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        if (listener != null) {
            listener.setActivity(null);
        }
        return listener;
    }

    /**
     * Returns RESULT_OK with an empty intent to the activity that started this one for a result.
     */
    protected void done(){
        Intent intent = new Intent();
        setResult(Activity.RESULT_OK, intent);
        this.finish();
    }

    /**
     * Receives the "errors" object of a failed create response.
     */
    protected abstract void rOnValidationFail(JSONObject errorJson) throws JSONException;
    /**
     * Called after the created user has been logged in and the cookies passed on.
     */
    protected abstract void rOnUserCreated();

    /**
     * Saripaar rule whose check is the create-user POST itself; the EditText argument is never
     * read.
     */
    protected static class CreateUserRule extends Rule<EditText>{
        private final Map<String, String> params;
        private final AccountCreationListener listener;

        public CreateUserRule(Map<String, String> params, AccountCreationListener listener){
            // Default failure message. It remains when the request throws, and
            // handleValidationFail then treats it as unparsable.
            super("Probably won't use this string");
            this.params = params;
            this.listener = listener;
        }


        @Override
        public boolean isValid(EditText editText) {

            boolean result = true;
            RequestFuture<String> future = RequestFuture.newFuture();
            String url = PassportServer.getServerString()+"/post_user";
            // The future is both the success and the error listener, so future.get returns the
            // body or throws ExecutionException wrapping the Volley error.
            StringRequest req = new StringRequest(Request.Method.POST, url, future, future){
                @Override
                protected Map<String, String> getParams(){
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // The header map holds only User-Agent. This local name shadows the params
                    // field, which is used only as the form body.
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("User-Agent", "*** Volley ***");
                    return params;
                }
            };
            req.setShouldCache(false);
            // A 10-second timeout, zero retries and a backoff multiplier of 1.0 mean each create
            // request is sent at most once.
            req.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
            VolleyBall.getInstance().getQueue().add(req);


            try {
                // Blocks until Volley answers, which is workable only because validateAsync runs
                // this rule off the UI thread.
                String response = future.get();
                JSONObject json = null;
                try
                {
                    json = new JSONObject(response);
                    String result_str  = JsonUtils.getString(json, "user");
                    // A JSON body passes only when JsonUtils.getString finds a "user" value.
                    // Otherwise the whole body becomes the failure message for
                    // handleValidationFail to parse.
                    if(result_str == null){
                        this.setFailureMessage(response);
                        result = false;
                    }else{
                        listener.setSuccessResponse(response);
                    }
                }
                catch(JSONException e1)
                {
                    this.setFailureMessage("Unknown error");
                    result = false;
                }
            } catch (InterruptedException | ExecutionException e) {
                // A network failure, timeout or interruption leaves the constructor's failure
                // message in place.
                result = false;
            }

            return result;
        }
    }

}
