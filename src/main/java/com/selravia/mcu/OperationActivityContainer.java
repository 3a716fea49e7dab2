/*
 * Hosts one child activity at a time under a bottom grid of tabs built from the enabled entries of
 * the tab configuration. A tap on a tab, or the index saved in default shared preferences, goes
 * through SwitchActivity(int), which maps the tab's drawable to a child Intent and title.
 * SwitchActivity(Intent) then swaps that child's window into the container layout. Menu and
 * back-key handling forward to the current child, and the current tab index is written back to
 * preferences when a key reaches this activity.
 */
package com.selravia.mcu;

import android.app.ActivityGroup;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import client.CRClient;
import client.DomainNode;

import com.selravia.mcu.util.TabItem;

import junit.framework.Assert;

public class OperationActivityContainer extends ActivityGroup implements AdapterView.OnItemClickListener {
	int[] switchImgs = new int[] { R.drawable.preview, R.drawable.logic_group,
			R.drawable.emap, R.drawable.storager_enable };
	private ImageAdapter switch_adapter;
	/**
	 * Position in switch_adapter of the tab on screen; it is restored from preferences in onCreate
	 * and saved in onKeyDown.
	 */
	private int currentActivityIndex;
	private static final String KEY_CURRENT_ACTIVITY_INDEX = "current_index";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences preference = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Only enabled tabs become grid columns, so every later index refers to this filtered
		// array, not to the full item list.
		TabItem[] items = getEnableItems(TabEditActivity.initItems(this, preference));

		setContentView(R.layout.activitycontainer);

		GridView switcher = (GridView) findViewById(R.id.switch_bar);
		// With a single enabled tab there is nothing to switch between, so the bar is hidden but
		// the layout still runs.
		if (items.length == 1)
			switcher.setVisibility(View.GONE);
		switcher.setNumColumns(items.length);
		// Each column gets an equal share of the screen width, e.g. a 480 px display with 3
		// enabled tabs gives 160 px per tab.
		int width = getWindowManager().getDefaultDisplay().getWidth()
				/ items.length;
		switch_adapter = new ImageAdapter(this, items, width, 48);
		switcher.setAdapter(switch_adapter);
		switcher.setSelector(R.drawable.container_bar_selector);
		switcher.setOnItemClickListener(this);

		this.currentActivityIndex = PreferenceManager
				.getDefaultSharedPreferences(this).getInt(
						KEY_CURRENT_ACTIVITY_INDEX, 0);
		// Posting defers the first switch until onCreate has returned and the grid is queued on
		// the UI thread.
		switcher.post(new Runnable() {

			public void run() {
				SwitchActivity(currentActivityIndex);
			}
		});
	}

	/**
	 * Two passes are used: the first counts enabled items to size the array exactly, and the
	 * second copies them in their original order, e.g. flags [true, false, true] yield items 0 and
	 * 2.
	 */
	public static TabItem[] getEnableItems(TabItem[] items) {
		int enableItemLen = 0;
		int i;
		for (i = 0; i < items.length; i++) {
			if (items[i].enable)
				enableItemLen++;
		}

		TabItem[] enableItems = new TabItem[enableItemLen];
		int j = 0;
		for (i = 0; i < items.length; i++) {
			if (items[i].enable)
				enableItems[j++] = items[i];
		}
		return enableItems;
	}

	public void showSwitcher(boolean show) {
		findViewById(R.id.switch_bar).setVisibility(
				show ? View.VISIBLE : View.INVISIBLE);
	}

	void SwitchActivity(int id) {
		// A saved index can outlive a tab that was later disabled, e.g. index 3 with only 2
		// enabled tabs, so an index past the end falls back to the first tab.
		if (id > switch_adapter.getCount() - 1) {
			id = 0;
		}
		currentActivityIndex = id;
		switch_adapter.SetFocus(id);
		TabItem item = (TabItem) switch_adapter.getItem(id);
		Intent intent = null;
		int titleId = 0;
		// The child is picked by the tab's drawable, not its position; preview and logic group
		// both open ResourcesList, told apart by the "Type" extra.
		if (item.drawable == R.drawable.preview) {
			intent = new Intent(this, ResourcesList.class);
			titleId = R.string._video_preview;
		} else if (item.drawable == R.drawable.logic_group) {
			intent = new Intent(this, ResourcesList.class);
			intent.putExtra("Type", 1);
			titleId = R.string._logic_group;
		} else if (item.drawable == R.drawable.emap) {
			intent = new Intent(this, MCUMap.class);
			titleId = R.string._emap;
		} else if (item.drawable == R.drawable.storage) {
			intent = new Intent(this, StorageList.class);
			titleId = R.string._storage_management;
		} else {
			// Any other drawable fails the assertion, which throws instead of continuing with a
			// null intent.
			Assert.assertTrue(false);
		}
		setTitle(titleId);
		SwitchActivity(intent);
	}

	void SwitchActivity(Intent intent) {
		Window subActivity = getLocalActivityManager().startActivity(
				intent.toString(), intent);
		LinearLayout container = (LinearLayout) findViewById(R.id.container);
		// Old views are removed first so the container holds only the newly started child's decor
		// view.
		container.removeAllViews();
		container.addView(subActivity.getDecorView(),
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt each time it opens; only a ResourcesList child gets items, and
		// returning false otherwise keeps the menu from showing.
		menu.clear();
		boolean bRet = false;
		if (getCurrentActivity() instanceof ResourcesList) {
			bRet = super.onPrepareOptionsMenu(menu);
			menu.add(0, 1, 1, R.string._refresh_resources);
			menu.add(0, 2, 1, R.string._search_resources);
		}
		return bRet;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		ResourcesList rl = (ResourcesList) getCurrentActivity();
		if (getCurrentActivity() instanceof ResourcesList) {
			// Ids 1 and 2 match the items added in onPrepareOptionsMenu.
			if (item.getItemId() == 1) {
				rl.handleRefresh();
			} else if (item.getItemId() == 2) {
				rl.searchResources();
			} else {
				Assert.assertTrue(false);
			}
		}

		return super.onOptionsItemSelected(item);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		SwitchActivity(position);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is first offered to list children, which may consume it for their own
			// navigation; only when they return false does the container go on.
			if (getCurrentActivity() instanceof ResourcesList
					|| getCurrentActivity() instanceof StorageList) {
				boolean isDone = getCurrentActivity()
						.onKeyDown(keyCode, event);
				if (isDone)
					return true;
			}
		}
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = preferences.edit();
		// The index is saved for every key that reaches this point, not only back, so the next
		// onCreate reopens the same tab.
		edit.putInt(KEY_CURRENT_ACTIVITY_INDEX, currentActivityIndex);
		edit.commit();
		return super.onKeyDown(keyCode, event);
	}

	protected void onDestroy() {
		// Closing the client singleton and clearing the domain node's children ties their lifetime
		// to this container.
		CRClient.singleton().close();
		DomainNode.getInstance().cleanChildren();
		super.onDestroy();
	}
}
