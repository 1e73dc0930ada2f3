/*
 * Clips an ImageView's drawn content to a circle. The circle's path is rebuilt on each size change
 * and applied on each draw.
 */
package com.elvovel.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose content, whatever drawable it holds, is clipped to the largest circle that
 * fits inside its padding.
 */
public class RoundedImageView extends ImageView {

	private final Path clipPath = new Path();

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		float width = w - getPaddingLeft() - getPaddingRight();
		float height = h - getPaddingTop() - getPaddingBottom();
		clipPath.reset();
		// With w 100, h 80 and padding 10 on every side, the area is 80 by 60, the centre is (50,
		// 40) and the radius is 30. When the padding exceeds the size, the radius is held at 0 and
		// nothing shows.
		clipPath.addCircle(getPaddingLeft() + width / 2f, getPaddingTop() + height / 2f,
				Math.max(0f, Math.min(width, height) / 2f), Path.Direction.CW);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int saveCount = canvas.save();
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		// Restoring to the saved count removes the clip again, so nothing drawn on this canvas
		// after the view's content is cut to the circle.
		canvas.restoreToCount(saveCount);
	}

}
