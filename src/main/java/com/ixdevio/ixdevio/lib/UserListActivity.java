/*
 * Hosts one user-list fragment, chosen from intent extras: either the likers of a URL or the
 * follow list of a user. ActivityLauncher builds the intent and always writes all three extras; a
 * non-empty url takes precedence over the uuid. After recreation, the existing fragment is found
 * by its tag instead of being added again. handleUserExit is forwarded to that fragment.
 */
package com.ixdevio.ixdevio.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ixdevio.activity.bases.FragmentBasedIxdevioActivity;
import com.ixdevio.applications.BaseApplication;

public class UserListActivity extends FragmentBasedIxdevioActivity {

	public static class ActivityLauncher {
		private final String uuid;
		private final boolean followed;
		private final String url;
		
		public ActivityLauncher(String uuid,boolean usersFollowing) {
			this.uuid = uuid;
			this.followed = usersFollowing;
			// The empty url makes onCreate's isEmpty check take the follow-list branch.
			this.url = "";
		}
		
		/**
		 * A URL launcher leaves uuid null and followed false; onCreate ignores both when the url
		 * is non-empty.
		 */
		public ActivityLauncher(String url) {
			this.uuid = null;
			this.followed = false;
			this.url = url;
		}
		
		public Intent getIntent() {
			Intent intent = new Intent(BaseApplication.getContext(), UserListActivity.class);
			intent.putExtra(UUID_EXTRA, uuid);
			intent.putExtra(FOLLOWED_EXTRA, followed);
			intent.putExtra(URL_EXTRA, url);
			
			return intent;
		}
		
		public void launch(Activity launchingActivity) {
			launchingActivity.startActivity(getIntent());
		}
	}
	
    private static final String URL_EXTRA = "url_extra";
	private static final String UUID_EXTRA = "uuid_extra";
	private static final String FOLLOWED_EXTRA = "followed_extra";
	private UserListFragment listFragment = null;
	String url = "";
	
    public static ActivityLauncher getLauncher(String uuid, boolean usersFollowing) {
        return new ActivityLauncher(uuid, usersFollowing);
    }
    
    public static ActivityLauncher getLauncher(String url) {
    	return new ActivityLauncher(url);
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Starting the activity without extras, i.e. not through ActivityLauncher, throws.
		if (getIntent().getExtras() == null) {
			throw new IllegalAccessError("Use the launcher luke");
		}
		
		url = getIntent().getExtras().getString(URL_EXTRA);
		// A null or empty url means the follow list, titled as people; any other url means the
		// likes list.
		if (url != null && !url.isEmpty()) {
			setTitle(R.string.likes_title);
		}
		else {
			setTitle(R.string.people_title);
		}
		
		setContentView(R.layout.fragment_container);
		
		// On recreation the fragment manager has already restored the fragment. It is looked up by
		// the same "customtag" used when adding it, so it is not added twice.
		if (savedInstanceState != null) {
			listFragment = (UserListFragment) getSupportFragmentManager().findFragmentByTag("customtag");
		}
		else {			
	    	if (url != null && !url.isEmpty()) {
	    		listFragment = UserLikersListsFragment.newInstance(url);
	    	}
	    	else {
		    	listFragment = UserFollowListsFragment.newInstance(
		    			getIntent().getExtras().getString(UUID_EXTRA),
		    			getIntent().getExtras().getBoolean(FOLLOWED_EXTRA));
	    	}
	    	
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, listFragment, "customtag").commit();
		}
	}
	
	@Override
	public void handleUserExit() {
		super.handleUserExit();
		
		listFragment.handleUserExit();
	}
	
}
