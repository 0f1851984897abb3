/*
 * Launches the app: it closes duplicate copies of itself that are not the task root, bumps the
 * persisted run count and starts a LogIner login. Once logged in it sends first-run users to
 * CollectionsActivity and everyone else to ActivitiesActivity for the logged-in user.
 * onActivityResult sets fromLogin so that the onRestart which follows the login screen does not
 * finish this activity. A cancelled login or a dismissed alert closes it.
 */
package com.ixdevio.ixdevio.lib;

import android.content.Intent;
import android.os.Bundle;

import com.ixdevio.activity.bases.ActivityBasedIxdevioActivity;
import com.ixdevio.adapters.ActivityAdapter;
import com.ixdevio.applications.BaseApplication;
import com.ixdevio.stuff_from_passport_lib.api.PassportUser;
import com.ixdevio.stuff_from_passport_lib.util.PersistedData;
import com.ixdevio.util.LogIner;
import com.ixdevio.util.MyMixPanel;

/**
 * Displays possible views of app.
 *
 */
public class HomeScreenActivity extends ActivityBasedIxdevioActivity
											implements LogIner.LogInerHandler, AlertDialogFragment.AlertDismmisedHandler {

	private static final int ADD_MEDIA_REQUEST = 5;
    public static String OK_TO_RELAUNCH_EXTRA = "otre";
    private boolean appLaunch = false;

    String SENDER_ID = "YOUR_GCM_SENDER_ID";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Cleared before super.onCreate runs, because this screen does its own login through the
		// LogIner below.
		checkLoggedIn = false;
        super.onCreate(savedInstanceState);
        MyMixPanel.newEvent("Launched App").queue(this);
        // A non-root HomeScreen has another activity beneath it in the task, so it only stays
        // alive when the caller explicitly sets the OK_TO_RELAUNCH_EXTRA flag.
        if (!this.isTaskRoot() && !getIntent().getBooleanExtra(OK_TO_RELAUNCH_EXTRA, false)) {
            // this should kill an extra copy of the HomeScreen that gets opened.
            this.finish();
        } else {
            // Committed before the login starts, so loggedIn reads the updated count; on the very
            // first launch it reads 1.
            PersistedData.makePersistedData().incrementRunCount().commit();
            // tracks whether this is a fresh launch
            appLaunch = savedInstanceState == null;
            BaseApplication.getContext();
            // log in if needed
            LogIner li = new LogIner(this, this);
            li.logIn(false);
        }
	}

    /**
     * Set only by onActivityResult and consumed by the next onRestart, which resets it to false.
     */
    boolean fromLogin = false;

    @Override
    protected void onRestart() {
       super.onRestart();
        // Returning to this screen any other way than from a login result closes it.
        if (!fromLogin) {
            finish();
        }
        fromLogin = false;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        fromLogin = true;
        if (resultCode == RESULT_CANCELED) {
            finish();
        } else {
            // must be log in that triggerd this
            loggedIn();
        }
    }

    @Override
    public void loggedIn() {

        MyMixPanel.setupForCurrentUser();
        PersistedData pd = PersistedData.makePersistedData();
        // A run count of 1 means this is the first launch, so the user sees collections; a count
        // of 2 or more opens the activity feed.
        if (pd.getRunCount() == 1) {
            CollectionsActivity.getLauncher().launch(this);
        } else {
            Intent sendIntent = new Intent(this, ActivitiesActivity.class);
            sendIntent.putExtra("parse_type", ActivityAdapter.ParsingFor.Logged);
            sendIntent.putExtra("uuid", PassportUser.getLoggedInUserUuid());
            startActivity(sendIntent);
        }
    }

    @Override
    public void alertDismissed(String message) {
        finish();
    }
}
