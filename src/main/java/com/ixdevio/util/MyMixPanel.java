/*
 * Builds analytics events and sends them to Mixpanel after the logged-in user has been identified.
 * setupForCurrentUser asks UserStore for the logged-in user. On success, the listener identifies
 * the user by email, registers super properties, and sets the flag that decides whether events are
 * sent. MixPanelEvent gathers a name and JSON properties through chained setters, and queue sends
 * them only while userIsIxdevioUser is false. The flag and the pending listener are static state
 * shared by all of these.
 */
package com.ixdevio.util;

import android.content.Context;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.ixdevio.applications.BaseApplication;
import com.ixdevio.model.node.Node;
import com.ixdevio.stuff_from_passport_lib.api.PassportUser;
import com.ixdevio.stuff_from_passport_lib.api.User;
import com.ixdevio.stuff_from_passport_lib.model.Store;
import com.ixdevio.stuff_from_passport_lib.model.UserStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs event to mixpanel.
 */
public class MyMixPanel {
    /**
     * Event names sent as the first argument to track.
     */
    public static final String USER_PROFILE = "User Profile"; // the user profile fragment
    public static final String VIEW_NODE_SETTINGS = "View Node Settings";
    public static final String VIEW_OWN_USER_PROFILE = "View Own User Profile";
    public static final String VIEW_USER_SETTINGS = "View User Settings";
    /**
     * VIEW_POD, VIEW_FOLDER and VIEW_LEAF_NODE share the name "View Node", so these views are told
     * apart only by their properties.
     */
    public static final String VIEW_POD = "View Node";
    public static final String VIEW_FOLDER = "View Node";
    public static final String VIEW_LEAF_NODE = "View Node";
    public static final String VIEW_USER_PROFILE = "View User Profile";
    public static final String NODE_SETTINGS = "Node Settings";
    public static final String USER_SETTINGS = "User Settings";

    public static final String ADD_NODE_CLICKED = "Add Node Clicked";
    public static final String DELETE_NODE = "Delete Node";
    public static final String POD_HOMESCREEN = "Pod Homescreen";
    public static final String ACTIVITY_FEED = "Activity Feed";

    public static final String LIKED_NODE = "Toggle Like Node";
    public static final String CREATE_NEW_POD = "Create New Pod";
    public static final String CHANGE_POD_IMAGE = "Change Pod Image";
    public static final String CHANGE_NODE_IMAGE = "Change Node Image";
    public static final String REMOVE_POD_IMAGE = "Remove Pod Image";
    public static final String REMOVE_NODE_IMAGE = "Remove Node Image";
    public static final String COMMENT_CLICKED = "Comment Clicked";
    public static final String COMMENTED_ON_NODE = "Commented On Node";
    public static final String CHANGE_USER_AVATAR = "Change User Avatar";
    public static final String LAUNCHED_APP = "Launched App";
    public static final String VIEW_ACTIVITY_FEED = "View Activity Feed";
    public static final String SAVE_USER_SETTINGS = "Save User Settings";
    public static final String SAVE_NODE = "Save Node";
    public static final String CREATE_NODE = "Node Created";

    public static final String FOLDER_NODE = "Folder Node";
    public static final String LOC_NODE_LIST_ITEM = "Node list item";

    public static final String LEAF_VIEWER = "Leaf Viewer";


    public static final String FULLSCREEN_VIEWER_HEADERBAR = "fullscreen viewer headerbar";

    /**
     * Holds the listener while the user request is pending. It is set back to null on success or
     * failure.
     */
    private static UserStoreListener userListener = null;
    private static boolean userIsIxdevioUser = true;




    /**
     * Needs the logged-in uuid to be set, since the same uuid is used for the request and for its
     * getter.
     */
    public static void setupForCurrentUser() {
        userListener = new UserStoreListener();

        UserStore.getInstance()
                 .request(PassportUser.getLoggedInUserUuid(),
                         UserStore.getInstance().getGetter(PassportUser.getLoggedInUserUuid()),
                         userListener);
    }


    public static MixPanelEvent newEvent(String name) {
        return new MixPanelEvent(name);
    }

    private static void log(MixpanelAPI mixpanel, String msg) {
        log(mixpanel, msg, null);
    }

    private static void log(MixpanelAPI mixpanel, String msg, JSONObject props) {
    }

    public static class MixPanelEvent {
        private final String name;
        /**
         * Each event has its own props. A put with an existing key replaces the earlier value.
         */
        private JSONObject props = new JSONObject();


        public MixPanelEvent(String _name) {
            name = _name;
        }

        /**
         * Stored under "location", so a second call overwrites the first.
         */
        public MixPanelEvent setLocation(String location) {
            try {
                props.put("location", location);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        /**
         * Chainable. A name already set by either overload is replaced.
         */
        public MixPanelEvent addProp(String name, boolean value) {
            try {
                props.put(name, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return this;
        }

        public MixPanelEvent addProp(String name, String value) {
            try {
                props.put(name, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return this;
        }

        /**
         * Adds scid, node title and type in that order. An exception skips the remaining puts.
         */
        public MixPanelEvent addNodeToProps(Node node) {
            try {

                props.put("scid", node.getScid());
                props.put("node title", node.getTitle());
                props.put("type", node.getTypeName());
            } catch (JSONException ex) {
                ex.printStackTrace();
            }

            return this;
        }

        public MixPanelEvent addUserToProps(User user) {
            try {
                props.put("uuid", user.getUserUUID());
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            return this;
        }


        /**
         * Example: after a staff-suffixed email the flag is true and nothing is sent. Otherwise
         * the event is tracked with the token from the application.
         */
        public void queue(Context c) {
            if (userIsIxdevioUser) {
            } else {
                MixpanelAPI mixpanel = MixpanelAPI.getInstance(c,
                        BaseApplication.getContext().getMixPanelToken());
                mixpanel.track(name, props);
                log(mixpanel, name, props);
            }
        }
    }


    static class UserStoreListener implements Store.StoreListener<User> {

        @Override
        public void requestSuccess(final User loggedInUser) {
            // supProps records the distinct id both before and after identify, under the keys
            // spelled as shown.
            JSONObject supProps = new JSONObject();
            MixpanelAPI mixpanel = MixpanelAPI.getInstance(BaseApplication.getContext(),
                    BaseApplication.getContext().getMixPanelToken());
            try {
                supProps.put("user_name", loggedInUser.getDisplayName());
                supProps.put("pre_distict_id", mixpanel.getDistinctId());
                supProps.put("email", loggedInUser.getEmailAddress());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            log(mixpanel, "id'ing");
            mixpanel.identify(loggedInUser.getEmailAddress());
            // Then, for user operations:
            mixpanel.getPeople().identify(loggedInUser.getEmailAddress());
            mixpanel.getPeople().set("user_name", loggedInUser.getDisplayName());
            mixpanel.getPeople().set("$email", loggedInUser.getEmailAddress());
            // The email check decides whether later queue calls send anything.
            userIsIxdevioUser = loggedInUser.getEmailAddress().endsWith("@staff.example");


            try {
                supProps.put("post_distict_id", mixpanel.getDistinctId());

            } catch (JSONException e) {
                e.printStackTrace();
            }

            log(mixpanel, "super proping", supProps);

            // Super properties are attached by Mixpanel to every event tracked afterwards.
            mixpanel.registerSuperProperties(supProps);
            userListener = null;
        }

        @Override
        public void requestFailed(final int errorCode) {
        // The flag is left as it was, so with no earlier success, events stay unsent.
        userListener=null;
        }
    }
}
