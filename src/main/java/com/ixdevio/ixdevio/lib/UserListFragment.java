package com.ixdevio.ixdevio.lib;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdevio.applications.BaseApplication;
import com.ixdevio.stuff_from_passport_lib.model.PageableList;
import com.ixdevio.views.UserListItemView;

/**
 * Fragment listing users in a swipe-to-refresh list that loads pages through
 * UserListAdapterPaging.
 */
public class UserListFragment extends PodHomeScreenFragment {

	//users info
	protected PageableList users = null;
	private SwipeRefreshLayout swiper = null;
	private ListView list = null;
	
	//list and paging info
	UserListAdapterPaging pagingAdapter = null;
	View footerView = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		//inflate our custom view
		View rootView = inflater.inflate(R.layout.node_list_layout, container, false);

		//set up an on refresh so we can refresh our content or show loading
		swiper = (SwipeRefreshLayout)rootView.findViewById(R.id.nll_swiper);
        swiper.setColorSchemeResources(R.color.light_gray);

		//set the refresher so that we get callbacks
		swiper.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				if (pagingAdapter != null) {
					swiper.setRefreshing(true);
					pagingAdapter.refresh(UserListFragment.this);
					// The host is told of the refresh only when it implements RefreshListener.
					if (getActivity() instanceof RefreshListener) {
						((RefreshListener) getActivity()).fragmentRefreshed(UserListFragment.this);
					}
				}
			}
		});

		//get the list view
		list = (ListView) swiper.findViewById(R.id.nll_list);
		list.setFooterDividersEnabled(false);
		list.setHeaderDividersEnabled(false);
		list.setDivider(null);
		list.setDividerHeight(0);

		// Other hosts get the list without setupListView.
		if (getActivity() instanceof PodHomeScreenActivity) {
			//only set up the list view when hosted by the home screen activity
			setupListView(list);
		} 
		// startPaging may have run before this view existed.
		if (pagingAdapter != null) {
			list.setAdapter(pagingAdapter);
		}

		return rootView;
	}
	
	/**
	 * Called by the paging adapter when the first page after a refresh arrives, or the refresh
	 * fails.
	 */
	public void rOnRefreshFinished() {
		swiper.setRefreshing(false);
		footerSizeCalculated = false;
	}
	
	protected void startPaging(String acceptHeader) {
        UserListAdapter itemAdapter = new UserListAdapter();
        pagingAdapter = new UserListAdapterPaging(itemAdapter, users, acceptHeader);

        // With no URL there is nothing to load, so the first page is marked as received and the
        // current contents, or the empty row, are shown at once.
        if (users.getUrl() == null) {
        	pagingAdapter.stopAppending();
        	itemAdapter.setGotFirstPage();
        }
        
        // The list exists only after onCreateView; startPaging can be called before that, and
        // onCreateView then sets the adapter.
        if (list != null) {
        	list.setAdapter(pagingAdapter);
        }
    }
	
	public void handleUserExit() {
		// users stays null until the user or node arrives.
		if (users != null) users.clear();
	}
	
    class UserListAdapter extends BaseAdapter {

    	private boolean gotFirstPage = false;
    	public void setGotFirstPage() {
    		gotFirstPage = true;
    	}

		@Override
        public int getCount() {
        	// Nothing is shown before the first page, so the "none" row does not appear while
        	// loading.
        	if (!gotFirstPage) {
        		return 0;
        	}
            // An empty list still has one row, the "none" placeholder.
            return (users == null || users.size() == 0) ? 1 : users.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

		@Override
		public int getItemViewType(int position) {
            return (users == null || users.size() == 0) ? 1 : 2;
		}
		
		@Override
		public int getViewTypeCount() {
			return 2;
		}
		
		@Override
        public View getView(int position, View convertView, ViewGroup parent) {

			if (getItemViewType(position) == 1) {
				return getEmptyView(position, convertView, parent);
			}
			else {
				return getUserRowView(position, convertView, parent);
			}
		}

		private View getEmptyView(int position, View convertView, ViewGroup parent) {
			View empty = convertView;

			if (empty == null) {
				LayoutInflater li = (LayoutInflater)BaseApplication.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				empty = li.inflate(R.layout.footer_empty, null, false);
				empty.setVisibility(View.VISIBLE);
				TextView emptyView = (TextView) empty.findViewById(R.id.empty_text_sting);
				emptyView.setText(R.string.none);
			}

			return empty;
		}

		private View getUserRowView(int position, View convertView, ViewGroup parent) {
			// Rows of this view type are always built by this method, so a recycled view is a
			// UserListItemView.
			UserListItemView rowView = (UserListItemView) convertView;

			if (rowView == null) {
				rowView = new UserListItemView(getActivity());
			}

			rowView.setUser(users.get(position));

			return rowView;
		}

    }

}
