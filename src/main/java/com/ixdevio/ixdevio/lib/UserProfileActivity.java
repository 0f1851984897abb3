/*
 * Shows one user's profile: it loads the user for a uuid from UserStore, then fills a ListView
 * whose header holds the name, bio, counts and follow or edit buttons and whose rows are that
 * user's activity feed. Each onStart requests the user; the first success swaps the progress
 * layout for the list layout and builds the widgets, and later successes fetch newer feed items
 * after a short pause. Unfollow and delete confirmations are dialog fragments that call back into
 * this activity, so fields such as nodeToUnfollow, unfollowType and nodeToDelete carry state from
 * the click that opens a dialog to its callback. A local broadcast re-runs the follow-button setup
 * while the activity is in the foreground.
 */
package com.ixdevio.ixdevio.lib;

import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Surface;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.makeramen.RoundedImageView;
import com.ixdevio.activity.bases.BaseListActivity;
import com.ixdevio.activity_feed.ActivityItem_NodeView;
import com.ixdevio.adapters.ActivityAdapter;
import com.ixdevio.adapters.ActivityFeedItemAdapter;
import com.ixdevio.adapters.EnhancedFeedDataMapper;
import com.ixdevio.android.bitmapfun.util.ImageWorker;
import com.ixdevio.clickers.FollowClicker;
import com.ixdevio.clickers.UserListClicker;
import com.ixdevio.getters.ActivityRequest;
import com.ixdevio.getters.ApiWrapperFactory;
import com.ixdevio.getters.FollowAPI;
import com.ixdevio.model.UserInfo;
import com.ixdevio.model.UuidListList;
import com.ixdevio.model.node.News;
import com.ixdevio.model.node.Node;
import com.ixdevio.model.node.NodeLauncherActivity;
import com.ixdevio.model.node.NodeStore;
import com.ixdevio.sharers.NodeSharer;
import com.ixdevio.stuff_from_passport_lib.api.PassportApplication;
import com.ixdevio.stuff_from_passport_lib.api.PassportUser;
import com.ixdevio.stuff_from_passport_lib.api.User;
import com.ixdevio.stuff_from_passport_lib.model.Store;
import com.ixdevio.stuff_from_passport_lib.model.UserStore;
import com.ixdevio.stuff_from_passport_lib.util.PassportServer;
import com.ixdevio.stuff_from_passport_lib.util.VolleyBall;
import com.ixdevio.util.FollowUtils;
import com.ixdevio.util.MyImageCache;
import com.ixdevio.util.MyMixPanel;
import com.ixdevio.views.HeaderBarView;
import com.ixdevio.views.ProfileCountButton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Acts as controller for feed rows and as listener for the unfollow, delete-confirmation and
 * report-user dialogs, so every row action and dialog result comes back to this activity.
 */
public class UserProfileActivity extends BaseListActivity
	implements ActivityItem_NodeView.ActivityItemNodeViewController, UnfollowDialogFragment.UnfollowDialogFragmentListener,
		DeleteConfirmationDialogFragment.DeleteConfirmationDialogFragmentListener,
		ReportUserDialogFragment.ReportUserDialogListener
{
	/**
	 * The same list object is handed to the mapper, both adapters and getLatestNews, so adding or
	 * clearing items here changes what every one of them sees.
	 */
	private List<News> newsItems = new ArrayList<News>();
	private ActivityFeedItemAdapter adapter;
	/**
	 * Wraps adapter and is the one set on the list; it is built with the feed URI, and
	 * refreshActivity restarts its appending.
	 */
	private ActivityAdapter aAdapter;
	
	/**
	 * A null value here also means the widgets are not built yet; requestSuccess tests it to
	 * choose between a first setup and a refresh.
	 */
	TextView fullnameTV=null;
	TextView usernameTV;
	TextView userLevelTV;
	RoundedImageView userImage;
	TextView bioTV;
	TextView moreBtn;
	ProfileCountButton usersFollowingUserBTN;
	ProfileCountButton userfollowedByUserBTN;
	ProfileCountButton podsfollowedByUserBTN;
	ProfileCountButton podsBTN;
	ToggleButton followBTN;
	Button editProfileBTN;
	/**
	 * A new listener is made on each onStart and the field is cleared in onStop.
	 */
	private UserStoreListener listener = null;
	/**
	 * Null until the first requestSuccess; setupWidgets, displayUserData and the click handlers
	 * dereference it, so they run only after a load.
	 */
	private User user = null;
	private String uuid;
	private String userName;
	private ImageWorker imageWorker = null;
	private boolean userSameAsLoggedIn = false;
	private Node nodeToUnfollow = null;
	private boolean isActivityUnfollow = false;
	private int unfollowType;
	/**
	 * Chooses the feed URI; onCreate switches it to User when the uuid is not the logged-in
	 * user's.
	 */
	private ActivityAdapter.ParsingFor parseType = ActivityAdapter.ParsingFor.Logged;
	/**
	 * Kept only for the analytics event in DeleteConfirmed; the delete request itself takes the
	 * scid from the dialog's tag.
	 */
	private Node nodeToDelete = null;
	private boolean displayPullout;

	/**
	 * Registered in onResume and removed in onPause, so the follow button is refreshed only while
	 * the activity is in the foreground.
	 */
	private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if(FollowAPI.BM_USERS_FOLLOWED_LOADED.equals(action)) { //refresh followBTN status
					// The broadcast can arrive before the first load has built the widgets, when
					// followBTN is still null.
					if(followBTN != null) {
						setFollowRelatedButtons();
					}
				}
			}
		};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so that the views created afterwards use it.
		setTheme(android.R.style.Theme_Light_NoTitleBar);
		super.onCreate(savedInstanceState);
		// With no "uuid" extra the profile is the logged-in user's own; in that case parseType
		// keeps Logged, while any other uuid gives User.
		uuid = getIntent().getStringExtra("uuid");
		if (uuid == null)
			uuid = PassportUser.getLoggedInUserUuid();
		if (!TextUtils.equals(uuid, PassportUser.getLoggedInUserUuid())) //viewing someone else's profile
			parseType = ActivityAdapter.ParsingFor.User;
		displayPullout = getIntent().getBooleanExtra("display_pullout", false);		
		// A progress layout stands in until the user loads; requestSuccess replaces it with the
		// list layout.
		setContentView(R.layout.small_progress_bar);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, so returning to the activity reloads the user and, since the
		// widgets already exist, also fetches newer feed items.
		listener = new UserStoreListener();
		UserStore.getInstance().request(uuid,
										UserStore.getInstance().getGetter(uuid),
										listener);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		IntentFilter bmActions = new IntentFilter();
		bmActions.addAction(FollowAPI.BM_USERS_FOLLOWED_LOADED);
		LocalBroadcastManager.getInstance(this).
			registerReceiver(messageReceiver, bmActions);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(this).
			unregisterReceiver(messageReceiver);
		// Drops a refresh that may still be queued on the handler so it cannot run while paused.
		handler.removeCallbacks(delayedRefresh);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		listener = null;
	}
	
	public String getUserUuid() {
		return uuid;
	}
	
	/**
	 * Empties the feed, tells aAdapter to start appending from the beginning again, and notifies
	 * the row adapter so the list clears at once.
	 */
	private void refreshActivity() {
		newsItems.clear();
		aAdapter.restartAppending();
		adapter.notifyDataSetChanged();
	}	
	
	/**
	 * Created with the activity on the main thread, so posted runnables run on that thread and may
	 * touch the adapters.
	 */
	private Handler handler = new Handler();
	private Runnable delayedRefresh = new Runnable() {
			public void run() { refreshActivity(); };
		};
	
	private void refreshActivityWithDelay() {
		handler.postDelayed(delayedRefresh, 1000);
	}
	
	@Override
	public void onReportUserDialogClick(DialogFragment dialog) {
		// The menu button that opens this dialog exists only after setupWidgets, so user is loaded
		// here.
		ReportActivity.getLauncher()
			.setUserName(user.getUserName())
			.setReportType(ReportActivity.USER_REPORT)
			.launch(UserProfileActivity.this);
	}
	
	private void setupWidgets(){
		if(uuid.equals(PassportUser.getLoggedInUserUuid()))
			userSameAsLoggedIn = true;
		// Own and other profiles log differently named analytics events.
		if(userSameAsLoggedIn)
			MyMixPanel
				.newEvent("View Own User Profile")
				.setLocation("User Profile")
				.addUserToProps(user)
				.queue(UserProfileActivity.this);
		else
			MyMixPanel
				.newEvent("View User Profile")
				.setLocation("User Profile")
				.addUserToProps(user)
				.queue(UserProfileActivity.this);
		HeaderBarView hb = (HeaderBarView)
			findViewById(R.id.headerBar);
		hb.setTitle(getString(R.string.profile_title));
		// The "display_pullout" extra chooses a pullout menu button instead of a back button.
		if (displayPullout) {
			hb.addViewToLeft(HeaderBarView.makePulloutMenuButton(this));
		} else {
			hb.addViewToLeft(hb.makeBackButton(this));
		}
		// The report menu is offered only on other users' profiles.
		if(userSameAsLoggedIn == false) {
			View menuButton = HeaderBarView.makeMenuButton(UserProfileActivity.this, null, 0);
			menuButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DialogFragment dialog = new ReportUserDialogFragment();
						dialog.show(getFragmentManager(), "ReportUserDialogFragment");
					}
				});
			hb.addViewToRight(menuButton);
		}
		
		// Inflated with no parent; the header's views are looked up on the header itself because
		// it is not in the window until addHeaderView.
		View header = getLayoutInflater().inflate(R.layout.activity_user_profile,null);
		fullnameTV = (TextView)header.findViewById(R.id.full_nameTV);	//don't use findViewById(), as it goes all over the control tree to find the element
		usernameTV = (TextView)header.findViewById(R.id.user_nameTV);
		userLevelTV = (TextView)header.findViewById(R.id.userLevelTV);
		userImage = (RoundedImageView)header.findViewById(R.id.profilePicIV);
		bioTV = (TextView)header.findViewById(R.id.bioTV);
		
		// getLineForOffset(5000) gives the index of the bio's last line when the text is shorter
		// than that; an index of 3 or more means at least four lines, e.g. a five-line bio gives
		// 4, which shows the more button and removes this listener. Shorter bios leave the
		// listener in place to check again on each layout. moreBtn is assigned further down, which
		// is fine because layout runs after setupWidgets returns.
		bioTV.getViewTreeObserver().addOnGlobalLayoutListener(
			new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout(){
						int ln = bioTV.getLayout().getLineForOffset(5000);
						if(ln >= 3) {
							moreBtn.setVisibility(View.VISIBLE);
							bioTV.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						}
					}
				});
		
		podsBTN = (ProfileCountButton)header.findViewById(R.id.podsBTN);
		podsBTN.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					String listIdString;
					String apiBase;
					boolean myPods;
					// Own pods use the "mine_tab" list and "/pods/mine"; for another user with
					// uuid "abc" the list id is "pods_abc", the base is "/pods/explore", and the
					// uuid is passed to the launcher.
					myPods = uuid.equals(PassportUser.getLoggedInUserUuid());
					if(myPods){
						listIdString = "mine_tab";
						apiBase = "/pods/mine";
					} else {
						listIdString = "pods_" + uuid;
						apiBase = "/pods/explore";
					}
					PodListView_node.ActivityLauncher launcher
						= PodListView_node.getLauncher(listIdString, apiBase);
					if(!myPods)
						launcher.setUserUuid(uuid);
					launcher.setTitle(getString(R.string.pods_title))
						.launch(UserProfileActivity.this);
				}
			});
		
		usersFollowingUserBTN = (ProfileCountButton)header.findViewById(R.id.followersBTN);
		usersFollowingUserBTN.setOnClickListener(new UserListClicker(this, uuid, false));

		userfollowedByUserBTN = (ProfileCountButton)header.findViewById(R.id.peopleFollowedBTN);
		userfollowedByUserBTN.setOnClickListener(new UserListClicker(this, uuid, true));

		podsfollowedByUserBTN = (ProfileCountButton)header.findViewById(R.id.podsFollowedBTN);
		podsfollowedByUserBTN.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					String listIdString = "pfbup_" + uuid;
					// The path is built from the user name, e.g. "sam" gives "/sam/followed_pods",
					// with a list id of "pfbup_" plus the uuid.
					PodListView_node.getLauncher(listIdString, "/" + user.getUserName() + "/followed_pods")
						.setTitle(getString(R.string.pods_followed_title))
						.launch(UserProfileActivity.this);
				}
			});
		
		editProfileBTN = (Button) header.findViewById(R.id.editProfileBTN);
		editProfileBTN.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					MyMixPanel
						.newEvent("View User Settings")
						.setLocation("User Settings")
						.queue(v.getContext());
					Intent intent = new Intent(UserProfileActivity.this, EditProfile.class);
					intent.putExtra("uuid", uuid);
					UserProfileActivity.this.startActivity(intent);
				}
		});
		
		followBTN = (ToggleButton) header.findViewById(R.id.followBTN);
		followBTN.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					ToggleButton tb = (ToggleButton)v;
					// Checking follows at once. Unchecking only opens the confirmation dialog about
					// the person, whatever a pod row left; onUserPositiveClick does the unfollow, and
					// onUserNegativeClick re-checks the button.
					if(tb.isChecked()){
						FollowUtils.followUser(user.getUserUUID(), tb.isChecked());
						// displayUserData reads the follow state back from FollowUtils, so the
						// button and counts reflect the follow just made.
						displayUserData();
					} else {
						unfollowType = UnfollowDialogFragment.USER_TYPE;
						nodeToUnfollow = null;
						showUnfollowDialog();
					}
				}
		});
		
		// Own profile shows Edit and hides Follow; setFollowRelatedButtons applies the same rule
		// when the followed list loads.
		if(PassportUser.getLoggedInUserUuid().equals(uuid)){
			editProfileBTN.setVisibility(View.VISIBLE);
			followBTN.setVisibility(View.GONE);
		} else {
			editProfileBTN.setVisibility(View.GONE);
			followBTN.setVisibility(View.VISIBLE);
		}
		
		moreBtn = (TextView) header.findViewById(R.id.moreBtn);
		moreBtn.setVisibility(View.GONE);
		moreBtn.setOnClickListener(new View.OnClickListener(){
				// Held per listener, so the toggle state survives between clicks; each click
				// switches the bio between 5000 lines and 3 and swaps the label.
				private boolean showingMore = false;
				@Override
				public void onClick(View v){
					if(!showingMore) {
						bioTV.setMaxLines(5000);
						((TextView)v).setText(R.string.less_btn_str);
					} else {
						bioTV.setMaxLines(3);
						((TextView)v).setText(R.string.more_btn_str);
					}
					showingMore = !showingMore;
			}
		});
		
		// This ListView is in simple_list_activity, set just before setupWidgets; the header is
		// added before setListAdapter below, as older ListView versions require.
		final ListView lv = (ListView) findViewById(android.R.id.list);
		lv.addHeaderView(header);
		lv.setFooterDividersEnabled(false);
		lv.setHeaderDividersEnabled(false);
		lv.setDivider(null);
		lv.setDividerHeight(0);
		imageWorker = MyImageCache.makeImageFetcher();
		imageWorker.setImageFadeIn(false);
		EnhancedFeedDataMapper mapper = new EnhancedFeedDataMapper(this, newsItems);
		adapter = new ActivityFeedItemAdapter(mapper, newsItems);
		adapter.setController(this);
		// The feed URI depends on parseType and the user name, so this must run after user is set.
		aAdapter = new ActivityAdapter(this, adapter, newsItems,
			ActivityRequest.getApiUri(parseType, user.getUserName(), true));
		setListAdapter(aAdapter);
			
	}
	
	private void displayUserData(){
		fullnameTV.setText(user.getDisplayName());
		userName = user.getDisplayName();
		// The checked state is re-read on every call, which is how follow and unfollow clicks end
		// up shown.
		followBTN.setChecked(FollowUtils.amFollowingUser(uuid));
		
		// The @name line is hidden when the user name is null or empty.
		if(user.getUserName() != null && user.getUserName().length() != 0) {
			usernameTV.setVisibility(View.VISIBLE);
			usernameTV.setText("@" + user.getUserName());
		} else {
			usernameTV.setVisibility(View.GONE);
		}
		bioTV.setText(user.getBio());
		
		// A role label is shown only for a user in a non-public community whose level string is
		// non-empty.
		if(user.getCommunity() != null && !user.getCommunity().isPublicIxdevio() &&
		   user.getCommunityUserLevel() != null &&
		   !user.getCommunityUserLevel().isEmpty()) {
			userLevelTV.setVisibility(View.VISIBLE);
			userLevelTV.setText(getRoleFromUserLevel(user.getCommunityUserLevel()));
		} else {
			userLevelTV.setVisibility(View.GONE);
		}
		
		podsBTN.setEnabled(true);
		// getQuantityString picks the plural form from the count, e.g. 1 picks the singular and 3
		// the plural, and formats the count into it.
		podsBTN
			.setText("", user.getNumberOfPods(), getResources().getQuantityString(R.plurals.pods, user.getNumberOfPods(), user.getNumberOfPods()));
		
		usersFollowingUserBTN.setEnabled(true);
		usersFollowingUserBTN
			.setText("",
			user.getUsersFollowingUser(),
			getResources().getQuantityString(R.plurals.UsersFollowingUser, user.getUsersFollowingUser(), user.getUsersFollowingUser()));

		userfollowedByUserBTN.setEnabled(true);
		userfollowedByUserBTN
			.setText("", user.getUsersFollowedByUser(),
			getResources().getQuantityString(R.plurals.UsersFollowedByUser, user.getUsersFollowedByUser(), user.getUsersFollowedByUser()) + " " + getResources().getString(R.string.followed));
		int podsFollowed = user.getLayoutsFollowedByUser();
		podsfollowedByUserBTN.setEnabled(true);
		podsfollowedByUserBTN
			.setText("", podsFollowed,
			getResources().getQuantityString(R.plurals.PodsFollowedByUser, podsFollowed, podsFollowed)+ " "+ getResources().getString(R.string.followed));

		// The picture is loaded only for a non-empty URL, with the server prefix added when the
		// URL lacks it.
		if(!user.getPicURL().equals(""))
			imageWorker.loadImage(PassportServer.addServerIfNeeded(user.getPicURL()), userImage);
	}
	
	/**
	 * Not logged in shows the Follow text; own profile swaps Follow for Edit; otherwise the
	 * logged-in user's followed list decides whether the button reads Following and is checked.
	 */
	private void setFollowRelatedButtons() {
		PassportServer server = new PassportServer(this);
		if(!server.isLoggedIn()){
			followBTN.setText(R.string.followBtnText);
		} else if(uuid.equals(PassportUser.getLoggedInUserUuid())) {
			followBTN.setVisibility(View.GONE);
			editProfileBTN.setVisibility(View.VISIBLE);
		} else {
			// The list key is "ufbup_" plus the logged-in uuid, e.g. "ufbup_u1"; a null list shows
			// the Follow text and leaves the enabled state unchanged.
			List <String> usersImFollowing = UuidListList.getInstance().getList("ufbup_" + PassportUser.getLoggedInUserUuid());
			if (usersImFollowing != null) {
				followBTN.setEnabled(true);
				if (usersImFollowing.contains(uuid)){
				    followBTN.setChecked(true);
				    followBTN.setText(R.string.followingBtnText);
				} else {
					followBTN.setText(R.string.followBtnText);
				}
			} else {
				followBTN.setText(R.string.followBtnText);
			}
		}
	}
	
  //getLatestNews(): fetch items newer than the newest shown one and put them at the top
	private void getLatestNews(){
		if(newsItems.size() > 0){
			// Item 0 is the newest shown, so its paging id with DIRECTION_NEWER asks only for
			// items after it; with an empty feed nothing is requested.
			int offset = newsItems.get(0).getPagingId();
			ActivityRequest.RequestBuilder builder =
				ActivityRequest.getBuilder(ActivityRequest.getApiUri(parseType, user.getUserName(), true),
					new Response.Listener<News[]>() {
						@Override
						public void onResponse(News[] wrkNewsItems) {
							// Walking the response backwards while inserting at 0 keeps its order:
							// for [a, b, c] it inserts c, then b, then a, leaving a, b, c above
							// the old items; null entries are skipped.
							for (int i = wrkNewsItems.length - 1; i >= 0; i--) {
								if (wrkNewsItems[i] != null) {
									newsItems.add(0, wrkNewsItems[i]);
								}
							}
							adapter.notifyDataSetChanged();
						}
			});
			builder.setOffset(offset).setDirection(ActivityRequest.DIRECTION_NEWER);
			VolleyBall.getInstance().getQueue().add(builder.Build());
		}
	}
	
	private class UserStoreListener implements Store.StoreListener<User> {
		@Override
		public void requestSuccess(User item) {
			user = item;
			//setup the widgets unless we already did
			if(fullnameTV == null) {
				// Swaps to the list layout first, since setupWidgets looks up the ListView in it.
				setContentView(R.layout.simple_list_activity);
				setupWidgets();
			}
			else
			{
				//wait briefly before fetching the newer items
				Thread t1 = new Thread(){
					public void run(){
						try {
							sleep(500);
							runOnUiThread(new Runnable() {public void run() {getLatestNews();}});
						} catch (InterruptedException e) {e.printStackTrace();}
					}
				};
				t1.start();
			}
			// Runs on both paths, after the widgets are known to exist.
			displayUserData();
		}
		
		@Override
		public void requestFailed(int errorCode) {
		}
	}
	
	//the rOn... fns are from ActivityItemNodeViewController
	@Override
	public void rOnUserClick(UserInfo user) {
		// Opens another instance of this activity with the clicked user's uuid, which onCreate
		// reads from the "uuid" extra.
		Intent launch = new Intent(Intent.ACTION_MAIN);
		launch.setClass(PassportApplication.getContext(), UserProfileActivity.class);
		launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);		
		launch.putExtra("uuid", user.getUserUUID());
		startActivity(launch);
	}

	@Override
	public void rOnUserFollow(UserInfo user, boolean follow) {
		FollowClicker followClicker = new FollowClicker(this, user, null, FollowAPI.FOLLOW_TYPE.person_type);
		followClicker.onClick(follow);
	}
	
	@Override
	public void rOnPodNodeClick(Node node) {
		// A pod opens the node viewer with its single scid at index 0.
		NodeLauncherActivity.ActivityLauncher launcher = NodeLauncherActivity.getLauncher();
		launcher.addScid(node.getScid());
		launcher.setStartingIndex(0);
		launcher.launch(this);
	}

	@Override
	public void rOnPodNodeFollow(Node node, boolean follow) {//this shows the confirmation dialog box
		if(follow) {
			FollowUtils.followPod(node, follow);
		} else {
			 nodeToUnfollow = node;
			 unfollowType = UnfollowDialogFragment.POD_TYPE;
			 isActivityUnfollow = true;
			 showUnfollowDialog();
		}
	}

	@Override
	public void rOnFolderNodeClick(Node node) {
		NodeLauncherActivity.ActivityLauncher launcher = NodeLauncherActivity.getLauncher();
		launcher.addScid(node.getScid());
		launcher.setStartingIndex(0);
		launcher.launch(this);
	}

	@Override
	public void rOnLeafNodeClick(Node[] children, int index) {
		NodeLauncherActivity.ActivityLauncher launcher = NodeLauncherActivity.getLauncher();
		// Every sibling's scid is added in order so the viewer can page between them, starting at
		// the clicked one; with four children and index 2 it opens the third.
		for (int i = 0; i < children.length; i++) {
			String scid = children[i].getScid();
			launcher.addScid(scid);
		}
		launcher.setStartingIndex(index);
		launcher.launch(this);
	}
	
	@Override
	public void rOnLeafNodeClick(List<String> children) {
		NodeLauncherActivity.ActivityLauncher launcher = NodeLauncherActivity.getLauncher();
		// This list form always starts at the first scid.
		for (int i = 0; i < children.size(); i++) {
			String scid = children.get(i);
			launcher.addScid(scid);
		}
		launcher.setStartingIndex(0);
		launcher.launch(this);
	}	
	
	@Override
	public void rOnNodeComment(Node node) {
		MyMixPanel
			.newEvent("Comment Clicked")
			.setLocation("header")
			.addNodeToProps(node)
			.queue(UserProfileActivity.this);
		CommentActivity.getLauncher(node.getScid()).launch(this);
	}

	@Override
	public void rOnNodeEdit(Node node) {
		MyMixPanel
			.newEvent("View Node Settings")
			.setLocation("Activity Feed")
			.addNodeToProps(node)
			.queue(UserProfileActivity.this);
		EditNodeActivity.getLauncherForEdit(node.getScid()).launch(this);
	}

	@Override
	public void rOnNodeDelete(Node node) {
		//save which node to delete
		nodeToDelete = node;
		int prompt;
		// Folders get the folder prompt; every other type gets the item prompt.
		switch (node.getType()) {
		case Node.FOLDER_TYPE:
			prompt = R.string.delete_folder_prompt;
			break;
		default:
			prompt = R.string.delete_item_prompt;
			break;
		}
		DialogFragment frag = DeleteConfirmationDialogFragment.newInstance(prompt);
		// The scid goes in as the fragment tag; DeleteConfirmed reads it back with getTag().
		frag.show(getFragmentManager(), node.getScid());
	}

	@Override
	public void rOnNodeShare(Node node) {
		new NodeSharer(node.getScid(), this);
	}
	
	public void showUnfollowDialog() {
  	  // A null nodeToUnfollow, as for a person, gives an empty title.
  	  DialogFragment dialog = UnfollowDialogFragment.newInstance(
          	                        unfollowType,
                	                nodeToUnfollow == null ? "" : nodeToUnfollow.getTitle());
		// Not cancelable, so the dialog closes only through a button, and each of the four button
		// callbacks re-enables rotation. Rotation is locked while it is open because recreating
		// the activity would reset fields such as nodeToUnfollow and unfollowType that the
		// callbacks read.
		dialog.setCancelable(false);
        dialog.show(getFragmentManager(), "UnfollowDialogFragment");
        disableRotation();
    }	

	@Override
	public void onUserPositiveClick(DialogFragment dialog) {
		//unfollow user from profile page
		FollowUtils.followUser(uuid, false);
		displayUserData();
		enableRotation();
	}

	@Override
	public void onUserNegativeClick(DialogFragment dialog) {
        // The click that opened the dialog had unchecked the button, so cancelling checks it
        // again.
        followBTN.setChecked(true);
		enableRotation();
	}

	
 
 //pod unfollow if pressed positive
    @Override
    public void onPodPositiveClick(DialogFragment dialog) {
        // nodeToUnfollow was set by rOnPodNodeFollow before the dialog opened.
        FollowUtils.followPod(nodeToUnfollow, false);
        enableRotation();
    }

    @Override
    public void onPodNegativeClick(DialogFragment dialog) {
        enableRotation();
    }

	private void disableRotation(){
		// Locks to the orientation matching the current rotation, e.g. ROTATION_90 gives landscape
		// and ROTATION_270 reverse landscape; any other value leaves the orientation alone.
		final int rotation = getWindowManager().getDefaultDisplay().getRotation();
		switch(rotation) {
		case Surface.ROTATION_0: //portrait mode
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		case Surface.ROTATION_90: //landscape. just lock to rotated 90 deg = landscape, not portrait or 180 deg rot'd landscape
	        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		case Surface.ROTATION_180:			
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			break;
		case Surface.ROTATION_270://reverse landscape
		    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			break;
		default:
			break;
		}
	}
	
	private void enableRotation() {
		// UNSPECIFIED lets the system choose the orientation again.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}
	
	private int getRoleFromUserLevel(String communityUserLevel) {
		// Levels are matched without case, e.g. "moderator" gives role_teacher; unknown levels
		// give role_empty.
		int role = R.string.role_empty;
		if("NORMAL".equalsIgnoreCase(communityUserLevel)) {
			role = R.string.role_student;
		} else if ("MODERATOR".equalsIgnoreCase(communityUserLevel)) {
			role = R.string.role_teacher;
		} else if ("SCHOOL_PARENT".equalsIgnoreCase(communityUserLevel)) {
			role = R.string.role_parent; 
		} else if ("ADMIN".equalsIgnoreCase(communityUserLevel)) {
			role = R.string.role_admin; 
		}
		return role;
	}
	
	@Override
    public void DeleteConfirmed(DialogFragment dialog) {
		MyMixPanel
			.newEvent("Delete Node")
			.setLocation("User Profile")
			.addNodeToProps(nodeToDelete)
			.queue(dialog.getActivity());

		// Tagged "deleting" so both response handlers can find and dismiss it; they check for null
		// in case it is already gone.
		ProgressSpinnerDialogFragment frag = ProgressSpinnerDialogFragment.newInstance(R.string.deleting, false);
        frag.show(getFragmentManager(), "deleting");
        
        String dialogsScid = dialog.getTag();


        ApiWrapperFactory.RequestBuilder builder = ApiWrapperFactory.getNodeDeleterBuilder(dialogsScid).setResponseListener(new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// On success the node is removed from NodeStore and the rows redrawn before the
				// spinner closes.
				NodeStore.getInstance().removeNode_old(dialogsScid);
                adapter.notifyDataSetChanged();
                ProgressSpinnerDialogFragment frag = (ProgressSpinnerDialogFragment) getFragmentManager().findFragmentByTag("deleting");
                if(frag != null) frag.dismiss();
			}
        }).setErrorListener(new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
                ProgressSpinnerDialogFragment frag = (ProgressSpinnerDialogFragment) getFragmentManager().findFragmentByTag("deleting");
                if(frag != null) frag.dismiss();
                // On failure the spinner closes and an alert is shown instead.
                AlertDialogFragment alert = AlertDialogFragment.newInstance(R.string.save_error, R.string.network_error_title);
                alert.show(getFragmentManager(), "error tag");
			}
        });
        // Volley delivers both listeners on the main thread, so they may touch the adapter and
        // fragment manager.
        VolleyBall.getInstance().getQueue().add(builder.build());
    }

    @Override
    public void DeleteCanceled(DialogFragment dialog) {
    }

}
