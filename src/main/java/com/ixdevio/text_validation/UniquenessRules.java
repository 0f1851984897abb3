/*
 * Builds saripaar rules that check whether a username or email is still free on the server. The
 * field text is URL-encoded and appended to an endpoint query, and a blocking Volley request
 * fetches the JSON reply. The value counts as available when the reply's "errors" array is empty.
 * Any exception during the check makes the rule fail with a generic message.
 */
package com.ixdevio.text_validation;

import android.widget.TextView;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.mobsandgeeks.saripaar.Rule;
import com.ixdevio.stuff_from_passport_lib.util.PassportServer;
import com.ixdevio.stuff_from_passport_lib.util.VolleyBall;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UniquenessRules {

    public static Rule<TextView> makeUsernameRule(String errorMsg) {
        return new Rule<TextView>(errorMsg) {
            @Override
            public boolean isValid(TextView view) {
                try {
                    return validateField("/username_available?username=", view.getText().toString());
                } catch (Exception e) {
                    // Any exception makes the rule fail, whether it comes from a network error, an
                    // interrupt, or a reply without an "errors" array.
                    setFailureMessage("Unknown error");
                    return false;
                }
            }
        };
    }

    public static Rule<TextView> makeEmailRule(String errorMsg) {
        return new Rule<TextView>(errorMsg) {
            @Override
            public boolean isValid(TextView view) {
                try {
                    return validateField("/email_available?email=", view.getText().toString());
                } catch (Exception e) {
                    setFailureMessage("Unknown error");
                    return false;
                }
            }
        };
    }

    /**
     * The call blocks until Volley delivers the reply, and Volley delivers replies on the main
     * thread. This method must therefore be called off the main thread, or future.get() waits
     * forever.
     */
    static boolean validateField(String api, String valueEncoded) throws InterruptedException, ExecutionException, JSONException {
        try {
            valueEncoded = URLEncoder.encode(valueEncoded, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return false;
        }
        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        // The future acts as both the success listener and the error listener, so a Volley error
        // surfaces from get() as an ExecutionException.
        JsonObjectRequest myRequest = new JsonObjectRequest(PassportServer.getServerString() + api + valueEncoded, null, future, future);
        VolleyBall.getInstance().getQueue().add(myRequest);
        JSONArray errors = future.get().getJSONArray("errors");
        return errors.length() == 0;
    }

}
