/*
 * Shows a swipeable full-screen pager of nodes, identified by scids from the launching intent,
 * with one viewer fragment per scid. onCreate reads the scids and the start position, counts the
 * first view, and asks NodeStore for all the nodes in one request. When they arrive, setupViews
 * builds the pager and the header buttons, and the adapter's setPrimaryItem rewrites the title,
 * counts, like state and hidden icon for the current page. The load callback and the bus handler
 * for deleted nodes keep scids and nodes in step, and adapter.currentIndex indexes both.
 * ActivityLauncher builds the intent, dropping pending scids and prefetching the rest.
 */
package com.ixdevio.ixdevio.lib;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdevio.activity.bases.FragmentBasedIxdevioActivity;
import com.ixdevio.applications.BaseApplication;
import com.ixdevio.audio.MusicPlayerService;
import com.ixdevio.model.node.Node;
import com.ixdevio.model.node.NodeStore;
import com.ixdevio.sharers.NodeSharer;
import com.ixdevio.stuff_from_passport_lib.util.VolleyBall;
import com.ixdevio.util.LikeUtils;
import com.ixdevio.util.MyMixPanel;
import com.ixdevio.util.ViewTouchFader;
import com.ixdevio.views.HeaderBarView;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.PicassoTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import node_fullscreen_viewers.FullScreenNodeViewerFragment;

/**
 * Full-screen pager over the scids passed in ARRAY_EXTRA. Nodes load asynchronously, and the
 * layout and header buttons are built only once they arrive. Until then adapter is null, which is
 * why onStart, onBackPressed and oelNodeDeleted check it.
 */
public class FullScreenNodeViewPagerActivity extends FragmentBasedIxdevioActivity implements DeleteConfirmationDialogFragment.DeleteConfirmationDialogFragmentListener {

	/*** STATIC FIELDS ***/
	//the extra we'll pass this activity that is a list of the SCIDs we'll show.
	private static final String ARRAY_EXTRA = "com.ixdevio.arrayExtra";
	/**
	 * Serves as both the intent extra for the start position and the saved-state key for the
	 * current position, so onCreate reads the same key from either source.
	 */
	private static final String IMAGE_INDEX_EXTRA = "image_index";
	/**
	 * Saved-state key for the list of positions already counted as viewed.
	 */
	private static final String VIEWED_NODES_ARRAY_INDEX_EXTRA = "viewednodes_index";


	/*** CLASS FIELDS ***/

	/**
	 * The scids to display
	 */
	private ArrayList<String> scids;

	/**
	 * Our adapter
	 */
	private MyPagerAdapter adapter;

	/**
	 * The ViewPager
	 */
	ViewPager myPager;


	/**
	 * Index of the node which we are displaying
	 */
	protected int nodeIndex;

	/**
	 * Nodes we've viewed in this activity
	 */
	private ArrayList<Integer> nodesViewed;

	/**
	 * The header bar buttons
	 */
	View commentButton = null;
	View likeButton = null;
	View hiddenIcon = null; //if "!is_enabled"
	View shareButton = null;

	/**
	 * Nodes loaded for the scids; null until loaded
	 */
	private List<Node> nodes = null;

	/**
	 * One flag per loaded node
	 */
	boolean[] downloaded = null;



	/*** METHODS ***/
	public static ActivityLauncher getLauncher() {
		return new ActivityLauncher();

	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		// Stores the current page and the counted positions, so a recreated activity reopens on
		// the same page and incrementViewCount does not count those positions again.
		outState.putInt(IMAGE_INDEX_EXTRA, nodeIndex);
		outState.putIntegerArrayList(VIEWED_NODES_ARRAY_INDEX_EXTRA, nodesViewed);
	}


	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Fails before super.onCreate when launched without extras, since the scid array and the
		// start index come only from the intent.
		if (this.getIntent().getExtras() == null) {
			throw new IllegalArgumentException();
		}

		super.onCreate(savedInstanceState);

		// The scids always come from the intent, even on recreation; they are copied into a
		// resizable list because deletions remove entries from it.
		this.scids = new ArrayList<String>(Arrays.asList(this.getIntent().getStringArrayExtra(ARRAY_EXTRA)));

		if (savedInstanceState != null) {
			// Restoring keeps the user's page and the positions already counted, rather than the
			// launch values.
			this.nodeIndex = savedInstanceState.getInt(IMAGE_INDEX_EXTRA);
			this.nodesViewed = savedInstanceState.getIntegerArrayList(VIEWED_NODES_ARRAY_INDEX_EXTRA);

		}

		else {
			// A fresh launch starts at the requested index (default 0) with nothing counted yet.
			this.nodeIndex = this.getIntent().getIntExtra(IMAGE_INDEX_EXTRA, 0);
			this.nodesViewed = new ArrayList<Integer>(this.scids.size());
		}

		// The starting page is counted here because setupViews moves the pager to it before
		// attaching the page listener, so onPageSelected never fires for it; after a restore, the
		// contains check in incrementViewCount prevents a second count.
		incrementViewCount(this.nodeIndex);

		//start the music player service - if it isn't already running
		if (!MusicPlayerService.isServiceStarted()) {
			Intent intent = new Intent(this, MusicPlayerService.class);
			startService(intent);
		}


		// Starts the asynchronous load; the layout is set only in its success callback.
		makeSiblingNodes();

		// Registration lasts until onDestroy, not just while visible, so deletions made from
		// screens opened on top of this one are still applied here.
		VolleyBall.getInstance().getBus().register(this); //so we can listen for a deleted node event.
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		VolleyBall.getInstance().getBus().unregister(this);
	}

	@Subscribe
	public void oelNodeDeleted(final Node.oeNodeDeleted event) {
		// Set only when a deleted scid was shown here, so unrelated deletions don't rebuild the
		// pages.
		boolean relevant = false;
		for (String s : event.scids) {
			// ArrayList.remove drops only the first equal entry and reports whether one was found,
			// and the inner loop likewise removes only the first node with that scid. Example:
			// scids [a, b, c] and event scids [b, x] leave [a, c] with relevant true; x changes
			// nothing.
			if (this.scids.remove(s)) {
				// Before the nodes have loaded only scids holds it; requestSuccess leaves it out.
				if (this.nodes != null)
				for (Iterator<Node> iNode = this.nodes.iterator(); iNode.hasNext();) {
					Node n = iNode.next();
					if (n.getScid().equals(s)) {
						iNode.remove(); //remove it from our nodes list too
						break;
					}
				}

				// Returns without notifying the adapter, since the activity is closing.
				if (this.scids.size() == 0) {this.finish(); return;} //close the activity if there are no more nodes.

				relevant = true;
			}
		}

		// The adapter is null until the nodes load; a later setupViews then reads the already
		// shortened lists.
		if (relevant && this.adapter != null) {
			// Because getItemPosition returns POSITION_NONE, every page is rebuilt against the
			// shortened scids, and later pages shift down one position.
			this.adapter.notifyDataSetChanged(); //since we've removed nodes, tell the adapter
		}

	}

	@Override
	protected void onStart() {
		super.onStart();

		//update the like/unlike status of stuff
		if (this.adapter != null) {
			// With POSITION_NONE this rebuilds the pages, so the header values and the like icon
			// are taken again from the node objects after returning from another screen.
			this.adapter.notifyDataSetChanged();
			if ((this.adapter.currentFrag != null)) {
				// Asks the visible fragment to request its node again, so its own view reflects
				// changes made while this activity was stopped.
				this.adapter.currentFrag.requestNode();
			}
		}

	}


	@Override
	public void handleUserExit() {
		super.handleUserExit();
		// After the base handling, clears the cache of the shared Picasso instance when the user
		// leaves.
		PicassoTools.clearCache(VolleyBall.getInstance().getAPicasso());
	}

	@Override
	public void onBackPressed() {
		// The current viewer fragment gets the first claim on Back; the activity closes only when
		// the fragment has nothing to go back to, or when the nodes have not loaded yet.
		if ((this.adapter != null) && (this.adapter.currentFrag != null) && (this.adapter.currentFrag.canGoBack())) {
			this.adapter.currentFrag.goBack();
			return;
		}

		super.onBackPressed();
	}

	public List<Node> getSiblings() {
		// Returns the live list rather than a copy, null before the nodes load; callers see the
		// removals made by oelNodeDeleted.
		return this.nodes;
	}

	private void makeSiblingNodes() {
		// Fetches all scids in one batch; the listener may run after deletions have already shrunk
		// scids.
		NodeStore.getInstance().requestMany(this.scids, new NodeStore.StoreManyNodeListener() {

			@Override
			public void requestSuccess(Node[] items) {
				FullScreenNodeViewPagerActivity.this.nodes = new ArrayList<Node>(Arrays.asList(items));
				// Nodes deleted while the batch loaded are gone from scids already; they go here too,
				// so nodes stays aligned with scids. With none left the activity is finishing.
				for (Iterator<Node> iNode = FullScreenNodeViewPagerActivity.this.nodes.iterator(); iNode.hasNext();) {
					if (!FullScreenNodeViewPagerActivity.this.scids.contains(iNode.next().getScid())) iNode.remove();
				}
				// Sized from the full batch before filtering, so it can be longer than nodes.
				FullScreenNodeViewPagerActivity.this.downloaded = new boolean[items.length];
				// Skips building the views when every scid was deleted during the load, because
				// oelNodeDeleted has already called finish.
				if (FullScreenNodeViewPagerActivity.this.scids.isEmpty()) return;
				FullScreenNodeViewPagerActivity.this.setupViews();
			}

			@Override
			public void requestFailed() {
				// On failure no layout or adapter is ever set, so adapter stays null and the null
				// checks in onStart, onBackPressed and oelNodeDeleted skip their adapter work.
				AlertDialogFragment frag = AlertDialogFragment.newInstance("Could not load item", R.string.error);
				frag.setDismissesCaller(true);
				frag.show(FullScreenNodeViewPagerActivity.this.getFragmentManager(), "error");
			}

		});

	}

	private void setupViews() {
		this.setContentView(R.layout.activity_full_screen_node_pager);

		this.adapter = new MyPagerAdapter(this.getSupportFragmentManager());
		this.myPager = (ViewPager) this.findViewById(R.id.imagepager);

		// Converts 20 dp to pixels for the gap between pages; at a display density of 2.0 this
		// gives 40 px.
		final int PIXEL_PADDING = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP,
				20,
				this.getResources().getDisplayMetrics());
		this.myPager.setPageMargin(PIXEL_PADDING);
		this.myPager.setAdapter(this.adapter);
		// Moved to the start page before the listener is attached, so the starting page is not
		// counted twice.
		this.myPager.setCurrentItem(this.nodeIndex);
		this.myPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int arg0) {
				getCommentCount(arg0);
				// Records the page for onSaveInstanceState and counts it, at most once per
				// position in this activity.
				FullScreenNodeViewPagerActivity.this.nodeIndex = arg0;
				incrementViewCount(arg0);
			}


		});

		//set the edit button if we're able to edit it.
		View menu_button;
		// Picks an edit or an info button from the node at adapter.currentIndex when the views are
		// built; the click handler below checks isCanEdit again on the node shown at the time of
		// the tap.
		if (this.nodes.get(this.adapter.currentIndex).isCanEdit()) {
			menu_button = HeaderBarView.makeEditButton(this, R.string.edit);
		}
		else {
			menu_button = HeaderBarView.makeInfoButton(this);
		}

		ViewTouchFader.fadeViewOnTouch(menu_button, 0.5f);
		menu_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// Logs the tap with the current node before opening either screen.
				MyMixPanel.newEvent("View Node Settings")
				.setLocation("fullscreen viewer headerbar")
				.addNodeToProps(FullScreenNodeViewPagerActivity.this.nodes.get(FullScreenNodeViewPagerActivity.this.adapter.currentIndex))
				.queue(FullScreenNodeViewPagerActivity.this.getActivity());

				if (FullScreenNodeViewPagerActivity.this.nodes.get(FullScreenNodeViewPagerActivity.this.adapter.currentIndex).isCanEdit()) {
					EditNodeActivity.getLauncherForEdit(FullScreenNodeViewPagerActivity.this.nodes
							.get(FullScreenNodeViewPagerActivity.this.adapter.currentIndex).getScid())
							.launch(FullScreenNodeViewPagerActivity.this.getActivity());

					// Returning here means an editable node opens only the editor, not the info
					// screen as well.
					return;
				}

				NodeInfoActivity.getLauncher()
				.setPodScid(FullScreenNodeViewPagerActivity.this.nodes.get(FullScreenNodeViewPagerActivity.this.adapter.currentIndex).getScid())
				.launch(FullScreenNodeViewPagerActivity.this.getActivity());
			}

		});
		this.getHeaderBar().addViewToRight(menu_button);

		//make and add the share button
		this.shareButton = HeaderBarView.makeImageButton(this, R.drawable.header_new_share);

		ViewTouchFader.fadeViewOnTouch(this.shareButton, 0.5f);

		// 8 dp in pixels, used as right padding on the share button and on both sides of the
		// hidden icon.
		final int pxPadding = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP,
				8,
				this.getResources().getDisplayMetrics());
		this.shareButton.setPadding(0, 0, pxPadding, 0); //pad the little sucker

		this.shareButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {
				// Shares the scid of the page that is current at the time of the tap.
				new NodeSharer(FullScreenNodeViewPagerActivity.this.nodes.get(FullScreenNodeViewPagerActivity.this.adapter.currentIndex).getScid(),
						FullScreenNodeViewPagerActivity.this.getActivity());
			}


		});

		HeaderBarView.setOnLongClickListener(this.shareButton, R.string.share, this);
		this.getHeaderBar().addViewToRight(this.shareButton);

		//make the comment button
		this.commentButton = HeaderBarView.makeCustomViewButton(this, R.layout.view_comment_button_hb_new,
				R.string.button_hint_post_comment, true);
		ViewTouchFader.fadeViewOnTouch(this.commentButton, 0.5f);
		this.commentButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				MyMixPanel.newEvent("Comment Clicked")
				.setLocation("header")
				.addNodeToProps(FullScreenNodeViewPagerActivity.this.nodes.get(FullScreenNodeViewPagerActivity.this.adapter.currentIndex))
				.queue(v.getContext());
				// Opens comments for the current page's scid; setPrimaryItem refreshes the count
				// shown on the button, not this handler.
				CommentActivity.getLauncher(FullScreenNodeViewPagerActivity.this.nodes.get(FullScreenNodeViewPagerActivity.this.adapter.currentIndex).getScid()).launch(FullScreenNodeViewPagerActivity.this);
			}
		});
		this.getHeaderBar().addViewToRight(this.commentButton);

		// Built with the node current at setup; setPrimaryItem replaces its click and long-click
		// listeners on every call, so they act on the page being shown.
		this.likeButton = HeaderBarView.makeCustomLikeButton(this, R.layout.view_like_button_hb_new, R.string.button_hint_like, true, this.nodes.get(this.adapter.currentIndex));
		this.getHeaderBar().addViewToRight(this.likeButton);


		this.hiddenIcon = HeaderBarView.makeImageButton(this, R.drawable.header_hidden);
		this.hiddenIcon.setPadding(pxPadding, 0, pxPadding, 0); //pad the little sucker

		// Sets only the initial state; setPrimaryItem repeats this check whenever the current page
		// is set.
		if (this.nodes.get(this.adapter.currentIndex).isEnabled()) {
			this.hiddenIcon.setVisibility(View.GONE);
		}
		else {
			this.hiddenIcon.setVisibility(View.VISIBLE);
		}
		this.getHeaderBar().addViewToRight(this.hiddenIcon);



	}

	private void incrementViewCount(final int position) {
		// Records positions rather than scids, counting each once. Example: swiping 0, 1, 0 calls
		// Node.addToViewCount once each for scids 0 and 1.
		if (!this.nodesViewed.contains(position)) {
			this.nodesViewed.add(position);
			Node.addToViewCount(this.scids.get(position));
		}

	}

	private void getCommentCount(final int position) {

	}

	/**
	 * Adapter
	 */
	private class MyPagerAdapter extends FragmentStatePagerAdapter  {

		/**
		 * Position of the page the pager last made primary, used to index nodes for the header
		 * buttons; it stays 0 until setPrimaryItem first runs.
		 */
		public int currentIndex = 0;

		/**
		 * The fragment last made primary; null until the first setPrimaryItem.
		 */
		FullScreenNodeViewerFragment currentFrag = null;

		public MyPagerAdapter(final FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// Counts from scids, not nodes; the load callback and oelNodeDeleted filter both
			// lists, keeping them the same length.
			return (FullScreenNodeViewPagerActivity.this.scids == null) ? 0 : FullScreenNodeViewPagerActivity.this.scids.size();
		}


		@Override
		public Fragment getItem(final int position) {

			return FullScreenNodeViewerFragment.makeFullScreenFragment(FullScreenNodeViewPagerActivity.this.scids.get(position));
		}

		@Override
		public int getItemPosition(final Object object) {
			// Treating every page as gone makes notifyDataSetChanged rebuild all of them, which is
			// what makes removed scids disappear and later pages shift.
			return PagerAdapter.POSITION_NONE;
		}

		@Override
		public void setPrimaryItem(final ViewGroup container, final int position, final Object object) {
			// The pager can call this repeatedly for the same page, so the logging and the
			// pause/resume below are guarded, while the header refresh runs every time.
			super.setPrimaryItem(container, position, object);

			// Kept so that pause and resume fire only when the primary fragment actually changes.
			FullScreenNodeViewerFragment oldFrag = this.currentFrag;

			this.currentIndex = position;
			this.currentFrag = (FullScreenNodeViewerFragment) object;

			// Requires nodes to be loaded and aligned with scids, because position comes from the
			// pager's count over scids.
			FullScreenNodeViewPagerActivity.this.setTitle(FullScreenNodeViewPagerActivity.this.nodes.get(position).getTitle());

			//log that we've viewed the node.
			if (FullScreenNodeViewPagerActivity.this.lastReportedNode != FullScreenNodeViewPagerActivity.this.adapter.currentIndex) {
				FullScreenNodeViewPagerActivity.this.lastReportedNode = FullScreenNodeViewPagerActivity.this.adapter.currentIndex;
				MyMixPanel.newEvent("View Node")
				.setLocation("Leaf Viewer")
				.addNodeToProps(FullScreenNodeViewPagerActivity.this.nodes.get(FullScreenNodeViewPagerActivity.this.adapter.currentIndex))
				.queue(FullScreenNodeViewPagerActivity.this);
			}

			((TextView)FullScreenNodeViewPagerActivity.this.commentButton.findViewById(R.id.comment_count_text))
			.setText(Integer.valueOf(FullScreenNodeViewPagerActivity.this.nodes.get(FullScreenNodeViewPagerActivity.this.adapter.currentIndex).getCommentCount()).toString());

			// Refreshes the like icon and count from the node, so changes made elsewhere appear
			// once the pages are rebuilt.
			if (FullScreenNodeViewPagerActivity.this.nodes.get(FullScreenNodeViewPagerActivity.this.adapter.currentIndex).getIsLiked()) {
				((ImageView)FullScreenNodeViewPagerActivity.this.likeButton.findViewById(R.id.like_button_background)).setImageResource(R.drawable.header_new_heart_);
			}
			else {
				((ImageView)FullScreenNodeViewPagerActivity.this.likeButton.findViewById(R.id.like_button_background)).setImageResource(R.drawable.header_new_heart);
			}

			((TextView)FullScreenNodeViewPagerActivity.this.likeButton.findViewById(R.id.like_count_text))
			.setText(Integer.toString(FullScreenNodeViewPagerActivity.this.nodes.get(FullScreenNodeViewPagerActivity.this.adapter.currentIndex).getLikes()));
			// A new listener is attached on each call so it reads the node at the current index.
			FullScreenNodeViewPagerActivity.this.likeButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					// Flips the icon from the pre-toggle state before likeNode runs; the event
					// logs the new state, and the count shown is the value likeNode returns.
					if (FullScreenNodeViewPagerActivity.this.nodes.get(FullScreenNodeViewPagerActivity.this.adapter.currentIndex).getIsLiked()) {
						((ImageView)v.findViewById(R.id.like_button_background)).setImageResource(R.drawable.header_new_heart);
					}
					else {
						((ImageView)v.findViewById(R.id.like_button_background)).setImageResource(R.drawable.header_new_heart_);
					}


					////Toggle Like Node event
					MyMixPanel.newEvent("Toggle Like Node")
					.setLocation("fullscreen viewer headerbar")
					.addProp("is_liked", !FullScreenNodeViewPagerActivity.this.nodes.get(FullScreenNodeViewPagerActivity.this.adapter.currentIndex).getIsLiked())
					.addNodeToProps(FullScreenNodeViewPagerActivity.this.nodes.get(FullScreenNodeViewPagerActivity.this.adapter.currentIndex))
					.queue(v.getContext());

					((TextView)v.findViewById(R.id.like_count_text))
					.setText(Integer.toString(LikeUtils.likeNode(FullScreenNodeViewPagerActivity.this.nodes.get(FullScreenNodeViewPagerActivity.this.adapter.currentIndex),
							!FullScreenNodeViewPagerActivity.this.nodes.get(FullScreenNodeViewPagerActivity.this.adapter.currentIndex).getIsLiked())));

				}
			});

			FullScreenNodeViewPagerActivity.this.likeButton.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(final View arg0) {

					// Opens the list of users who liked the current node; returning true consumes
					// the long press, so the like toggle does not also fire.
					UserListActivity.getLauncher(LikeUtils.getLikersApiString(FullScreenNodeViewPagerActivity.this.nodes
							.get(FullScreenNodeViewPagerActivity.this.adapter.currentIndex).getScid())).launch(FullScreenNodeViewPagerActivity.this);

					return true;
				}
			});

			FullScreenNodeViewPagerActivity.this.commentButton.setVisibility(View.VISIBLE);
			FullScreenNodeViewPagerActivity.this.likeButton.setVisibility(View.VISIBLE);
			// Shows the hidden icon only for a node that is not enabled.
			if (FullScreenNodeViewPagerActivity.this.nodes.get(FullScreenNodeViewPagerActivity.this.adapter.currentIndex).isEnabled()) {
				FullScreenNodeViewPagerActivity.this.hiddenIcon.setVisibility(View.GONE);
			}
			else {
				FullScreenNodeViewPagerActivity.this.hiddenIcon.setVisibility(View.VISIBLE);
			}

			// Pauses the old fragment and resumes the new one only when the fragment actually
			// changes; on the first call there is no old fragment, so only the resume runs.
			if (oldFrag != this.currentFrag) {
				if (oldFrag != null) {
					oldFrag.rOnPauseFragment();
				}
				this.currentFrag.rOnResumeFragment();
			}

		}

	}

	//SUBCLASSES
	public static class ActivityLauncher {
		/**
		 * Holds only accepted scids; offered holds every scid in the caller's order, so a caller's
		 * index is turned into an index of the accepted ones.
		 */
		List<String> scids = new ArrayList<String>();
		List<String> offered = new ArrayList<String>();
		private int startIndex = 0;

		public ActivityLauncher addScid(final String scid) {
			this.offered.add(scid);
			// Scids containing "pending" stay in offered so caller indexes still line up, but they
			// are neither prefetched nor shown.
			if (!scid.contains("pending")) {
				// Starts loading each accepted node as soon as it is added, before the activity is
				// launched.
				NodeStore.getInstance().request(scid, NodeStore.getGetter(scid, 0), null);
				this.scids.add(scid);
			}
			return this;
		}

		public ActivityLauncher setStartingIndex(final int index) {
			// Maps the caller's index through offered. Example: with offered [a, pending1, b],
			// index 2 gives b, which is at 1 in scids; index 1 gives the pending scid, indexOf
			// returns -1, and max turns that into 0. The index must refer to an scid already
			// added, or offered.get throws.
			this.startIndex = Math.max(0, this.scids.indexOf(this.offered.get(index)));
			return this;
		}

		public Intent getIntent() {
			// Uses the application context for the component, so the intent can be built without
			// an activity.
			Intent intent = new Intent(BaseApplication.getContext(), FullScreenNodeViewPagerActivity.class);
			final String[] scidsArray = this.scids.toArray(new String[this.scids.size()]);
			intent.putExtra(ARRAY_EXTRA, scidsArray);
			intent.putExtra(IMAGE_INDEX_EXTRA, this.startIndex);
			return intent;
		}

		public void launch(final Activity launchingActivity) {
			launchingActivity.startActivity(this.getIntent());
		}

	}

	/**
	 * -1 matches no position, so setPrimaryItem logs the first page shown.
	 */
	private int lastReportedNode = -1;

	@Override
	public void DeleteConfirmed(final DialogFragment dialog) {
		// Passes the dialog's tag to Node.delete as the node identifier, so the confirmation
		// dialog must be shown with the scid as its tag.
		Node.delete(dialog.getTag());

	}

	@Override
	public void DeleteCanceled(final DialogFragment dialog) {
		// do nothing
	}
}
