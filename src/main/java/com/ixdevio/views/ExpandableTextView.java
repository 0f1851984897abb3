package com.ixdevio.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.ixdevio.ixdevio.lib.R;

/**
 * TextView that toggles between a contracted line limit and an effectively unlimited one,
 * optionally showing a view only when there is more text to reveal.
 */
public class ExpandableTextView extends TextView{
	private boolean expanded = false;
	private View viewToHide = null;
	private int contractedLineNumber;
	
	public ExpandableTextView(Context context) {
		super(context);
	}
	
	public ExpandableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExpandableTextView);
		// Defaults to 3 lines when the XML attribute is absent. The one-argument constructor
		// leaves it at 0.
		contractedLineNumber = a.getInteger(R.styleable.ExpandableTextView_contractedLineNumber, 3);
		a.recycle();
	}

	public void setContractedLineNumber(int contractedLineNumber) {
		// Takes effect on the next shrinkText, not immediately.
		this.contractedLineNumber = contractedLineNumber;
	}
	
	/**
	 * Change whether the text view is clickable and calls toggleExpanded on click.
	 */
	public void setIsClickable (boolean value) {
		// Replaces any click listener previously set on this view.
		if(value) {
			setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					toggleExpanded();
				}
			});
		} else {
			setOnClickListener(null);
		}
	}
	/**
	 * Sets a view that is hidden while the text fits without being cut off. This looks at the
	 * text and if it's overflowing past the contracted amount, or the text is expanded, it leaves
	 * the view visible. If not, it hides it.
	 */
	public void setViewToHide(View view) {
		viewToHide = view;
		if (viewToHide != null) {
			//this will check when the text has been laid out so it can tell if it's overflowing
			getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				
				public void onGlobalLayout() {
					Layout l = getLayout();
					if (l != null) {
						int lines = l.getLineCount();
						//If line ends with ellipsis, we enable the Button to expand the text.
						//Also if the text is expanded and all text is visible show the button.
						if(lines > 0)
							if (l.getEllipsisCount(lines - 1) != 0 || isExpanded())
								viewToHide.setVisibility(View.VISIBLE);
							else
								viewToHide.setVisibility(View.GONE);
						else
							if(!isExpanded())
								viewToHide.setVisibility(View.GONE);
						
					}
				}
			});
		}
	}
	
	public boolean isExpanded() {
		return expanded;
	}
	
	/**
	 * Expanded the text to be a crazy huge number of lines. Maybe this should change to
	 * be number of lines in the text so that it looks it matches the line in the text file.
	 */
	public void expandText() {
		// 5000 serves as a practical no-limit line cap.
		setMaxLines(5000);
		expanded = true;
	}
	
	public void shrinkText() {
		setMaxLines(contractedLineNumber);
		expanded = false;
	}
	
	public void toggleExpanded() {
		if(expanded) shrinkText(); else expandText();
	}
}
