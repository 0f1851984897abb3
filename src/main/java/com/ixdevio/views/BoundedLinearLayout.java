/*
 * Both size limits come from XML attributes that are read once in the constructor. onMeasure
 * applies them by shrinking only the sizes of the incoming specs, keeping their modes, before
 * LinearLayout does its normal measuring.
 */
package com.ixdevio.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.ixdevio.ixdevio.lib.R;

/**
 * Width is capped at buttonWidth * numberOfButtons and height at one button's share of that width
 * (not capped with no buttons).
 */
public class BoundedLinearLayout extends LinearLayout {
	private final int buttonWidth;
	private final int numberOfButtons;
	
	public BoundedLinearLayout(Context context) {
		super(context);
		buttonWidth = 0;
		numberOfButtons = 0;
	}
	

	public BoundedLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.BoundedView);
		// Both attributes default to 0 when absent, and recycle hands the TypedArray back once the
		// values are copied out.
		buttonWidth = a.getDimensionPixelSize(R.styleable.BoundedView_buttonWidth, 0);
		numberOfButtons = a.getInt(R.styleable.BoundedView_numberOfButtons, 0);
		a.recycle();

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		
		int width = MeasureSpec.getSize(widthMeasureSpec);

		int desiredWidth = Math.min(width, (buttonWidth * numberOfButtons));

		// For example, 48px buttons times 4 gives 192. With 300 available, the spec becomes 192 in
		// the same mode, while an available width of 192 or less is left as it is.
		if(desiredWidth < width) { 
			int widthMode = MeasureSpec.getMode(widthMeasureSpec);
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(desiredWidth, widthMode);
		}

		//height is capped at the width of a single button



		int height = MeasureSpec.getSize(heightMeasureSpec);

		// Continuing the example, 192 / 4 gives a height limit of 48. The zero check keeps the
		// division from failing when no button count is set.
		int desiredHeight = numberOfButtons == 0 ? height : Math.min(height, (desiredWidth / numberOfButtons));


		if(desiredHeight < height) {
			int heightMode = MeasureSpec.getMode(heightMeasureSpec);
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(desiredHeight, heightMode);
		}


		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	
	}

}
