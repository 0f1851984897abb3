/*
 * Builds Volley requests that add, change, delete and list a node's permissions and reports the
 * results through UserPermissionsListener. addPermission splits a comma-separated entry into one
 * POST per name and gathers each name's outcome into one map for a single requestSuccess call.
 * editPermission and deletePermission act on a permission URL the caller already has.
 * getPermissions replaces the node's permission list. Each method adds its request to the shared
 * VolleyBall queue and returns at once, so results arrive later through the listener.
 */
package com.ixdevio.util;

import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixdevio.getters.ApiWrapperFactory;
import com.ixdevio.model.Permission;
import com.ixdevio.model.node.Node;
import com.ixdevio.stuff_from_passport_lib.util.VolleyBall;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PermissionsUtils {
    /**
     * addPermission reports only through requestSuccess, with per-name messages. editPermission
     * and deletePermission use requestSuccess(null) and requestFailed. getPermissions uses
     * updatedPermissions and requestFailed.
     */
    public interface UserPermissionsListener {
        public void requestSuccess(Map<String, String> errors);

        public void requestFailed();

        public void updatedPermissions();
    }

    /**
     * Permission levels that callers can pass as the level argument, which is sent unchanged as
     * the "permission" field.
     */
    public static int PERMISSION_VIEW = 100;
    public static int PERMISSION_LIST = 200;
    public static int PERMISSION_EDIT = 300;

    //Check the given string to see if it's multiple usernames.  If so, parse those apart and make separate calls to the server
    public static void addPermission(final UserPermissionsListener listener, final String nodeScid, final String usersEditText, final int level) {
        // Only the whole string is trimmed. "alice, bob" gives "alice" and " bob", and the second
        // is sent with its leading space. An empty entry gives one empty name and one request.
        final String[] userIds = parseUsernames(usersEditText);

        final Map<String, String> results = new HashMap<String, String>(userIds.length);
        // Replies counted, as a name given twice holds one key.
        final int[] replies = {0};

        // Each entry gets its own request. The callbacks capture userName, so each reply is filed
        // under the name that produced it.
        for (int i=0; i<userIds.length; i++) {
            final String userName = userIds[i];

            JSONObject json = new JSONObject();
            try {
                // An entry containing "@" is sent as email_address and anything else as user_name,
                // so one request body never has both.
                json.put("permission", level);
                //if user name contains "@" then pass it as an email address, otherwise pass it as a username
                if (userIds[i].contains("@")) {
                    json.put("email_address", userIds[i]);
                }
                else {
                    json.put("user_name", userIds[i]);
                }
            } catch (Exception e) { }

            // The permissions endpoint for the node, POSTed with the add content type.
            ApiWrapperFactory.RequestBuilder builder = ApiWrapperFactory.getPermissionsBuilder(nodeScid, "")
                    .setMethod(Request.Method.POST)
                    .setContentType("application/vnd.ixdevio-node-permissions.add+json;v=1")
                    .setAcceptHeader("application/vnd.ixdevio-node-permissions+json;v=1")
                    .setJsonPostBody(json)
                    .setResponseListener(new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // Success and failure both add to the same map. The listener is called
                            // once, when every entry has had its reply, even if every name failed.
                            results.put(userName, "");
                            // With three names where two succeed and one fails, the count goes 1,
                            // 2, 3. On the third reply requestSuccess gets two empty values and
                            // one error message, whichever order the replies arrive in.
                            if (++replies[0] == userIds.length) {
                                listener.requestSuccess(results);
                            }
                        }
                    })
                    .setErrorListener(new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // The message names the same kind of identifier the request sent,
                            // using the same "@" test as the request body.
                            String userType = "username";
                            if (userName.contains("@")) {
                                userType = "email address";
                            }
                            // An empty value marks success and any other value is the text to show
                            // for that name.
                            results.put(userName, "No user matching that " + userType);
                            if (++replies[0] == userIds.length) {
                                listener.requestSuccess(results);
                            }
                        }
                    });
            VolleyBall.getInstance().getQueue().add(builder.build());
        }
    }


    /**
     * Sends only the new level by PUT to the given permission URL. Success passes a null map, so
     * listeners must not read errors on this path.
     */
    public static void editPermission(final UserPermissionsListener listener, final String url, final int level) {
        JSONObject json = new JSONObject();
        try {
            json.put("permission", level);
        } catch (Exception e) {
        }

        ApiWrapperFactory.RequestBuilder builder = ApiWrapperFactory.getBuilder_url(url)
                .setMethod(Request.Method.PUT)
                .setContentType("application/vnd.ixdevio-node-permission+json;v=1")
                .setAcceptHeader("application/vnd.ixdevio-errors+json")
                .setJsonPostBody(json)
                .setResponseListener(new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        listener.requestSuccess(null);
                    }
                })
                .setErrorListener(new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.requestFailed();
                    }
                });
        VolleyBall.getInstance().getQueue().add(builder.build());
    }

    /**
     * DELETE on the given permission URL with no body. The outcome maps to requestSuccess(null) or
     * requestFailed just as in editPermission.
     */
    public static void deletePermission(final UserPermissionsListener listener, final String url) {
        ApiWrapperFactory.RequestBuilder builder = ApiWrapperFactory.getBuilder_url(url)
                .setMethod(Request.Method.DELETE)
                .setAcceptHeader("application/vnd.ixdevio-errors+json")
                .setResponseListener(new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        listener.requestSuccess(null);
                    }
                })
                .setErrorListener(new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.requestFailed();
                    }
                });
        VolleyBall.getInstance().getQueue().add(builder.build());
    }


    /**
     * Splits on commas with no per-name trimming. For example, " a,b " becomes "a,b" and then "a"
     * and "b". A null argument throws NullPointerException.
     */
    public static String[] parseUsernames(String usernames) {
        return usernames.trim().split(",");
    }


    public static void getPermissions(final UserPermissionsListener listener, final Node node) {
        Uri.Builder api = new Uri.Builder();
        // Builds the relative path "n/<scid>/_/permissions". appendEncodedPath inserts the scid
        // without escaping it.
        api.appendEncodedPath("n").appendEncodedPath(node.getScid()).appendEncodedPath("_").appendEncodedPath("permissions");

        ApiWrapperFactory.RequestBuilder builder = ApiWrapperFactory.getBuilder_api(api.toString())
                .setAcceptHeader("application/vnd.ixdevio-node-permissions+json;v=1")
                .setResponseListener(new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The old list is cleared before parsing, so the node holds only what this
                        // reply contains. A JSONException partway through keeps the entries added
                        // before it, and updatedPermissions is still called.
                        node.clearPermissions();

                        try {
                            JSONArray permissions = response.optJSONArray("permissions");

                            for (int i=0; i<permissions.length(); i++) {
                                node.addPermission( new Permission(permissions.getJSONObject(i)) );
                            }
                        } catch (JSONException e) { }

                        listener.updatedPermissions();
                    }
                })
                .setErrorListener(new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.requestFailed();
                    }
                });
        VolleyBall.getInstance().getQueue().add(builder.build());
    }



}
