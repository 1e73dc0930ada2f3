/*
 * Measures a RelativeLayout as a square by reusing its width constraint for the height.
 */
package com.elvovel.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout whose height always equals its width (a square grid cell).
 */
public class SquareRelativeLayout extends RelativeLayout {

	public SquareRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The width spec is passed as both specs, so an exact width of 120 px also fixes the
		// height at exactly 120 px.
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}

}
