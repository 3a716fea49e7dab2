/*
 * Shows two text tabs, login parameters and video parameters, and embeds ParamEdit or Setter as a
 * child activity below them. The starting tab comes from the TAB_INDEX extra and is shown after
 * onCreate returns. Every child intent carries the server index taken from this container's own
 * intent. ParamEdit updates that extra before asking for tab 1, which is how a newly saved
 * server's index reaches Setter.
 */
package com.selravia.mcu;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ParamActivityContainer extends ActivityGroup implements
		AdapterView.OnItemClickListener {
	/**
	 * Intent extra naming the tab to open first; when absent, tab 0 is used.
	 */
	static final String TAB_INDEX = "tab_index";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activitycontainer);

		GridView bar = (GridView) findViewById(R.id.switch_bar);
		bar.setNumColumns(2);
		bar.setSelector(R.drawable.container_bar_selector);
		bar.setAdapter(new FocusAdapter() {
			// Cache of the two tab views; getCount returns its length, so the bar always has
			// exactly two tabs.
			View views[] = new View[2];

			public View getView(int position, View convertView, ViewGroup parent) {
				// Each tab view is inflated only on its first request and taken from the cache
				// afterwards; convertView is never used.
				if (getView(position) == null) {
					View view = LayoutInflater.from(
							ParamActivityContainer.this).inflate(
							R.layout.griditem, null);
					view.findViewById(R.id.imageView).setVisibility(View.GONE);
					TextView tv = (TextView) view
							.findViewById(R.id.imageTitle);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.FILL_PARENT);
					params.gravity = Gravity.CENTER;
					// The 10 px top and bottom margins give the text-only tab some height, since
					// the image view is hidden.
					params.setMargins(0, 10, 0, 10);
					tv.setLayoutParams(params);
					tv.setTextSize(18);
					tv.setGravity(Gravity.CENTER);

					if (position == 0)
						tv.setText(R.string._login_param);
					else if (position == 1)
						tv.setText(R.string._video_param);
					views[position] = view;
				}
				return getView(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public Object getItem(int position) {
				return views[position];
			}

			public int getCount() {
				return views.length;
			}

			@Override
			public View getView(int index) {
				return (View) getItem(index);
			}

		});
		bar.setOnItemClickListener(this);

		bar.post(new Runnable() {

			@Override
			public void run() {
				// Deferred like the first switch in onCreate, so the tab is started after the
				// activity has finished creating.
				int tabIndex = getIntent().getIntExtra(TAB_INDEX, 0);
				showTab(tabIndex);
			}
		});
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		showTab(position);
	}

	void showTab(int tabIndex) {
		GridView bar = (GridView) findViewById(R.id.switch_bar);
		FocusAdapter fa = (FocusAdapter) bar.getAdapter();
		fa.SetFocus(tabIndex);

		Intent intent = new Intent();
		intent.putExtra(Login.SERVER_INDEX,
				getIntent().getIntExtra(Login.SERVER_INDEX, -1));
		if (tabIndex == 0) {
			int serverIdx = getIntent().getIntExtra(Login.SERVER_INDEX, -1);
			// When the login tab opens for a known server, the index is set as this activity's
			// result so the caller receives it.
			if (serverIdx != -1) {
				Intent data = new Intent();
				data.putExtra(Login.SERVER_INDEX, serverIdx);
				setResult(RESULT_OK, data);
			}
			intent.setClass(this, ParamEdit.class);
		} else if (tabIndex == 1) {
			intent.setClass(this, Setter.class);
		}

		Window subActivity = getLocalActivityManager().startActivity(
				intent.toString(), intent);

		LinearLayout container = (LinearLayout) findViewById(R.id.container);
		// Old views are cleared first so only the selected child's window is shown.
		container.removeAllViews();
		container.addView(subActivity.getDecorView(),
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
	}
}
