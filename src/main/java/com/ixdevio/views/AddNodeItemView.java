/*
 * Builds one row for picking a node type by inflating a layout into itself, loading a thumbnail
 * from a drawable resource, and showing a type label with an optional description in a single text
 * view. Each setter returns the view so calls can be chained. Both text setters redraw the label
 * from the two stored strings, so they can be called in either order.
 */
package com.ixdevio.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixdevio.applications.BaseApplication;
import com.ixdevio.ixdevio.lib.ChooseNodeTypeDialogFragment;
import com.ixdevio.ixdevio.lib.ChooseNodeTypeDialogSupportFragment;
import com.ixdevio.ixdevio.lib.R;
import com.squareup.picasso.Picasso;

public class AddNodeItemView extends RelativeLayout {
	ChooseNodeTypeDialogFragment frag = null;
	ChooseNodeTypeDialogSupportFragment supportFrag = null;
	ChooseNodeTypeDialogFragment.NodeTypePickerListener mListener;
	ImageView imageView;
	TextView typeTV;
	View padding;
	String type = "";
	String description = "";
	
	@SuppressLint("NewApi")
	public AddNodeItemView (Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing true attaches the layout's widgets as children of this view, which the
		// findViewById lookups below depend on.
		inflater.inflate(R.layout.row_add_node_type, this, true);
		
		typeTV = (TextView)findViewById(R.id.nt_type); 
		imageView = (ImageView)findViewById(R.id.nt_thumb);
		padding = findViewById(R.id.add_dialog_padding);
	}
	
	public AddNodeItemView(Context context, ChooseNodeTypeDialogFragment fragment, ChooseNodeTypeDialogFragment.NodeTypePickerListener listener) {
		// Delegates with null attributes so the layout is inflated and the widgets are found
		// before the fragment and listener are stored.
		this(context, null);

		frag = fragment;
		mListener = listener;
	}
	
	public AddNodeItemView(Context context, ChooseNodeTypeDialogSupportFragment fragment, ChooseNodeTypeDialogFragment.NodeTypePickerListener listener) {
		this(context, null);

		supportFrag = fragment;
		mListener = listener;
	}
	
	public AddNodeItemView setThumb(int fromResource){
		Picasso.with(BaseApplication.getContext()).load(fromResource).into(imageView);
		return this;
	}
	
	public AddNodeItemView setTypeString(String value){
		type = value;
		setTextViewText();
		return this;
	}
	
	public AddNodeItemView setDescriptionString(String value){
		description = value;
		setTextViewText();
		return this;
	}

	
	/**
	 * While type is empty, the label is left untouched. With type "Pod" and description "Shared",
	 * the text is "Pod\nShared". Characters 0 to 3 are black and 4 to 10 are gray, so the newline
	 * at index 3 gets no span.
	 */
	private void setTextViewText(){
		if(!type.isEmpty()){
			if(description.isEmpty()){
				typeTV.setText(type);
			}else{
				SpannableString disp = new SpannableString(type +"\n"+ description);
				disp.setSpan(new ForegroundColorSpan(Color.BLACK), 0, type.length(), 0);
				disp.setSpan(new ForegroundColorSpan(Color.GRAY), type.length() +1, disp.length(), 0);
				typeTV.setText(disp);
			}
		}
	}
	

}
