/*
 * Builds the tab list from SharedPreferences. Slot j takes a TabType name from key tab<j>,
 * defaulting to the j-th enum value, and an enabled flag that defaults to true. Each tab then gets
 * its label and icon from its type.
 */
package com.selravia.mcu;

import android.content.Context;
import android.content.SharedPreferences;

import com.selravia.mcu.util.TabItem;

public class TabEditActivity {
	private static final TabItem.TabType[] TYPES = TabItem.TabType.values();
	private static final int[] DRAWABLES = { R.drawable.preview, R.drawable.logic_group,
			R.drawable.emap, R.drawable.storage };

	/** 按用户保存的顺序（tab<j>，tab<j>_enable）给出各页，至少一页可用 */
	public static TabItem[] initItems(Context context, SharedPreferences sp) {
		TabItem[] items = new TabItem[TYPES.length];
		boolean anyEnable = false;
		for (int j = 0; j < items.length; j++) {
			TabItem item = new TabItem();
			// valueOf throws IllegalArgumentException if the saved string is not a TabType name.
			item.mType = TabItem.TabType.valueOf(sp.getString("tab" + j, TYPES[j].toString()));
			item.enable = sp.getBoolean("tab" + j + "_enable", true);
			item.name = context.getString(TabItem.type2NameIdx(item.mType));
			// DRAWABLES is indexed by ordinal, so it needs one entry per TabType, in declaration
			// order.
			item.drawable = DRAWABLES[item.mType.ordinal()];
			anyEnable |= item.enable;
			items[j] = item;
		}
		// anyEnable ORs every flag; when all are false, only items[0] is switched back on,
		// whatever type it holds.
		if (!anyEnable)
			items[0].enable = true;
		return items;
	}
}
