/*
 * When hardware decoding is off, reads the video background drawable from the view's layout
 * attributes into the inherited mVideoBackground field.
 */
package com.selravia.mcu.va;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.selravia.mcu.R;

import selvivia.RenderSurfaceView;

public abstract class MCURenderSurfaceView extends RenderSurfaceView {
	public MCURenderSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!super.hwDecodeEnable()) {
			TypedArray ta = context.obtainStyledAttributes(attrs,
					R.styleable.MCURenderSurfaceView);
			for (int i = 0; i < ta.getIndexCount(); i++) {
				switch (i) {
				case R.styleable.MCURenderSurfaceView_video_background:
					mVideoBackground = ta.getDrawable(i);
					break;

				default:
					break;
				}
			}
			// Returns the typed array to the framework; it must not be used after this.
			ta.recycle();
		}
	}

}
