/*
 * Activity that shows the about_new layout and, on creation, puts the text from
 * ACommonMethod.getVersion into its tv_version view.
 */
package com.selravia.mcu;

import android.app.Activity;
import android.os.Bundle;
import android.util.ACommonMethod;
import android.widget.TextView;

public class About extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_new);
		TextView tvVer= (TextView)findViewById(R.id.tv_version);
		tvVer.setText(ACommonMethod.getVersion(this));
	}
}
