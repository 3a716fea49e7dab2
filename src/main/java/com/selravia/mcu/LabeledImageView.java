/*
 * Draws the content description as white 12sp text centred on the image, squeezing it sideways
 * when it would not fit.
 */
package com.selravia.mcu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

/**
 * 只有图片的按钮：在图片上写出按钮的名字(android:contentDescription)，名字太宽时横向压缩
 */
public class LabeledImageView extends ImageView {
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public LabeledImageView(Context context) {
		this(context, null);
	}

	public LabeledImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LabeledImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mPaint.setColor(Color.WHITE);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		CharSequence label = getContentDescription();
		if (label == null) return;
		String text = label.toString();
		// The scale is reset to 1 first because measureText depends on the current scale.
		mPaint.setTextScaleX(1);
		// The scale is the width divided by the text width plus half the text size, capped at 1;
		// for example, width 60, text 100 px and size 20 give 60/110, about 0.55.
		mPaint.setTextScaleX(Math.min(1, getWidth() / (mPaint.measureText(text) + mPaint.getTextSize() / 2)));
		// ascent is negative, so (height - ascent - descent) / 2 sets the baseline so that the
		// text's middle sits at the view's middle.
		canvas.drawText(text, getWidth() / 2f, (getHeight() - mPaint.ascent() - mPaint.descent()) / 2, mPaint);
	}
}
