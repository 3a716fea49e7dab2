/*
 * Image button that flips a checked flag on each click, shows it through the state_checked
 * drawable state and reports each change to one listener.
 */
package com.selravia.mcu;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

/**
 * 可选中的图片按钮：点击切换选中状态，选中时图片显示state_checked状态
 */
public class CheckableImageView extends LabeledImageView implements Checkable {
	private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

	public interface OnCheckedChangeListener {
		void onCheckedChanged(ImageView view, boolean isChecked);
	}

	private boolean mChecked;
	private boolean mBroadcasting;
	private OnCheckedChangeListener mOnCheckedChangeListener;

	public CheckableImageView(Context context) {
		super(context);
		setClickable(true);
	}

	public CheckableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	public CheckableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setClickable(true);
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		mOnCheckedChangeListener = listener;
	}

	@Override
	public boolean performClick() {
		// Toggling before super.performClick means click listeners already see the new state.
		toggle();
		return super.performClick();
	}

	@Override
	public void setChecked(boolean checked) {
		if (mChecked != checked) {
			mChecked = checked;
			// This runs onCreateDrawableState again, which adds or drops state_checked.
			refreshDrawableState();
			// 监听器里再调用setChecked时不再回调
			if (mBroadcasting) return;
			// The flag is per view, so a listener that changes a different CheckableImageView
			// still triggers that view's own callback.
			mBroadcasting = true;
			OnCheckedChangeListener listener = mOnCheckedChangeListener;
			if (listener != null) {
				listener.onCheckedChanged(this, mChecked);
			}
			mBroadcasting = false;
		}
	}

	@Override
	public boolean isChecked() {
		return mChecked;
	}

	@Override
	public void toggle() {
		setChecked(!mChecked);
	}

	/** 复位为未选中 */
	public void reset() {
		setChecked(false);
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		// One extra slot is reserved for state_checked, which mergeDrawableStates writes into.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (isChecked()) {
			mergeDrawableStates(drawableState, CHECKED_STATE_SET);
		}
		return drawableState;
	}
}
