package com.selravia.mcu.share;

import android.content.Context;

import com.selravia.android.share.ShareType;

import java.util.EnumMap;
import java.util.Map;

/**
 * 分享：各分享类型绑定的帐号。
 */
public class MCUShare {
	private static final String PREFS_SHARE = "share";
	private static final Map<ShareType, String> sAccounts = new EnumMap<ShareType, String>(ShareType.class);

	/** 读出该类型已保存的帐号 */
	public static void init(Context context, ShareType type) {
		sAccounts.put(type, context.getSharedPreferences(PREFS_SHARE, Context.MODE_PRIVATE).getString(type.name(), null));
	}
}
