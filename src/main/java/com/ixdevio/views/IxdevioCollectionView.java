/*
 * Shows one collection as a header with its name and a "see all" control, an optional empty-state
 * text, and a row of item views that are reused across calls to setCollection. setCollection
 * stores the collection and runs displayData, which fills the header and text, lets makeChildViews
 * add, remove or clear children to match the collection, then binds each child by position to a
 * pod scid or a category. The fields collectionType and collectionSubType hold what the current
 * children were built for and decide whether they can be reused. Item controllers reach child
 * views only when those views are created, so they should be set before setCollection.
 */
package com.ixdevio.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdevio.model.Category;
import com.ixdevio.model.IxdevioCategoryCollection;
import com.ixdevio.model.IxdevioCollection;
import com.ixdevio.model.IxdevioPodCollection;
import com.ixdevio.ixdevio.lib.R;
import com.ixdevio.util.ViewTouchFader;

public class IxdevioCollectionView extends LinearLayout {

    class CollectionTypes {
        static final int UNKNOWN = 0;
        static final int POD = 1;
        static final int CATEGORY = 2;
    }

    private TextView         name                            = null;
    private LinearLayout     items                           = null;
    private TextView         emptyCollectionText             = null;
    private IxdevioCollection <?> collection                        = null;

    private IxdevioCollectionViewController controller = null;
    private PodGridItemView.PodGridItemViewController        giController = null;
    private CategoryView.CategoryViewController         catController = null;
    /**
     * Type and sub type the current children were built for; makeChildViews compares the new
     * collection against these to decide whether to clear all children first.
     */
    private int collectionType                             = CollectionTypes.UNKNOWN;
    private int collectionSubType                          = -1;
    private View hintView  = null;

    View seeAllParentLayout;
    View seeAllText;

    public IxdevioCollectionView(Context context) {
        this(context, null);
    }

    public IxdevioCollectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_ixdevio_collection, this, true);
        
        emptyCollectionText = (TextView) findViewById(R.id.cv_empty_collection);
        
        name = (TextView) findViewById(R.id.cv_name);
       
        seeAllParentLayout = findViewById(R.id.see_all_parent_view);
        // Clicks reach the controller only while setupSeeAll has made this layout clickable, which
        // it does only for a non-empty collection.
        seeAllParentLayout.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Passes the collection shown at click time, which is null if setCollection has
                // not been called.
                if (controller != null)controller.titleClicked(collection);
            }
        });
        
        seeAllText = findViewById(R.id.cv_all);
        
        items = (LinearLayout) findViewById(R.id.cv_items);
    }
    
    public interface IxdevioCollectionViewController {
        void titleClicked(IxdevioCollection<?> collection);
    }

    /**
     * Replaces the shown collection and redraws at once; with null, displayData changes nothing,
     * so the old content stays on screen.
     */
    public void setCollection(IxdevioCollection collection) {
        this.collection = collection;
        displayData();
    }

    public void setController(IxdevioCollectionViewController controller) {
        this.controller = controller;
    }
    
    public void setGridViewController(PodGridItemView.PodGridItemViewController controller) {
    	this.giController = controller;
    }
    
    public void setCategoryViewController(CategoryView.CategoryViewController catController) {
    	this.catController = catController;
    }

    /**
     * Returns the AddPodView made for a MINE_SUBTYPE collection, or null if none has been made by
     * this view.
     */
    public View getAddPodHintView() {
    	return hintView;
    }
    
    /**
     * Children are cleared when the collection type or sub type changes because displayData casts
     * each child to the view class of the current type, and only sub type 0 has an AddPodView.
     */
    private void makeChildViews() {
    	// Clearing on empty means a MINE_SUBTYPE collection gets a new AddPodView below, since the
    	// child count is then zero.
    	if(collection.isEmpty())items.removeAllViews();
    	
    	int desiredCollectionType = calcCollectionType();
    	if(desiredCollectionType != collectionType || collection.getSubType() != collectionSubType) {
    		items.removeAllViews();
    		collectionType = desiredCollectionType;
    		collectionSubType = collection.getSubType();
		}
    	// An UNKNOWN type makes no children at all.
    	switch(collectionType) {
        	case CollectionTypes.POD:
        	addPodChildren();
            break;
        	case CollectionTypes.CATEGORY:
        	addCategoryChildren();
            break;
    	}
    	
    	
    }
    
    private void addPodChildren() {
    	Boolean mine = false;
    	//see if we add the add-view
    	if(collection.getSubType() == IxdevioCollection.MINE_SUBTYPE) {
    		
    		//if it doesnt exist, make it
    		if(items.getChildCount() == 0) {
	    		// The AddPodView is made only when the row is empty, so it always sits at index 0
	    		// ahead of the pod views.
	    		AddPodView view = new AddPodView(getContext());
	    		view.setController(giController);
	    		items.addView(view);
	    		hintView = view;
    		}
    		mine = true;
    	}
    	
        // The AddPodView is not counted as a pod view; e.g. 5 children in a mine collection give 4
        // pod views, and 3 pods then make numViewsToMake -1.
        int numCurrentViews = items.getChildCount() - (!mine ? 0 : 1);
        int numRequiredViews = collection.size();
        int numViewsToMake = numRequiredViews-numCurrentViews;
        if(numViewsToMake > 0) {
	        for(int i=0; i < numViewsToMake; i++) {
	        	PodGridItemView view = new PodGridItemView(getContext());
	        	view.setController(giController);
	        	view.setShowAsMine(mine);
	            items.addView(view);
	       	}
    	}
        else if(numViewsToMake < 0 ) {
            //we have too many views, remove from end
            items.removeViews(items.getChildCount() + numViewsToMake, numViewsToMake*-1);
        }
    }
    
    private void addCategoryChildren() {
        // Same add-or-trim step as for pods, without an AddPodView offset; e.g. 2 children and 5
        // categories add 3 views.
        int numCurrentViews = items.getChildCount();
        int numRequiredViews = collection.size();
        int numViewsToMake = numRequiredViews-numCurrentViews;
        if(numViewsToMake > 0) {
	        for(int i=0; i < numViewsToMake; i++) {
	        	CategoryView view = new CategoryView(getContext());
	        	view.setController(catController);
	            items.addView(view);
	       	}
    	}
        else if(numViewsToMake < 0)
            items.removeViews(items.getChildCount() + numViewsToMake, -numViewsToMake);
    }

    private int calcCollectionType() {
    	if(collection instanceof IxdevioPodCollection) {
    		return CollectionTypes.POD;
    	}
    	if(collection instanceof IxdevioCategoryCollection) {
    		return CollectionTypes.CATEGORY;
    	}
    	return CollectionTypes.UNKNOWN;
    }
    
    
    private void displayData() {
    	if(collection != null) {
    		name.setText(collection.getName());
    		setupEmptyText();
        	makeChildViews();
    		setupSeeAll(!collection.isEmpty());
    		
    		if(!collection.isEmpty()) {
    			if(collection instanceof IxdevioPodCollection)
    			{
    				IxdevioPodCollection podCollection = (IxdevioPodCollection)collection;
    				// Pod views start at index 1 in a mine collection because index 0 holds the
    				// AddPodView; otherwise they start at 0.
    				int viewCount = collection.getSubType() == IxdevioCollection.MINE_SUBTYPE?1:0;
    	        	for(int j = 0; j < collection.size(); j++) {
    					// The cast holds because makeChildViews has just built exactly
    					// collection.size() pod views after any AddPodView.
    					PodGridItemView view = (PodGridItemView)items.getChildAt(viewCount++);
    					view.setScid(podCollection.getPodScid(j));
    				}
    			}
    			else {
    				IxdevioCategoryCollection categoryCollection = (IxdevioCategoryCollection)collection;
    				int viewCount=0;
    				for(int j = 0; j < categoryCollection.size(); j++) {
    					Category category = categoryCollection.getCategory(j);
    					CategoryView view = (CategoryView)items.getChildAt(viewCount++);
    					view.setCategory(category);
    				}
    			}
    		}
    		
    		
    		// Child count and text sizes may have changed, so the layout is asked to measure
    		// again.
    		requestLayout();
    	}
    }
    
    private void setupEmptyText() {
        if(collection.isEmpty()) {
            // A null or empty string counts as missing, so the text stays hidden rather than
            // showing blank space.
            if(!TextUtils.isEmpty(collection.getEmptyString())) {
                emptyCollectionText.setVisibility(View.VISIBLE);
                emptyCollectionText.setText(collection.getEmptyString());
            }
            else {
                emptyCollectionText.setVisibility(View.GONE);
                emptyCollectionText.setText("");
            }
        }
        else {
            emptyCollectionText.setVisibility(View.GONE);
            emptyCollectionText.setText("");
        }
    }
    
    private void setupSeeAll(boolean enabled) {
        if(enabled) {
            // Touch fading is attached only while see-all is enabled and removed otherwise, so an
            // empty collection's header neither fades nor responds to clicks.
            ViewTouchFader.fadeViewOnTouch(seeAllParentLayout, .5f);
            seeAllParentLayout.setClickable(true);
            seeAllText.setVisibility(View.VISIBLE);
        }
        else {
            ViewTouchFader.removeFader(seeAllParentLayout);
            seeAllParentLayout.setClickable(false);
            seeAllText.setVisibility(View.GONE);
            
        }
    
    
    }
}
