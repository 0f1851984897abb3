/*
 * Handles a pull-to-refresh on the pod selector list by requesting two pod lists: the user's own
 * pods and the pods shared with edit rights. Both requests report back to the same fragment.
 */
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

				// Each getter asks for up to 100 pods per page.
				PodListGetter mineGetter = new PodListGetter("mine_tab", "/pods/mine");
				mineGetter.setPodsPerPage(100);
				mineGetter.setListener(fragment);
				mineGetter.getPage(true);

				PodListGetter editableGetter = new PodListGetter("my_editable", "/pods/shared_with_edit");
				editableGetter.setPodsPerPage(100);
				editableGetter.setListener(fragment);
				editableGetter.getPage(true);
			}
		}
