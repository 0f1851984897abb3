/*
 * Lists collections as a vertical stack of IxdevioCollectionView children inside a pull-to-refresh
 * layout, with a banner whose dismissal is persisted. setCollections stores the list,
 * makeChildrenViews resizes the children to one per collection, and displayData binds each child
 * in order, hides the divider of the last one and records the first AddPodView hint found. A pull
 * calls the controller's refreshView, and the caller must then call viewRefreshed to stop the
 * spinner. Controllers are handed to child views only when those are created, so they should be
 * set before setCollections.
 */
package com.ixdevio.views;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixdevio.model.IxdevioCollection;
import com.ixdevio.ixdevio.lib.R;
import com.ixdevio.stuff_from_passport_lib.util.PersistedData;

import java.util.List;

/**
 * Stacks one IxdevioCollectionView per collection in order and offers pull-to-refresh.
 */
public class IxdevioCollectionsView extends RelativeLayout implements SwipeRefreshLayout.OnRefreshListener {

    private List<IxdevioCollection <?>>           collections     = null;
    private IxdevioCollectionsViewController      controller      = null;
    private IxdevioCollectionView.IxdevioCollectionViewController       collectionController    = null;
    private PodGridItemView.PodGridItemViewController           giController    = null;
    private CategoryView.CategoryViewController         catController = null;
    
    private ViewGroup       collectionsVG           = null;
    private View            hintView                = null;
    private SwipeRefreshLayout refresher                    = null;
    
    public IxdevioCollectionsView(Context context) {
        this(context, null);
    }

    public IxdevioCollectionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    	LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_ixdevio_collections, this, true);
        
        final View banner = findViewById(R.id.banner);
        
        // The banner shows until the user taps its button; the flag is then stored so views built
        // later start with it hidden.
        if(!PersistedData.makePersistedData().getBannerDismissed()) {
            banner.setVisibility(View.VISIBLE);
            banner.findViewById(R.id.goAwayButton).setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    banner.setVisibility(View.GONE);
                    PersistedData.makePersistedData().putBannerDismissed(true).commit();
                }
            });
        }
        else {
            banner.setVisibility(View.GONE);
        }
        
        
        refresher = (SwipeRefreshLayout) findViewById(R.id.nll_swiper);
        refresher.setColorSchemeResources(R.color.light_gray);
        refresher.setOnRefreshListener(this);
        
        collectionsVG = (ViewGroup) findViewById(R.id.rcs_collections);
    }
    
    @Override
    public void onRefresh() {
        // With no controller nothing would ever end the refresh, so the spinner is stopped at
        // once.
        if(controller != null)controller.refreshView();
        else refresher.setRefreshing(false);
    }
    
    public void viewRefreshed() {
        refresher.setRefreshing(false);
    }
    
    public interface IxdevioCollectionsViewController {
        void refreshView();
    }

    public void setCollections(List<IxdevioCollection<?>> collections) {
        this.collections = collections;
        // Cleared so displayData picks the hint from the new list instead of keeping one from an
        // earlier list.
        hintView = null;
        makeChildrenViews();
        displayData();
    }

    public void setController(IxdevioCollectionsViewController controller) {
        this.controller = controller;
    }
    
    public void setCollectionController(IxdevioCollectionView.IxdevioCollectionViewController controller) {
    	this.collectionController = controller;
    }
    
    public void setGridViewController(PodGridItemView.PodGridItemViewController controller) {
    	this.giController = controller;
    }
    
    public void setCategoryViewController(CategoryView.CategoryViewController catController) {
    	this.catController = catController;
    }

    public View getAddPodHintView() {
        return hintView;
    }
    
    /**
     * Existing children are reused; views are added or removed until there is one per collection.
     */
    private void makeChildrenViews() {
    	// A null list leaves the existing children untouched; displayData skips it too.
    	if(collections == null) return;
    	
        int numCurrentViews = collectionsVG.getChildCount();
        int numRequiredViews = collections.size();
        int numViewsToMake = numRequiredViews-numCurrentViews;
        if(numViewsToMake > 0) {
        	IxdevioCollectionView newView = null;
        	for(int i=0; i < numViewsToMake; i++) {
	        	newView = new IxdevioCollectionView(getContext());
	        	newView.setController(collectionController);
	        	newView.setGridViewController(giController);
	        	newView.setCategoryViewController(catController);
	        	collectionsVG.addView(newView);
	       	}
        	// After the loop newView holds the last view added in this call, and only that view
        	// receives these wrap-content params with a bottom margin of large_standard_margin.
        	if(newView != null) {
        		int margin = (int)getResources().getDimension(R.dimen.large_standard_margin);
	        	LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
	        	llp.setMargins(0, 0, 0, margin);
	        	newView.setLayoutParams(llp);
        	}
    	}
        else if(numViewsToMake < 0)
            collectionsVG.removeViews(collectionsVG.getChildCount() + numViewsToMake, -numViewsToMake);
    }
    
    private void displayData() {
    	if(collections != null) {
    		int count = 0;
	    	for(IxdevioCollection<?> collection : collections) {
	    		// Index count matches the list position because makeChildrenViews has just made
	    		// exactly one child per collection.
	    		IxdevioCollectionView view = (IxdevioCollectionView)collectionsVG.getChildAt(count++);
	    		// Each divider is shown first so a child that was last in an earlier list gets its
	    		// divider back; only the final child's is hidden below.
	    		view.findViewById(R.id.collection_divider).setVisibility(View.VISIBLE);
	    		view.setCollection(collection);
	    		// Keeps the first non-null hint in list order; later AddPodViews are ignored.
	    		if(hintView == null) hintView = view.getAddPodHintView();
	    	}
	    	if(count > 0) {
	    		collectionsVG.getChildAt(count-1).findViewById(R.id.collection_divider).setVisibility(View.GONE);
	    	}
    	}
    }
}
