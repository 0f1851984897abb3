package com.ixdevio.views;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ixdevio.ixdevio.lib.R;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a customized list view that allows a banner to be scrolled with list. It also allows a
 * filler item to be added to get any extra space that should be gray. This is very specific to
 * the thread post/reply view.
 */
public class BanneredListView extends ListView{
	//banner info
	private boolean hasBanner = false;
	/**
	 * Every header and footer except the filler, kept so onMeasure can measure them itself.
	 */
	private List<View> headers = new ArrayList<View>();
	private List<View> footers = new ArrayList<View>();
	
	//filler info
	View filler;
	View footer;
	int lastKnownNumberOfItems = 0;
	int lastKnownNumberOfChildren = 0;
	private int lastHeight = 0;
	
	//get the screen info
	final int screenHeight;
	
	public BanneredListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		//this isn't totally correct because it doesn't include the menu bar at the bottom
		//but it's fine because the screen should remain active when it's displayed
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		screenHeight = size.y;
	}

	public BanneredListView(Context context) {
		this(context, null);
	}
	
	/**
	 * Adds a top banner to this view. Must be added before any other setting is done.
	 */
	public void setBannerView (View v, Object data, boolean isSelectable) {
		// The banner must be header 0 because onMeasure reads headers.get(0) as the banner height.
		if (getHeaderViewsCount() != 0) throw new IllegalAccessError("Banner must be added first");
		
		this.addHeaderView(v, data, isSelectable);
		
		hasBanner = true;
	}
	
	@Override
	public void addHeaderView(View v, Object data, boolean isSelectable) {
		super.addHeaderView(v, data, isSelectable);
		headers.add(v);
	}
	
	@Override
	public void addFooterView(View v, Object data, boolean isSelectable) {
		super.addFooterView(v, data, isSelectable);
		// The filler is excluded so its own height never counts toward the space it fills.
		// ListView's one-argument addFooterView also routes through this override.
		if (v != footer) footers.add(v);
	}
	
	/**
	 * Sets the item adapter and adds a filler item.
	 * 
	 * If the banner has been set, this adds the filler after the banner because you can't add things
	 * before the banner. This will add filler items after bottom items as well.
	 */
	@Override
    public void setAdapter(android.widget.ListAdapter adapter) {
		//make our footer item
		LayoutInflater li = LayoutInflater.from(getContext());
		// A new footer and filler are inflated on every call. hideFiller, showFiller and setToGray
		// all need setAdapter to have run first.
		footer = li.inflate(R.layout.footer_filler, null, false);
		filler = footer.findViewById(R.id.filler);
		
		//hide it until we know if there's space!
		hideFiller();
		
		//add the footer before showing the banner
		if (hasBanner) {
			// The filler footer is added only when a banner exists, so setBannerView must come
			// before setAdapter.
			super.addFooterView(footer);
		}
		
		super.setAdapter(adapter);
		
	}
	
	public void setToGray() {
		filler.setBackgroundColor(getContext().getResources().getColor(R.color.standard_divider_color));
	}
	
	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec,heightMeasureSpec);
		
		// The filler is sized only when both a banner and an adapter are set.
		if (hasBanner && getAdapter() != null) {
			//nothing to measure until children have been laid out
			if (getChildCount() == 0) return;
			
			//store the parameters for next time to compare against
			lastKnownNumberOfItems = getAdapter().getCount();
			lastKnownNumberOfChildren = getChildCount();
			
			int totalHeight = 0;
			
			//go through each header and get the height
			totalHeight += getHeightOfViews(headers, MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
			
			totalHeight += getHeightOfViews(footers, MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
			
			
			int bannerHeight = headers.get(0).getMeasuredHeight();
			
			//this will work for now, but the programmer needs to make sure setters are called in this order
			int minimumHeight = (this.getMeasuredHeight() + bannerHeight); 
			
			if (totalHeight > minimumHeight) {
				//if it's already laid out bigger than the screen, just return
				hideFiller();
				return;
			}
			
			totalHeight += getContentItemsHeight();
			
			if (totalHeight > minimumHeight) {
				hideFiller();
				return;
			}
			
			
			//set the minimum height of the footer so the remaining part of the screen is filled in light gray
			showFiller(minimumHeight - totalHeight);
			
		}
		
	}
	
	/**
	 * This will get the height of all the items except the one the header and footer by getting 
	 * the height of the first item in the list and multiplying it by the number that we think are
	 * here.
	 */
	private int getContentItemsHeight() {
		// Items are assumed to share one height, so the first non-header child is used as the
		// sample. The result is 0 when every child is a header.
		View firstItemView = null;
		//this is to account for bad programming by the user where they don't think they have to set
		//their height of a specific view before adding it as a header
		int numberOfItemViews;
		for (int x = 0; x < getChildCount(); x++) {
			View currentChild = getChildAt(x);
			if (!headers.contains(currentChild)) {
				firstItemView = currentChild;
				break;
			}
		}
		
		// With headers or footers added, the adapter's count includes them, so they are subtracted
		// to leave only data items.
		numberOfItemViews = getAdapter().getCount() - (getHeaderViewsCount() + getFooterViewsCount());

		
		int sizeOfOne = firstItemView == null ? 0 : firstItemView.getMeasuredHeight();
		
		return firstItemView == null ? 0 : sizeOfOne * numberOfItemViews;
	}
	
	private int getHeightOfViews( List<View> views, int width, int height) {
		int totalHeight = 0;
		// Each view is measured with UNSPECIFIED modes at the parent's sizes, giving its natural
		// height regardless of the list's bounds.
		for (View view : views) {
			//shouldn't be undefined because the ListView that uses this class controls the width
			view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED), //UNSPECIFIED just like when setting the header?
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
			totalHeight += view.getMeasuredHeight();
		}
		return totalHeight;
	}
	
	private void hideFiller() {
		filler.setVisibility(View.GONE);
	}
	
	private void showFiller(int size) {
		//if it's the same as last-time don't relayout since it should be the same.
		if (lastHeight != size) {
			
			lastHeight = size;
			
			ViewGroup.LayoutParams params = filler.getLayoutParams();
			
			params.height = size;
		
			filler.setLayoutParams(params);
			
			filler.setVisibility(View.VISIBLE);
		}
	}
}
