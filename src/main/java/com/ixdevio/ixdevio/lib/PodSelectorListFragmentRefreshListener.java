package com.ixdevio.ixdevio.lib;

import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.ixdevio.getters.PodListGetter;

		class PodSelectorListFragmentRefreshListener implements PullToRefreshBase.OnRefreshListener<ListView>
		{

			final PodSelectorListFragment fragment;

			PodSelectorListFragmentRefreshListener(PodSelectorListFragment fragment)
			{
				this.fragment = fragment;
			}

			@Override
			public void onRefresh(PullToRefreshBase<ListView> view)
			{

				// Both lists reload from the first page at 100 pods per page and report to the
				// same fragment. The two requests are independent, so either may finish first.
				PodListGetter getter1 = new PodListGetter("mine_tab", "/pods/mine");
				getter1.setPodsPerPage(100);
				getter1.setListener(fragment);
				getter1.getPage(true);

				PodListGetter getter2 = new PodListGetter("my_editable", "/pods/shared_with_edit");
				getter2.setPodsPerPage(100);
				getter2.setListener(fragment);
				getter2.getPage(true);
			}
		}
