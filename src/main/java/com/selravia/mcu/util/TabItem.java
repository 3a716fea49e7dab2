/*
 * Describes one tab by type, display name and enabled flag; tabs are built from XML node
 * attributes and saved to preferences by position. fromNode resolves the type from a Type
 * attribute, taking the name from the matching string resource, or from a Name attribute matched
 * by cnName2Type. It returns null when neither resolves or when the Enable attribute is absent.
 */
package com.selravia.mcu.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.selravia.mcu.R;

import org.w3c.dom.Node;

import util.XMLParser;

public class TabItem {
	public static enum TabType {
		VIDEO_PREVIEW, LOGIC_GROUP, EMAP, STORAGE
	}

	public String name;
	public int drawable;
	public TabType mType;
	public Object objEx;
	public boolean enable = true;

	public static TabItem fromNode(Context context, Node tab) {
		TabItem ti = null;
		String name = XMLParser.getAttrVal(tab, "Name", null);
		TabType tt = null;
		if (name == null) {
			String type = XMLParser.getAttrVal(tab, "Type", null);
			if (type == null) {
				return ti;
			}
			// An unknown Type name is caught and leaves tt null, so the node yields no item.
			try {
				tt = TabType.valueOf(type);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			if (tt == null) {
				return ti;
			}
			name = context.getString(type2NameIdx(tt));
			if (name == null) {
				return ti;
			}
		} else {
			tt = cnName2Type(context, name);
			if (tt == null) {
				return ti;
			}
		}
		String enable = XMLParser.getAttrVal(tab, "Enable", null);
		if (enable != null) {
			ti = new TabItem();
			ti.mType = tt;
			ti.name = name;
			ti.enable = Boolean.parseBoolean(enable);
		}
		return ti;
	}

	/**
	 * Compares only against four fixed string literals; any other name, or null, gives null.
	 */
	public static TabType cnName2Type(Context context, String name) {
		TabType tt = null;
		if (name != null) {
			if (name.equals("\u02b5\u02b1\u0524\ufffd\ufffd")) {
				tt = TabType.VIDEO_PREVIEW;
			} else if (name.equals("\ufffd\u07fc\ufffd\ufffd\ufffd\ufffd\ufffd")) {
				tt = TabType.LOGIC_GROUP;
			} else if (name.equals("\ufffd\ufffd\ufffd\u04f5\ufffd\u037c")) {
				tt = TabType.EMAP;
			} else if (name.equals("\ufffd\u6d22\ufffd\ufffd\ufffd\ufffd")) {
				tt = TabType.STORAGE;
			}
		}

		return tt;
	}

	public static int type2NameIdx(TabType tt) { 
		int nameIdx = 0;
		switch (tt) {
		case VIDEO_PREVIEW:
			nameIdx = R.string._video_preview;
			break;
		case LOGIC_GROUP:
			nameIdx = R.string._logic_group;
			break;
		case EMAP:
			nameIdx = R.string._emap;
			break;
		case STORAGE:
			nameIdx = R.string._storage_management;
			break;
		default:
			break;
		}

		return nameIdx;
	}

	/**
	 * For each array position, writes tab<j> with the type name and tab<j>_enable with the flag.
	 * It only fills the editor, so the caller must commit or apply.
	 */
	public static void formatEditor(TabItem[] items, SharedPreferences.Editor editor) {
		for (int j = 0; j < items.length; j++) {
			TabItem item = items[j];
			editor.putString("tab" + j, item.mType.toString());
			editor.putBoolean("tab" + j + "_enable", item.enable);
		}
	}
}
