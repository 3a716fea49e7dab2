/*
 * Shares a picture to Sina Weibo or Tencent Weibo through a chooser dialog. share() lists each
 * target and marks the unbound ones. shareTo() either opens the target's ShareActivity at once or
 * binds an account first: a typed account for Weibo, or a Tencent token obtained through
 * TencentDialog. Bindings live both in preferences and in the static sAccounts cache. isBound
 * reads only the cache, so init must run for each type to load a saved binding. Every access to
 * sAccounts synchronizes on the map.
 */
package com.selravia.mcu.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Toast;

import com.selravia.android.share.ShareActivity;
import com.selravia.android.share.ShareType;
import com.selravia.android.share.TencentShareActivity;
import com.selravia.android.share.WeiboShareActivity;
import com.selravia.mcu.R;
import com.tencent.weibo.oauthv1.OAuthV1;
import com.tencent.weibo.webview.TencentDialog;
import com.weibo.net.Weibo;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * 分享：各分享类型绑定的帐号，以及把一张图片分享到新浪微博或腾讯微博。
 * <p>
 * 绑定的帐号存在 "share" SharedPreferences 中，键为 ShareType 的名字：
 * 新浪微博存帐号（在 Weibo 中作为 access token 登录），腾讯微博存 TencentDialog 授权得到的 access token。
 */
public class MCUShare {
	private static final String PREFS_SHARE = "share";
	/**
	 * A missing key and a null value both mean the type is unbound.
	 */
	private static final Map<ShareType, String> sAccounts = new EnumMap<ShareType, String>(ShareType.class);
	/** 可以分享到的类型（有分享界面的） */
	private static final ShareType[] SHARE_TARGETS = { ShareType.Weibo, ShareType.Tencent };

	/** 读出该类型已保存的帐号 */
	public static void init(Context context, ShareType type) {
		// getString gives null when nothing is saved, so init also records an unbound state
		// explicitly.
		String account = context.getSharedPreferences(PREFS_SHARE, Context.MODE_PRIVATE).getString(type.name(), null);
		synchronized (sAccounts) {
			sAccounts.put(type, account);
		}
	}

	/** 该类型是否已绑定帐号 */
	private static boolean isBound(ShareType type) {
		return getAccount(type) != null;
	}

	/** 该类型绑定的帐号，未绑定时为 null */
	private static String getAccount(ShareType type) {
		synchronized (sAccounts) {
			return sAccounts.get(type);
		}
	}

	/** 绑定帐号（保存到 "share"） */
	public static void bind(Context context, ShareType type, String account) {
		// A null or empty account is treated as an unbind, so an empty string is never stored as a
		// binding.
		if (account == null || account.length() == 0) {
			unbind(context, type);
			return;
		}
		// commit writes synchronously, so the preference is saved before the cache is updated.
		context.getSharedPreferences(PREFS_SHARE, Context.MODE_PRIVATE).edit().putString(type.name(), account).commit();
		synchronized (sAccounts) {
			sAccounts.put(type, account);
		}
	}

	/** 解除绑定 */
	public static void unbind(Context context, ShareType type) {
		context.getSharedPreferences(PREFS_SHARE, Context.MODE_PRIVATE).edit().remove(type.name()).commit();
		synchronized (sAccounts) {
			sAccounts.put(type, null);
		}
		// For Weibo this also clears the access token held by the shared Weibo instance, which
		// startWeibo sets.
		if (type == ShareType.Weibo)
			Weibo.getInstance().setAccessToken(null);
	}

	/** 分享一张图片（如实时视频的当前画面），配默认文字：先选择分享到哪里，未绑定的先绑定，再打开分享界面 */
	public static void share(final Activity activity, final File picture) {
		final String caption = activity.getString(R.string._share_default_content);
		// types and labels are filled in the same order, so the dialog's index which maps straight
		// back to a type.
		final List<ShareType> types = new ArrayList<ShareType>();
		List<String> labels = new ArrayList<String>();
		for (ShareType type : SHARE_TARGETS) {
			types.add(type);
			String name = activity.getString(nameIdx(type));
			// An unbound target is shown as its name followed by the bind hint in parentheses.
			labels.add(isBound(type) ? name : name + " (" + activity.getString(R.string._click_bind) + ")");
		}

		new AlertDialog.Builder(activity)
			.setTitle(R.string._share_to)
			.setItems(labels.toArray(new String[labels.size()]), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					shareTo(activity, types.get(which), picture, caption);
				}
			})
			.setNegativeButton(R.string._cancel, null)
			.show();
	}

	/**
	 * Any type other than Weibo and Tencent gets the _renren name.
	 */
	private static int nameIdx(ShareType type) {
		switch (type) {
		case Weibo:
			return R.string._sina_weibo;
		case Tencent:
			return R.string._tecent;
		default:
			return R.string._renren;
		}
	}

	/**
	 * Binding is checked when the item is clicked, not when the dialog was built, so a binding
	 * made in between counts.
	 */
	private static void shareTo(Activity activity, ShareType type, File picture, String caption) {
		switch (type) {
		case Weibo:
			if (isBound(type))
				startWeibo(activity, picture, caption);
			else
				bindWeibo(activity, picture, caption);
			break;
		case Tencent:
			if (isBound(type)) {
				// This OAuthV1 is filled only with the saved token before it goes to the share
				// screen.
				OAuthV1 oAuth = new OAuthV1();
				oAuth.setOauthToken(getAccount(type));
				startTencent(activity, oAuth, picture, caption);
			} else
				bindTencent(activity, picture, caption);
			break;
		default:
			break;
		}
	}

	/** 新浪微博：输入帐号绑定，然后分享 */
	private static void bindWeibo(final Activity activity, final File picture, final String caption) {
		final EditText account = new EditText(activity);
		account.setSingleLine();
		new AlertDialog.Builder(activity)
			.setTitle(R.string._bind_share_id)
			.setMessage(R.string._sina_weibo)
			.setView(account)
			.setPositiveButton(R.string._bind, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Input is trimmed; an empty entry closes the dialog without binding or
					// sharing.
					String id = account.getText().toString().trim();
					if (id.length() == 0)
						return;
					bind(activity, ShareType.Weibo, id);
					startWeibo(activity, picture, caption);
				}
			})
			.setNegativeButton(R.string._cancel, null)
			.show();
	}

	/** 腾讯微博：经 TencentDialog 授权，保存 access token，然后分享 */
	private static void bindTencent(final Activity activity, final File picture, final String caption) {
		new TencentDialog(activity, new OAuthV1(), new TencentDialog.TencentDialogListener() {
			public void onComplete(OAuthV1 oAuth, boolean succ) {
				// A failure, a null result or a missing token shows an error toast and binds
				// nothing.
				if (!succ || oAuth == null || oAuth.getOauthToken() == null) {
					Toast.makeText(activity, R.string._unkown_error, Toast.LENGTH_SHORT).show();
					return;
				}
				// The account is saved before sharing, and the same OAuthV1 returned by the dialog
				// is passed on to the share screen.
				bind(activity, ShareType.Tencent, oAuth.getOauthToken());
				startTencent(activity, oAuth, picture, caption);
			}

			// Cancelling authorization neither binds nor shares.
			public void onCancel() {
			}
		}).show();
	}

	private static void startWeibo(Activity activity, File picture, String caption) {
		// The token is taken from the cache before each launch, so the Weibo instance always
		// carries the current binding.
		Weibo.getInstance().setAccessToken(getAccount(ShareType.Weibo));
		activity.startActivity(shareIntent(activity, WeiboShareActivity.class, picture, caption));
	}

	private static void startTencent(Activity activity, OAuthV1 oAuth, File picture, String caption) {
		Intent intent = shareIntent(activity, TencentShareActivity.class, picture, caption);
		intent.putExtra(TencentShareActivity.INTENT_DATA_OAUTH, oAuth);
		activity.startActivity(intent);
	}

	private static Intent shareIntent(Activity activity, Class<? extends ShareActivity> cls, File picture, String caption) {
		Intent intent = new Intent(activity, cls);
		intent.putExtra(ShareActivity.INTENT_DATA_CAPTION, caption);
		// The picture is optional; without one, only the caption is sent.
		if (picture != null)
			intent.putExtra(ShareActivity.INTENT_DATA_FILE, picture);
		return intent;
	}
}
