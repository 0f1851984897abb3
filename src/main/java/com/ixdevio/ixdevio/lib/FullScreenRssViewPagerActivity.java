/*
 * Shows a swipeable full-screen pager of article URLs from the launching intent, with one viewer
 * fragment per URL, circle indicator dots, and a single title for every page. onCreate reads the
 * URLs, the starting index and the title, taking the last two from saved state when there is one.
 * onStart builds the layout, adapter and indicator each time the activity starts. The page
 * listener keeps articleIndex current, so a restart or recreation reopens on the last selected
 * article, and ActivityLauncher packs the URLs, index and title into the intent.
 */
package com.ixdevio.ixdevio.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.ixdevio.activity.bases.FragmentBasedIxdevioActivity;
import com.ixdevio.applications.BaseApplication;
import com.ixdevio.model.node.Node;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import node_fullscreen_viewers.FullScreenRssViewerFragment;

public class FullScreenRssViewPagerActivity extends FragmentBasedIxdevioActivity {

	/*** STATIC FIELDS ***/
	//the extra we'll pass this activity that is a list of the urls we'll show.
	private static final String ARRAY_EXTRA = "com.ixdevio.arrayExtra";
	/**
	 * Serves as both the intent extra for the start index and the saved-state key for the current
	 * index.
	 */
	private static final String ARTICLE_INDEX_EXTRA = "article_index";
	/**
	 * Serves as both the intent extra and the saved-state key for the title shown on every page.
	 */
	private static final String TITLE_EXTRA = "title_extra";

	/*** CLASS FIELDS ***/
	String title = "";
	/**
	 * The urls to display
	 */
	private ArrayList<String> urls;

	/**
	 * Our adapter
	 */
	private MyPagerAdapter adapter;

	/**
	 * The ViewPager
	 */
	ViewPager myPager;

	int currentPosition = 0;

	/**
	 * Index of the article which we are displaying
	 */
	protected int articleIndex;

	/**
	 * Nodes for the articles; null unless set
	 */
	Node[] nodes = null;

	/*** METHODS ***/
	public static ActivityLauncher getLauncher() {
		return new ActivityLauncher();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(ARTICLE_INDEX_EXTRA, this.articleIndex);
		outState.putString(TITLE_EXTRA, this.title);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		if (this.getIntent().getExtras() == null) {
			throw new IllegalArgumentException();
		}

		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			this.articleIndex = savedInstanceState.getInt(ARTICLE_INDEX_EXTRA);
			// The restored index and title take precedence over the intent's values; the URLs
			// always come from the intent.
			this.title = savedInstanceState.getString(TITLE_EXTRA);
		}
		else {
			this.articleIndex = this.getIntent().getIntExtra(ARTICLE_INDEX_EXTRA, 0);
			// getStringExtra returns null if the extra is missing; ActivityLauncher always sets
			// it.
			this.title = this.getIntent().getStringExtra(TITLE_EXTRA);
		}
		this.urls = new ArrayList<String>(Arrays.asList(this.getIntent().getStringArrayExtra(ARRAY_EXTRA)));
	}

	@Override
	protected void onStart() {
		super.onStart();
		//refresh the pages
		if (this.adapter != null) {
			// Refreshes the old adapter's pages just before setupViews replaces it.
			this.adapter.notifyDataSetChanged();
		}

			// Runs on every start, not only the first, rebuilding the layout and a new adapter
			// positioned at articleIndex, so returning to the activity reopens the last selected
			// article.
			this.setupViews();
	}

	private void setupViews() {
		this.setContentView(R.layout.activity_full_screen_node_pager);

		this.adapter = new MyPagerAdapter(this.getSupportFragmentManager());
		this.myPager = (ViewPager) this.findViewById(R.id.imagepager);

		this.myPager.setAdapter(this.adapter);
		// Set before the listener is attached, so the starting page does not go through
		// onPageSelected. The listener goes on the indicator: setViewPager below makes the
		// indicator the pager's listener, and it passes the page changes on.
		this.myPager.setCurrentItem(this.articleIndex);
		((CirclePageIndicator) this.findViewById(R.id.dots)).setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int arg0) {
				getCommentCount(arg0);
				FullScreenRssViewPagerActivity.this.articleIndex = arg0;

			}


		});

		CirclePageIndicator circleIndicator = (CirclePageIndicator) this.findViewById(R.id.dots);
		circleIndicator.setVisibility(View.VISIBLE);
		circleIndicator.setViewPager(this.myPager);
		// Syncs the dots with the page the pager was moved to before the listener was attached.
		circleIndicator.setCurrentItem(this.articleIndex);
		circleIndicator.setFillColor(this.getResources().getColor(R.color.ixdevio_red));
		circleIndicator.setRadius(7f);

	}

	/**
	 * Dismisses a progress dialog tagged "saving" if one is showing, then shows a network error
	 * alert.
	 */
	private void handleError() {
		//dismiss the dialog fragment, if it exists:
		ProgressSpinnerDialogFragment frag = (ProgressSpinnerDialogFragment) this.getFragmentManager().findFragmentByTag("saving");
		if (frag != null) {
			frag.dismiss();
		}

		AlertDialogFragment alert = AlertDialogFragment.newInstance(R.string.save_error, R.string.network_error_title);
		alert.show(this.getFragmentManager(), "error tag");
	}

/**
	 *
	 * Adapter
	 */
	private class MyPagerAdapter extends FragmentStatePagerAdapter  {

		public int currentIndex = 0;

		FullScreenRssViewerFragment currentFrag = null;

		public MyPagerAdapter(final FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// Zero until onCreate has filled urls.
			return (FullScreenRssViewPagerActivity.this.urls == null) ? 0 : FullScreenRssViewPagerActivity.this.urls.size();
		}


		@Override
		public Fragment getItem(final int position) {
			return FullScreenRssViewerFragment.makeFullScreenFragment(FullScreenRssViewPagerActivity.this.urls.get(position));
		}

		@Override
		public int getItemPosition(final Object object) {
			// Every page counts as changed, so notifyDataSetChanged rebuilds all fragments.
			return PagerAdapter.POSITION_NONE;
		}
		@Override
		public void setPrimaryItem(final ViewGroup container, final int position, final Object object) {
			super.setPrimaryItem(container, position, object);

			this.currentIndex = position;
			this.currentFrag = (FullScreenRssViewerFragment) object;

			// Every page shares the one title from the launcher or from saved state.
			FullScreenRssViewPagerActivity.this.setTitle(FullScreenRssViewPagerActivity.this.title);

		}

		@Override
		public Parcelable saveState() {
			// Returning null saves no page state, so fragments are built fresh from their URLs
			// after recreation.
			return null;
		}

	}

	private void getCommentCount(final int position) {

	}

	public static class ActivityLauncher {
		List<String> urls = new ArrayList<String>();
		private int startIndex = 0;
		private String title = "";

		public ActivityLauncher addUrl(final String url) {
			this.urls.add(url);
			return this;
		}

		public ActivityLauncher setStartingIndex(final int index) {
			// Stored as given; setupViews passes it to setCurrentItem, which clamps it to the page
			// range.
			this.startIndex = index;
			return this;
		}

		public ActivityLauncher setTitle(final String title) {
			this.title = title;
			return this;
		}

		public Intent getIntent() {
			Intent intent = new Intent(BaseApplication.getContext(), FullScreenRssViewPagerActivity.class);
			final String[] urlsArray = this.urls.toArray(new String[this.urls.size()]);
			// All three extras are always set, so intents built by the launcher pass the getExtras
			// check in onCreate.
			intent.putExtra(ARRAY_EXTRA, urlsArray);
			intent.putExtra(ARTICLE_INDEX_EXTRA, this.startIndex);
			intent.putExtra(TITLE_EXTRA, this.title);
			return intent;
		}

		public void launch(final Activity launchingActivity) {
			launchingActivity.startActivity(this.getIntent());
		}

	}
}
