/*
 * Wraps a list adapter in an EndlessAdapter that loads users page by page from the URLs held in a
 * PageableList. Each page response stores every user's JSON in UserStore, appends the uuid to the
 * list and records next_page_url; a null next URL ends appending. refresh clears the list and
 * refetches from the start. Its response finishes the fragment's refresh through a weak reference
 * instead of calling onDataReady. The accept header passed in selects the follower or liker
 * response format.
 */
package com.ixdevio.ixdevio.lib;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.commonsware.cwac.endless.EndlessAdapter;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.ixdevio.getters.ApiWrapperFactory;
import com.ixdevio.stuff_from_passport_lib.model.PageableList;
import com.ixdevio.stuff_from_passport_lib.model.UserStore;
import com.ixdevio.stuff_from_passport_lib.util.JsonUtils;
import com.ixdevio.stuff_from_passport_lib.util.VolleyBall;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class UserListAdapterPaging extends EndlessAdapter {

	public interface EmptyListHandler {
		void listIsEmpty();
	}
	
    public static String ACCEPT_HEADER_FOLLOWERS = "application/vnd.ixdevio-followers+json;v=2, application/vnd.ixdevio-errors+json";
    public static String ACCEPT_HEADER_LIKERS = "application/vnd.ixdevio-liked-node+json;v=1, application/vnd.ixdevio-errors+json";

	private final PageableList list;
	private EmptyListHandler emptyListHandler = null;

	/**
	 * Non-null only while a refresh is in flight; the first response or error clears it.
	 */
	private WeakReference<UserListFragment> refresher = null;
	/**
	 * Set only when the wrapped adapter is a UserListAdapter; otherwise the first-page flag is
	 * never set from here.
	 */
	UserListFragment.UserListAdapter adapter = null;
	String acceptHeader = ACCEPT_HEADER_FOLLOWERS;

	public UserListAdapterPaging(BaseAdapter adapter, PageableList list, String acceptHeader) {
		super(adapter);
		if (adapter instanceof UserListFragment.UserListAdapter) {
			this.adapter = (UserListFragment.UserListAdapter) adapter;
		}
		this.list = list;
		this.acceptHeader = acceptHeader;
		
		//cacheInBackground only queues an async request, so it runs on the calling thread
		setRunInBackground(false);
	}
	
	public UserListAdapterPaging setEmptyListHandler(EmptyListHandler emptyListHandler) {
		this.emptyListHandler = emptyListHandler;
		
		return this;
	}
	
	public void refresh(UserListFragment refresher) {
		// Appending is paused while the list is cleared and reloaded; the refresh response
		// restarts it only when a next page exists.
		stopAppending();
		list.clear();
		this.refresher = new WeakReference<UserListFragment>(refresher);
		getNextPage();
	}
	
	@Override
	public int getCount() {
		// The handler runs on every call that finds zero rows, not once, so it can fire
		// repeatedly.
		int count = super.getCount();
		if (count == 0 && emptyListHandler != null) {
			emptyListHandler.listIsEmpty();
		}
		return count;
	}
	
	@Override
	protected void appendCachedData() {
	}

	@Override
	protected View getPendingView(ViewGroup parent) {
		return new ProgressBar(parent.getContext());
	}

	@Override
	protected boolean cacheInBackground() throws Exception {
		getNextPage();
		// Returning true means more data may come. The real end is signalled by stopAppending in
		// the response.
		return true;
	}
	
	public void reset(WeakReference<PullToRefreshBase<?>> listView) {
	}
	
	private void getNextPage() {
		// A null URL means there are no further pages, so the pending row is resolved and
		// appending stops.
		if (list.getUrl() == null) {
			onDataReady();
			stopAppending();
		}
		else {
			ApiWrapperFactory.RequestBuilder builder = ApiWrapperFactory.getBuilder_url(list.getUrl())
			.setResponseListener(new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					String nextUrl = null;
					// On a JSONException, users already added stay in the list and nextUrl keeps
					// whatever had been read by then.
					try {
						nextUrl = JsonUtils.getStringIfExists(response, "next_page_url");
						JSONArray users = response.getJSONArray("users");
						for (int i=0; i < users.length(); i++) {
							JSONObject userJson = users.getJSONObject(i);
							UserStore.getInstance().addOrUpdateFromJson(userJson.getString("uuid"), userJson);
							list.add(userJson.getString("uuid"));
						}
					} catch (JSONException e) {
					}
					// A null next URL makes the following getNextPage call take the end-of-list
					// branch.
					list.setNextPageUrl(nextUrl);
	             	if (adapter != null) {
	             		adapter.setGotFirstPage();
	             	}
	               	
					// Refresh path: redraw, stop the fragment's spinner, drop the reference, and
					// resume appending only if another page exists. Paging path: hand the data to
					// EndlessAdapter and stop at the last page.
					if (refresher != null && refresher.get() != null) {
						notifyDataSetChanged();
						refresher.get().rOnRefreshFinished();
						refresher = null;
						if (nextUrl != null) {
							restartAppending();
						}
					}
					else {
						onDataReady();
						if (nextUrl == null) {
							stopAppending();
						}
					}
				}
			})
			.setErrorListener(new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// A failed refresh is finished too, so its spinner stops.
					if (refresher != null && refresher.get() != null) {
						notifyDataSetChanged();
						refresher.get().rOnRefreshFinished();
						refresher = null;
					}
				}
			})
			.setAcceptHeader(acceptHeader);
			// Queued on the shared Volley queue; both listeners run later, when the response
			// arrives.
			VolleyBall.getInstance().getQueue().add(builder.build());					
		}
	}
	
}
