/*
 * Shows a list of pods whose ids are kept in the shared UuidListList under a list key. Callers
 * build the start intent with ActivityLauncher, and onCreate reads those extras back. onCreate
 * throws if the intent has no extras at all. onContentChanged runs once a layout is set, and it
 * wires the swipe-to-refresh control and the list. When an API base is given, the plain adapter is
 * wrapped in PodListAdapterPaging, which calls onRefreshDone when a swipe refresh ends. Rows
 * report clicks through PodListItemController to rOnViewClicked.
 */
package com.ixdevio.ixdevio.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdevio.activity.bases.BaseListActivity;
import com.ixdevio.applications.BaseApplication;
import com.ixdevio.model.UuidListList;
import com.ixdevio.model.node.Node;
import com.ixdevio.model.node.NodeLauncherActivity;
import com.ixdevio.views.PodListItemView;

public class PodListView_node extends BaseListActivity
	implements
	PodListItemView.PodListItemController,
	SwipeRefreshLayout.OnRefreshListener,
	PodListAdapterPaging.RefreshListener
{
	/**
	 * Pass a null api_base to show the stored list with no paging and with swipe refresh turned
	 * off.
	 */
	public static ActivityLauncher getLauncher(String list_key, String api_base)
	{
		return new ActivityLauncher(list_key, api_base);
	}

	private static final String LIST_KEY_EXTRA = "list_key_extra";
	private static final String API_BASE_EXTRA = "apibase_extra";
	private static final String TITLE_EXTRA = "title_extra";
	private static final String USER_UUID_EXTRA = "user_extra";


	private String key = "";
	private String apiBase = "";
	private String userUuid = "";

	private SwipeRefreshLayout listFreshener = null;

	private View emptyView;

	private BaseAdapter baseAdapter = null;

	/**
	 * Title and user uuid default to empty strings, so the intent always carries all four extras.
	 */
	public static class ActivityLauncher
	{
		private final String key;
		private final String apiBase;
		private String title = "";
		private String userUuid = "";

		private ActivityLauncher(String list_key, String apiBase)
		{
			this.key = list_key;
			this.apiBase = apiBase;
		}

		public ActivityLauncher setTitle(String title)
		{
			this.title = title;
			return this;
		}

		public ActivityLauncher setUserUuid(String uuid)
		{
			this.userUuid = uuid;
			return this;
		}


		public void launch(Activity launchingActivity)
		{
			launchingActivity.startActivity(getIntent());
		}

		public Intent getIntent()
		{
			Intent launchIntent = new Intent(BaseApplication.getContext(), PodListView_node.class);
			launchIntent.putExtra(LIST_KEY_EXTRA, this.key);
			launchIntent.putExtra(API_BASE_EXTRA, this.apiBase);
			launchIntent.putExtra(TITLE_EXTRA, this.title);
			launchIntent.putExtra(USER_UUID_EXTRA, this.userUuid);

			return launchIntent;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if(getIntent().getExtras()==null)
		{
			throw new IllegalAccessError("Use the launcher luke");
		}
		key = getIntent().getExtras().getString(LIST_KEY_EXTRA);
		apiBase = getIntent().getExtras().getString(API_BASE_EXTRA);
		userUuid = getIntent().getExtras().getString(USER_UUID_EXTRA);
		setContentView(R.layout.node_list_layout);

		LayoutInflater li = (LayoutInflater)BaseApplication.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// This view is added hidden on top of the layout and given to the list as its empty view,
		// so the list shows it in place of rows when the adapter reports none.
		emptyView = li.inflate(R.layout.activity_empty_content, null, false);

		TextView tv = (TextView)emptyView.findViewById(R.id.empty_act_empty_text_sting);
		tv.setText(R.string.none);

		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		emptyView.setVisibility(View.GONE);
		addContentView(emptyView, lp);

	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Rows read the shared UuidListList directly, so the list is redrawn on each start to pick
		// up changes made while this screen was stopped.
		if(baseAdapter!=null)
			baseAdapter.notifyDataSetChanged();
	}

	/**
	 * The paging adapter calls this when a refresh it started is complete, and it stops the swipe
	 * spinner.
	 */
	@Override
	public void onRefreshDone()
	{
		listFreshener.setRefreshing(false);
	}

	@Override
	public void onRefresh()
	{
		// Swipe refresh is enabled only when apiBase is non-null, which is the same case that
		// creates the paging adapter, so adapter is set whenever this runs.
		adapter.reset(this);
	}

	@Override
	public void onContentChanged()
	{
		super.onContentChanged();

		setTitle(getIntent().getStringExtra(TITLE_EXTRA));

		listFreshener = (SwipeRefreshLayout)findViewById(R.id.nll_swiper);
		listFreshener.setColorSchemeResources(R.color.light_gray);
		listFreshener.setOnRefreshListener(this);
		if(apiBase!=null)
			listFreshener.setEnabled(true);
		else
			listFreshener.setEnabled(false);


		baseAdapter = new PodListAdapter();

		// with an api base the plain adapter is wrapped for paging
		if(apiBase!=null)
		{
			adapter = new PodListAdapterPaging(baseAdapter, apiBase, key);
			adapter.setActivity(this);

			if(!userUuid.isEmpty())
			{
				adapter.setUserUuid(userUuid);
			}
			baseAdapter = adapter;
		}

		ListView feedListView = (ListView)findViewById(R.id.nll_list);
		feedListView.setAdapter(baseAdapter);
		feedListView.setEmptyView(emptyView);
		feedListView.setFooterDividersEnabled(false);
		feedListView.setHeaderDividersEnabled(false);
		feedListView.setDivider(null);
		feedListView.setDividerHeight(0);
	}

	/**
	 * The paging wrapper, which stays null when no API base was given.
	 */
	private PodListAdapterPaging adapter = null;

	@Override
	public void rOnViewClicked(Node node)
	{
		if(node==null)
		{
			throw new NullPointerException();
		}

		// Opens the node viewer with just the clicked pod, positioned at that single entry.
		NodeLauncherActivity.ActivityLauncher launcher = NodeLauncherActivity.getLauncher();
		launcher.addScid(node.getScid());
		launcher.setStartingIndex(0);
		launcher.launch(getActivity());
	}

	/**
	 * Serves rows straight from the shared list stored under key and keeps no copy, so counts and
	 * rows match that list at the moment they are asked for.
	 */
	private class PodListAdapter extends BaseAdapter
	{

		@Override
		public int getCount()
		{
			// An empty key and a missing list both count as zero rows, which lets the empty view
			// appear.
			if(key.isEmpty())
				return 0;

			if(UuidListList.getInstance().getList(key)==null)
				return 0;

			return UuidListList.getInstance().getList(key).size();

		}

		@Override
		public Object getItem(int i)
		{
			return null;
		}

		@Override
		public long getItemId(int i)
		{
			return 0;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup)
		{
			PodListItemView rval;
			// A new row gets this activity as its controller once. A recycled row keeps that
			// controller and passes through recycle before the scid for position i is bound.
			if(view==null)
			{
				rval = new PodListItemView(PodListView_node.this);
				rval.setController(PodListView_node.this);
			}
			else
			{
				rval = (PodListItemView) view;
				rval.recycle();
			}

			rval.setScid(UuidListList.getInstance().getList(key).get(i));
			return rval;
		}
	}

}
