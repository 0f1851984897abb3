/*
 * Shows a fixed create-pod tile with an icon drawable and a title string, and both forward clicks
 * to the controller's addPodClicked. setupWidgets must run before displayData because displayData
 * uses the image and title fields that setupWidgets assigns.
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
import com.ixdevio.ixdevio.lib.R;
import com.ixdevio.util.ViewTouchFader;
import com.squareup.picasso.Picasso;

public class AddPodView extends LinearLayout {

	public AddPodView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setupWidgets();
		displayData();	
	}

	public AddPodView(Context context) {
		this(context, null);
	}
	
	
    /**
     * Both click listeners read this field at click time, so the controller can be set or replaced
     * at any point after construction.
     */
    public void setController(PodGridItemView.PodGridItemViewController controller)
    {
        this.controller = controller;
    }
    

    private void setupWidgets()
    {
    	LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_add_pod, this, true);
    	
    	image = (ImageView)findViewById(R.id.image_view);
    	
		ViewTouchFader.fadeViewOnTouch(image, 0.5F);
		
    	image.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				// Clicks made before a controller is set, or after it is set to null, are ignored.
				if (controller != null)
					controller.addPodClicked();
			}
		});
    	
    	title = (TextView)findViewById(R.id.body_text_view);
    	title.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				if (controller != null)
					controller.addPodClicked();
			}
		});
    }
    
    private void displayData()
    {
    	// The icon is scaled to fit inside the image view's bounds and is not kept in Picasso's
    	// memory cache.
    	Picasso.with(BaseApplication.getContext())
			.load(R.drawable.pod_icon_1)
		    .centerInside()
		    .fit()
	        .skipMemoryCache()
		    .into(image);
    	
    		
    	title.setVisibility(VISIBLE);
    	title.setText(R.string.create_pod_title);
    }
    
	
    private ImageView image;
    private TextView title;
    
    private PodGridItemView.PodGridItemViewController controller = null;
}
