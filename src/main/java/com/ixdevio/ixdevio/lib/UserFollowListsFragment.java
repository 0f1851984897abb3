/*
 * Lists either the users a given user follows or the users following that user, chosen by the
 * boolean argument. onCreate reads the uuid and flag back from the arguments and asks UserStore
 * for that user. When the user arrives, the listener takes the matching pageable list and starts
 * paging with the followers accept header.
 */
package com.ixdevio.ixdevio.lib;

import android.os.Bundle;

import com.ixdevio.stuff_from_passport_lib.api.User;
import com.ixdevio.stuff_from_passport_lib.model.Store;
import com.ixdevio.stuff_from_passport_lib.model.UserStore;

public class UserFollowListsFragment extends com.ixdevio.ixdevio.lib.UserListFragment {
	static final String FOLLOWED_EXTRA = "followed_extra";
	static final String UUID_EXTRA = "scid_extra";
	String uuid;
	boolean userFollowed = true;
	
	public static UserFollowListsFragment newInstance(String uuid, boolean usersFollowed) {
		UserFollowListsFragment f = new UserFollowListsFragment();
		
		Bundle args = new Bundle();
		args.putString(UUID_EXTRA, uuid);
		args.putBoolean(FOLLOWED_EXTRA, usersFollowed);
		f.setArguments(args);
				
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		uuid = getArguments().getString(UUID_EXTRA);
		userFollowed = getArguments().getBoolean(FOLLOWED_EXTRA);	
		
		// The listener must exist before the request, since the store calls it back with the user.
		listener = new UserStoreListener();
		
        UserStore.getInstance().request(
        		uuid, 
        		UserStore.getInstance().getGetter(uuid), 
        		listener);
	}
    
	UserStoreListener listener = null;
	class UserStoreListener implements Store.StoreListener<User> {
		@Override
		public void requestSuccess(User item) {
			// true selects the users this user follows; false selects the users following this
			// user.
			if (userFollowed) {
				users = item.getUsersFollowedByThisUser();
			}
			else {
				users = item.getUsersFollowingThisUser();
			}
			startPaging(UserListAdapterPaging.ACCEPT_HEADER_FOLLOWERS);
		}	
		@Override
		public void requestFailed(int errorCode) { }
	}
}
