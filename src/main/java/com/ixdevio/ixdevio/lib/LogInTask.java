package com.ixdevio.ixdevio.lib;

import android.os.AsyncTask;

import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.tracing.Trace;
import com.ixdevio.stuff_from_passport_lib.api.PassportUser;
import com.ixdevio.stuff_from_passport_lib.model.UserStore;
import com.ixdevio.stuff_from_passport_lib.util.PassportServer;
import com.ixdevio.stuff_from_passport_lib.util.PersistedData;
import com.ixdevio.stuff_from_passport_lib.util.VolleyBall;
import com.ixdevio.util.FollowUtils;
import com.urbanairship.push.PushManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a login off the main thread and posts the result on the bus as an oeLoginResult. New
 * Relic's AsyncTaskInstrumentation, which util/LogIner starts it through, needs TraceFieldInterface.
 */
public class LogInTask extends AsyncTask<PassportServer.ServerLoginer, Void, PassportServer.ServerLoginer>
        implements TraceFieldInterface {

    public void _nr_setTrace(Trace trace) {}

    public static class oeLoginResult extends VolleyBall.OttoEvent {
        private final PassportServer.ServerLoginer loginer;

        public oeLoginResult(PassportServer.ServerLoginer loginer) {
            this.loginer = loginer;
        }

        public PassportServer.ServerLoginer getResultObject() {
            return loginer;
        }
    }

    @Override
    protected PassportServer.ServerLoginer doInBackground(PassportServer.ServerLoginer... loginers) {
        loginers[0].login();
        return loginers[0];
    }

    @Override
    protected void onPostExecute(PassportServer.ServerLoginer loginer) {
        VolleyBall.getInstance().getBus().post(new oeLoginResult(loginer));
    }

    /**
     * Makes the user the logged-in one: stores the user, addresses pushes to it, loads what it
     * follows, and remembers that the next start may log in by the saved session.
     */
    public static void handleSuccessfulLogin(JSONObject user) throws JSONException {
        String uuid = UserStore.getInstance().addUser(user);
        PassportUser.setLoggedInUserUuid(uuid);
        PushManager.shared().setAlias(uuid);
        FollowUtils.initFollowedPodsApiCall();
        FollowUtils.initFollowedUsersApiCall();
        PersistedData.makePersistedData().putShouldLogIn(true).commit();
    }
}
