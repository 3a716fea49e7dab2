/*
 * Shows a SeekBar preference whose bar runs from 0 to max minus min, with min added back on read,
 * so callers work in min-to-max values. setMaxMin and setProgress should come before the view
 * binds, since onBindView sizes the bar and positions it from the stored fields. A label shows the
 * live value only while the user drags.
 */
package com.selravia.mcu.util;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selravia.mcu.R;

import junit.framework.Assert;

public class SeekbarPreference extends Preference {

	private int mMax;
	private int mMin;
	int progress;
	SeekBar seekbar;
	String mLeftText;
	String mRightText;
	TextView tv0, tv1, tv2;
	boolean viewInit;

	public SeekbarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SeekbarPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		seekbar = (SeekBar) view.findViewById(R.id.SeekBar01);
		Assert.assertNotNull(seekbar);
		seekbar.setMax(mMax - mMin);

		seekbar.setOnSeekBarChangeListener(new SeekbarChangeListener());
		tv0 = (TextView) view.findViewById(R.id.TextView00);
		tv1 = (TextView) view.findViewById(R.id.TextView01);
		tv2 = (TextView) view.findViewById(R.id.TextView02);
		Assert.assertNotNull(tv0);
		Assert.assertNotNull(tv1);
		Assert.assertNotNull(tv2);
		tv0.setVisibility(View.INVISIBLE);

		tv1.setText(mLeftText);
		tv2.setText(mRightText);
		seekbar.setProgress(progress);
	}

	public void setText(String left, String right) {
		mLeftText = left;
		mRightText = right;
	}

	/**
	 * A min that is not below max is reset to 0, so setMaxMin(10, 20) gives a range of 0 to 10.
	 */
	public void setMaxMin(int max, int min) {
		mMax = max;
		mMin = min >= max ? 0 : min;
	}

	/**
	 * Stores the offset position. With min 5, a value of 12 puts the bar at 7, and getProgress
	 * returns 7 + 5 = 12.
	 */
	public void setProgress(int value) {
		progress = value - mMin;
		if (seekbar != null) {
			seekbar.setProgress(progress);
		}
	}

	public int getProgress() {
		if (seekbar != null) {
			progress = seekbar.getProgress();
		}
		return progress + mMin;
	}

	class SeekbarChangeListener implements SeekBar.OnSeekBarChangeListener {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			tv0.setText("" + getProgress());
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			tv0.setVisibility(View.VISIBLE);
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			tv0.setVisibility(View.INVISIBLE);
		}
	}
}
