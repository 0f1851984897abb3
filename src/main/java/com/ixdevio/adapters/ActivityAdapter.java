package com.ixdevio.adapters;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.commonsware.cwac.endless.EndlessAdapter;
import com.ixdevio.getters.ActivityRequest;
import com.ixdevio.model.node.News;
import com.ixdevio.ixdevio.lib.NetworkErrorDialogFragment;
import com.ixdevio.ixdevio.lib.R;
import com.ixdevio.stuff_from_passport_lib.util.VolleyBall;

import java.util.List;

/***
 * This is the Adapter for the main Activity Feed.
 * It extends EndlessAdapter to add rows to the end of the list as the user reaches the end - granted, there are more rows to be had.
 *
 */
public class ActivityAdapter extends EndlessAdapter {

	/**
	 * Not referenced anywhere in this class.
	 */
	public enum ParsingFor {App, User, Logged}

	/**
	 * Page size sent with each request. It is also the threshold below which a response counts as
	 * the last page.
	 */
	private int limit = 7;
	/**
	 * Once the feed reaches this size after a page, appending stops for good.
	 */
	private final int itemLimit = 500;
	private List<News> newsToParse;
	private boolean includeActivity = true;
	private ActivityFeedItemAdapter adapter = null;
	private final Uri.Builder apiBase;
	private final Activity context;



	/**
	 * Responses are appended straight into newsList, which is held by reference.
	 */
	public ActivityAdapter(Activity context, BaseAdapter wrapped, List<News> newsList, Uri.Builder apibase) {
		super(wrapped);
		this.context = context;
		this.newsToParse = newsList;
		this.apiBase = apibase;
		if(wrapped instanceof ActivityFeedItemAdapter)
			this.adapter = (ActivityFeedItemAdapter)wrapped;
		// With background loading off, cacheInBackground runs on the calling thread. The Volley
		// callbacks must then call onDataReady themselves to end the pending row.
		setRunInBackground(false);
	}


	@Override
	protected View getPendingView(ViewGroup parent) {
		return context.getLayoutInflater().inflate(R.layout.row_progress, null);
	}

	@Override
	protected boolean cacheInBackground() throws Exception {
		/**This sets a paging offset for the next api call so we don't get duplicates.  If we are on the first page, there will be nothing in the list, so don't set the paging offset*/

		int offset = -999;
		// With an empty list the offset stays -999, which requests the first page.
		if(newsToParse.size() > 0)
			offset =  newsToParse.get((newsToParse.size()-1)).getPagingId();
		ActivityRequest.RequestBuilder builder = ActivityRequest.getBuilder(apiBase, new Response.Listener<News[]>() {

			@Override
			public void onResponse(News[] inItems) {
				for(int i=0; i<inItems.length; i++){
					if(inItems[i] != null){
						newsToParse.add(inItems[i]);
					}
				}
				// Lets the wrapped adapter start reporting rows, even when the page came back
				// empty.
				if(adapter != null){
					adapter.setGotFirstPage();
				}


				// a short page means there is nothing more to load
				if(inItems.length < limit){
					stopAppending();
				}
				if(newsToParse.size() >= itemLimit){
					stopAppending();
				}

				onDataReady();

			}
		}).setErrorListener(new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {

				// An error also counts as the first page, so the empty-message row can show.
				// Appending stops so the failed load is not retried.
				if(adapter != null){
					adapter.setGotFirstPage();
				}
				stopAppending();//: we are ready, but show the error dialog
				onDataReady();
				// A failure while showing the dialog is ignored, because the list has already been
				// released.
				try {
					NetworkErrorDialogFragment frag = new NetworkErrorDialogFragment();
					frag.setFinishesActvity(false);
					frag.show(context.getFragmentManager(), "netwrok");
				}catch(Exception e) {
				}
			}
		}).setOffset(offset).setLimit(limit);

		VolleyBall.getInstance().getQueue().add(builder.Build());


		return true;
	}


	/**
	 * Nothing to do here because onResponse already appended the items.
	 */
	@Override
	protected void appendCachedData() {
	}

	/**
	 * Takes effect on the next request and on its short-page test.
	 */
	public void setLimit(int limit){ this.limit = limit; }

}
