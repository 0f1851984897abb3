/*
 * Displays one category as a thumbnail and a name, and reports a click on either one to a
 * CategoryViewController. The constructor inflates the layout and runs displayData, which draws
 * nothing until setCategory supplies a category. Each later setCategory call stores the new
 * category and redraws both widgets.
 */
package com.ixdevio.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdevio.applications.BaseApplication;
import com.ixdevio.model.Category;
import com.ixdevio.ixdevio.lib.R;
import com.ixdevio.stuff_from_passport_lib.util.PassportServer;
import com.ixdevio.util.ImageUrlBuilder;
import com.ixdevio.util.ViewTouchFader;
import com.squareup.picasso.Picasso;

public class CategoryView extends LinearLayout {

	public CategoryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setupWidgets();
		displayData();	
	}

	public CategoryView(Context context) {
		this(context, null);
	}
	
	
    public void setController(CategoryViewController controller)
    {
        this.controller = controller;
    }
    
    public void setCategory(Category category)
    {
    	this.category = category;
    	// Passing null stores it but leaves the image and title that were last drawn, because
    	// displayData only draws a non-null category.
    	displayData();
    }
    

    private void setupWidgets()
    {
    	LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_category, this, true);
    	
    	image = (ImageView)findViewById(R.id.image_view);
    	
		ViewTouchFader.fadeViewOnTouch(image, 0.5F);
		
    	image.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				// The category is read when the click happens, so the callback gets the one most
				// recently set, or null if none has been set.
				if (controller != null)
					controller.iconClicked(category);
			}
		});
    	
    	title = (TextView)findViewById(R.id.body_text_view);
    	title.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				if (controller != null)
					controller.titleClicked(category);
			}
		});
    }
    
    private void displayData()
    {
    	if (category != null) {
    		// The thumbnail URL goes through PassportServer.addServerIfNeeded and then
    		// ImageUrlBuilder with the explore_podThumbSize dimension. Picasso then resizes the
    		// image to a square of that same dimension, centered inside the view.
    		String url = ImageUrlBuilder
    			.makeBuilder(PassportServer.addServerIfNeeded(category.getThumbUrl()))
        		.setImageSizeResource(R.dimen.explore_podThumbSize)
        		.build();

            Picasso.with(BaseApplication.getContext())
                    .load(url)
                    .resizeDimen(R.dimen.explore_podThumbSize, R.dimen.explore_podThumbSize)
                    .centerInside()
                    .into(image);
        	
        		
        	title.setVisibility(VISIBLE);
        	title.setText(category.getName());
    	}

    }
    
	
    private ImageView image;
    private TextView title;
    
    private CategoryViewController controller = null;
    private Category category = null;
    
    /**
     * The owner implements this to react to icon taps and title taps separately. Both methods
     * receive the category the view held at the moment of the tap.
     */
    public interface CategoryViewController {
    	void iconClicked(Category category);
    	void titleClicked(Category category);
    }
}
