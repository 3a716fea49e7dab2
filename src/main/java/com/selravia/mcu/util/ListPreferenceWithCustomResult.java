/*
 * Shows a list preference whose row, in its own widget layout, displays a custom label for the
 * chosen entry. onBindView maps the current entry to the same index in the results array, and
 * onDialogClosed forces a rebind after a positive close so the new label appears.
 */
package com.selravia.mcu.util;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.selravia.mcu.R;

import junit.framework.Assert;

/**
 * 自定义ListPrefrence类。
 */
public class ListPreferenceWithCustomResult extends ListPreference {

	/**
	 * Matched to getEntries() by index; while null, the entry text itself is shown.
	 */
	private String[] results;

	public ListPreferenceWithCustomResult(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWidgetLayoutResource(R.layout.list_reference_widget);
	}

	/**
	 * @see android.preference.DialogPreference#onBindView(android.view.View)
	 */
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		TextView tvText_title = (TextView) view.findViewById(R.id.text_title);
		Assert.assertNotNull(tvText_title);

		String initValue = this.getEntry().toString();
		CharSequence[] strEntries = this.getEntries();
		int resultSrcIndex = -1;
		if (results != null) {
			// First entry equal to the current entry text wins, so results needs an element at
			// that index.
			for (int i = 0; i < strEntries.length; i++) {
				if (strEntries[i].equals(initValue)) {
					resultSrcIndex = i;
					break;
				}
			}
		}
		if (resultSrcIndex != -1) {
			tvText_title.setText(results[resultSrcIndex]);
		} else {
			tvText_title.setText(initValue);
		}
	}

	/**
	 * @see android.preference.ListPreference#onDialogClosed(boolean)
	 */
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			// Makes the preference rebind, rerunning onBindView with the newly chosen entry.
			this.notifyChanged();
		}
	}

	/**
	 * 设置ListPrefrence的显示内容。
	 */
	public void setResults(String[] results) {
		this.results = results;
	}
}
