/*
 * Brings an Activity to a logged-in state and calls the handler's loggedIn once a session exists,
 * opening LoginMethodActivity otherwise. logIn first checks for a server session. When silent
 * login is allowed, it either signs in with a saved username and password through LogInTask, whose
 * result arrives on the Volley bus, or reuses saved cookies with a request to /home. Each failure
 * on these paths ends at the login screen, which is started for result with request code 1 on the
 * given activity.
 */
package com.ixdevio.util;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.ixdevio.applications.BaseApplication;
import com.ixdevio.getters.ApiWrapperFactory;
import com.ixdevio.ixdevio.lib.LogInTask;
import com.ixdevio.ixdevio.lib.LoginMethodActivity;
import com.ixdevio.sign_in_up.SignInResultHandler;
import com.ixdevio.stuff_from_passport_lib.api.PassportUser;
import com.ixdevio.stuff_from_passport_lib.model.UserStore;
import com.ixdevio.stuff_from_passport_lib.util.PassportServer;
import com.ixdevio.stuff_from_passport_lib.util.PersistedData;
import com.ixdevio.stuff_from_passport_lib.util.VolleyBall;
import com.squareup.otto.Subscribe;
import com.urbanairship.push.PushManager;

import org.json.JSONException;
import org.json.JSONObject;

public class LogIner {
    private final Activity activity;
    private final LogInerHandler handler;
    private boolean hasHeader = true;

    public LogIner(Activity _activity, LogInerHandler _handler) {
        activity = _activity;
        handler = _handler;
    }

    public void setHasHeader(boolean _hasHeader) {
        hasHeader = _hasHeader;
    }


    /**
     * Passing true skips both silent paths and opens the login screen whenever there is no
     * session. Example: with no session and the saved flag on, false leads to _silentLogIn, while
     * true shows the screen.
     */
    public void logIn(final boolean dontSilentLogIn) {

        if (!isLoggedIn()) {

            if (shouldSilentLogIn() && !dontSilentLogIn) {
                _silentLogIn();
            } else {
                if (!isLoggedIn()) {
                    showLogInScreen();
                }
            }
        } else {
            // The handler may be null, in which case an existing session just returns.
            if (handler != null) {
                handler.loggedIn();
            }
        }
    }


    private boolean isLoggedIn() {
        // A new PassportServer is built from the activity on every check.
        return new PassportServer(activity).isLoggedIn();
    }


    /**
     * A saved username selects the password path, and an empty one falls back to cookies.
     */
    private void _silentLogIn() {
        VolleyBall.getInstance();
        PersistedData pd = new PersistedData();

        if (!TextUtils.isEmpty(pd.getLastUserName())) {
            doPasswordSignIn(pd.getLastUserName(), pd.getLastPassword());
            // The credentials have already been handed to the loginer by this point. Blanking and
            // committing them means they serve one attempt only.
            pd.putLastPassword("").putLastUsername("").commit();
        } else {
            doCookieLogin();
        }
    }

    private void doPasswordSignIn(String lastUserName, String lastPassword) {
        // Registers on the bus before the task starts so handleLoginResultOE receives the result.
        // The handler unregisters on the first result it gets.
        VolleyBall.getInstance().getBus().register(this);
        PassportServer ps = new PassportServer(BaseApplication.getContext());
        LogInTask logInTask = new LogInTask();
        PassportServer.ServerLoginer sl = ps.getServerLoginer(lastUserName, lastPassword);
        // A task that is an AsyncTask is started through AsyncTaskInstrumentation, and any other
        // through its own execute.
        if (!(logInTask instanceof AsyncTask)) {
            logInTask.execute(sl);
        } else {
            AsyncTaskInstrumentation.execute(logInTask, sl);
        }
    }

    /**
     * getResult()/100 == 2 accepts any 2xx code. For example, 201/100 is 2 and goes through
     * SignInResultHandler then the handler, while 401/100 is 4 and opens the login screen.
     */
    @Subscribe
    public void handleLoginResultOE(LogInTask.oeLoginResult event) {
        VolleyBall.getInstance().getBus().unregister(this);
        if ((event.getResultObject().getResult() / 100) == 2) {
            new SignInResultHandler(event.getResultObject()).handleResult(null);
            if (handler != null) {
                handler.loggedIn();
            }
        } else {
            showLogInScreen();
        }
    }

    /**
     * Restores the saved cookies and then requests /home with them.
     */
    private void doCookieLogin() {
        PassportServer ps = new PassportServer(BaseApplication.getContext());
        ps.hookupSavedCookies();
        ApiWrapperFactory.RequestBuilder rb = ApiWrapperFactory.getBuilder_api(
                "/home").setResponseListener(
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        try {
                            // optJSONObject yields null when "user" is missing or is not an
                            // object.
                            JSONObject myUser = response.optJSONObject("user");
                            String uuid = UserStore.getInstance().addUser(myUser);
                            // The uuid has to be set before the FollowUtils calls below, because
                            // they build their list keys from the logged-in uuid.
                            PassportUser.setLoggedInUserUuid(uuid);
                            if (handler != null) {
                                handler.loggedIn();

                            }
                            // The push alias is the logged-in uuid.
                            PushManager.shared().setAlias(PassportUser.getLoggedInUserUuid());
                            FollowUtils.initFollowedPodsApiCall();
                            FollowUtils.initFollowedUsersApiCall();
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            // An unreadable user is handled like any other error.
                            showLogInScreen();
                        }

                    }
                }).setErrorListener(

                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        // Any error reply sends the user to the login screen.
                        showLogInScreen();


                    }

                });

        VolleyBall.getInstance().getQueue().add(rb.build());
    }


    /**
     * Reads the persisted flag each time rather than caching it.
     */
    private boolean shouldSilentLogIn() {
        return PersistedData.makePersistedData().getShouldLogIn();
    }


    private void showLogInScreen() {
        Intent intent = new Intent(activity, LoginMethodActivity.class);
        activity.startActivityForResult(intent, 1);
    }

    /**
     * Called once a session is available: directly from logIn, from the bus result, or from the
     * /home reply.
     */
    public static interface LogInerHandler {
        public void loggedIn();
    }

}
