/*
 * Supplies list rows for an activity feed of News items: nothing until the first page has arrived,
 * then one row per item, or a single message row when there are none. The row count comes from the
 * DataSupplier, while each row's News is read from the list passed to the constructor, so the two
 * must stay in step. Views come in two kinds: rows built by the view factory for each News type,
 * and the empty-message row, marked by view type 2. setGotFirstPage is called by the paging
 * adapter after a load succeeds or fails, and it switches the count on.
 */
package com.ixdevio.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixdevio.activity_feed.ActivityItemViewFactory;
import com.ixdevio.activity_feed.ActivityItem_NodeView;
import com.ixdevio.applications.BaseApplication;
import com.ixdevio.model.node.News;
import com.ixdevio.ixdevio.lib.R;

import java.util.ArrayList;
import java.util.List;

public class ActivityFeedItemAdapter extends BaseAdapter{
	protected final String TAG = "ActivityFeedItemAdapter";
	protected final DataSupplier dataSupplier;
	private List<News> newsItems = new ArrayList<News>();
	private boolean isEnabled  = true;
	private String feedType = "";
	ActivityItem_NodeView.ActivityItemNodeViewController controller = null;
	ActivityItemViewFactory factory = new ActivityItemViewFactory();
	/**
	 * Keeps getCount at 0 until set, so no empty message shows while the first request is still
	 * pending.
	 */
	boolean gotFirstPage = false;

	public void setIsEnabled(boolean inIsEnabled){
		isEnabled = inIsEnabled;
	}

	public void setFeedType(String inFeedType){
		feedType = inFeedType;

	}

	public void setController(ActivityItem_NodeView.ActivityItemNodeViewController inController){
		controller = inController;
	}

	/**
	 * Returns the same flag for every position, so setIsEnabled(false) makes all rows unclickable
	 * at once.
	 */
	@Override
	public boolean isEnabled(int position) {
		return isEnabled;
	}

	public void setGotFirstPage(){
		gotFirstPage = true;
        // Makes the list ask getCount again; without it the rows would stay hidden after the first
        // page.
        notifyDataSetChanged();
	}

    @Override
    public int getCount() {
        // nothing before the first page; otherwise the item count, or 1 for the empty view
        if(gotFirstPage == false){
        	return 0;
	    }else if (dataSupplier != null && dataSupplier.getCount() != 0) {
            return dataSupplier.getCount();
        }
        return 1;
    }

    @Override
    public Object getItem(int position) {
        return dataSupplier.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

	@Override
	public int getViewTypeCount() {
		//Add 1 for the empty message view type
		return factory.getNumberOfViewTypes() + 1;
	}
	 /**
	  * With no items, every position maps to 2, which getView reads as the empty-message row, and
	  * newsItems is not indexed.
	  */
	 @Override
    public int getItemViewType(int position) {
	    if(dataSupplier != null && dataSupplier.getCount() != 0){
	    	return factory.getViewType(newsItems.get(position).getType());
	    }
	    //If there are no items, return 2 so it's different from any other view type
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	View returnView;
        final int curType = getItemViewType(position);
        if (curType == 2){
			//If it's 2, provide the empty view
			 returnView = getEmptyView(position, convertView, parent);
        } else {
			returnView = getActivityRowView(position, convertView, parent);
		}

	    if(returnView != null){
			returnView.setBackgroundResource(R.color.standard_divider_color);

	    }

        return returnView;
    }

	private View getEmptyView(int position, View convertView, ViewGroup parent) {
		TextView textView;

		// A recycled view is returned as is, since its text was set when it was first inflated.
		View returnView = convertView;
		if(returnView == null){
			LayoutInflater inflater = (LayoutInflater)BaseApplication.getContext().
					getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			returnView = inflater.inflate(R.layout.footer_empty, null, false);
			textView = (TextView) returnView.findViewById(R.id.empty_text_sting);
			textView.setText(R.string.no_activity);

			returnView.setOnClickListener(null);

		}

		return returnView;
	}

	private View getActivityRowView(int position, View convertView, ViewGroup parent) {
		ActivityItem_NodeView nodeView
				= (ActivityItem_NodeView) convertView;

		// A recycled view is reused without checking its News type, relying on getItemViewType so
		// the list hands back only a view of the same type.
		if(nodeView == null) {
        	nodeView = factory.makeView(parent.getContext(), getNewsItem(position).getType());

        }
		nodeView.setController(controller);
		nodeView.setNews(getNewsItem(position));
		// An empty feed type leaves the view's feed type as it was.
		if(feedType.isEmpty() == false){
			nodeView.setFeedType(feedType);
		}

		return (View)nodeView;
	}


	public ActivityFeedItemAdapter(DataSupplier inSupplier, List<News> inNewsItems) {
        dataSupplier = inSupplier;
		this.newsItems = inNewsItems;

		/** If there is cached data, show it.*/
		if((inSupplier !=null) && (inSupplier.getCount() > 0)){
			gotFirstPage = true;
		}
    }

	public News getNewsItem(int position) {
		if (dataSupplier != null && dataSupplier.getCount() != 0) {
			return newsItems.get(position);
		}
		return null;
	}

}
