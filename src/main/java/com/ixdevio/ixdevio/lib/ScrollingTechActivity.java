/*
 * Slides a banner above a pull-to-refresh list up and down as the list scrolls. The list shows
 * month and weekday names below a non-selectable padding header. PixelScrollDetector reports pixel
 * deltas to onScroll, which shifts the banner layout's top margin and keeps it between minus
 * banner_height and 0. returnTranslationValue sets that margin directly from a given value.
 */
package com.ixdevio.ixdevio.lib;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixdevio.activity.bases.ActivityBasedIxdevioActivity;
import com.ixdevio.util.PixelScrollDetector;

import java.util.ArrayList;
import java.util.Arrays;

public class ScrollingTechActivity extends ActivityBasedIxdevioActivity implements PixelScrollDetector.PixelScrollListener {
	FrameLayout root = null;
	PullToRefreshListView list = null;
	LinearLayout bannerLayout = null;
	View banner = null;
	View tabs = null;
	
	String[] array = {"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December", 
			"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};
	ArrayList<String> arrayList = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scrolling_tech);
		
		arrayList = new ArrayList<String>(Arrays.asList(array));
		setupWidgets();
	}

	private void setupWidgets() {
		root = (FrameLayout)findViewById(R.id.ST_root);
		list = (PullToRefreshListView)findViewById(R.id.ST_list);
		bannerLayout = (LinearLayout)findViewById(R.id.ST_banner_layout);
		banner = findViewById(R.id.ST_banner);
		tabs = findViewById(R.id.ST_tabs);
		
		setupListView();
	}

	private void setupListView() {
		View topPadding = View.inflate(this,
				R.layout.list_header_scrolling_tech, null);

		list.getRefreshableView().addHeaderView(topPadding, null, false);
		list.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, arrayList));
		
		list.setOnScrollListener(new PixelScrollDetector(this, this));
	}


	private void translateView(int verticalTranslation){
		// The margin is kept between the threshold (banner fully hidden) and 0 (fully shown), and
		// a margin already outside that range is snapped back to it. With a 100px banner and a
		// margin of -30, a delta of -50 gives -80. A delta of -90 would give -120 and is clamped
		// to -100, and a delta of +40 is clamped to 0.
		float threshhold = (-1 * getResources().getDimension(R.dimen.banner_height));
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)bannerLayout.getLayoutParams();
		
		if (params.topMargin < threshhold) //then banner layout is completely hidden and tabs should be offset by that amount
			params.setMargins(0, (int)threshhold, 0, 0);	
		
		else if(params.topMargin + verticalTranslation < threshhold)
			params.setMargins(0, (int)(threshhold), 0, 0);
		
		else if (params.topMargin > 0)
			params.setMargins(0, 0, 0, 0);
		
		else if (params.topMargin + verticalTranslation > 0)
			params.setMargins(0, 0, 0, 0);
		
		else
			params.setMargins(0, params.topMargin + verticalTranslation, 0, 0);
		
		bannerLayout.setLayoutParams(params);
	}

	@Override
	public void onScroll(AbsListView view, float deltaY) {
		translateView((int)deltaY);
	}

	public void returnTranslationValue(int value) {
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)bannerLayout.getLayoutParams();
		// Sets the margin directly with no clamping, so a value of 40 leaves the banner at top
		// margin -40.
		params.setMargins(0, value * -1, 0, 0);
		bannerLayout.setLayoutParams(params);
	}
}
