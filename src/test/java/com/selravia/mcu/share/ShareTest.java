/*
 * Drives MCUShare end to end in Robolectric: a plain host activity shares a 4x3 JPEG, and the test
 * picks a service in the chooser dialog. For Sina the test binds an account by typing a name; for
 * Tencent it signs in through the TencentDialog web page. It then builds the ShareActivity the
 * host was asked to start and submits it. Posts are checked through the Weibo and TAPI post lists,
 * counted from their size before submit, so posts left by other tests do not matter. Bound
 * accounts are read back from the "share" preferences, and background work is awaited by polling
 * while idling the main looper.
 */
package com.selravia.mcu.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.selravia.android.share.R;
import com.selravia.android.share.ShareActivity;
import com.selravia.android.share.ShareType;
import com.selravia.android.share.TencentShareActivity;
import com.selravia.android.share.WeiboShareActivity;
import com.tencent.weibo.api.TAPI;
import com.tencent.weibo.webview.TencentDialog;
import com.weibo.net.Weibo;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Issue 9: share a snapshot to Sina Weibo or Tencent Weibo, started through MCUShare. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	/**
	 * Caption the share screen must show for an MCUShare share; its counter must read this length
	 * over 140.
	 */
	private static final String DEFAULT = "Live picture from Mobile Monitor";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void sharesPictureToSinaWeibo() throws Exception {
		File picture = snapshot();
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		MCUShare.share(host, picture);
		chooseService(0); // Sina Weibo, not bound yet: asks for the account
		// The bind dialog's own view is the account field; the name typed here becomes the uid the
		// post later carries.
		AlertDialog bindDialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(bindDialog).getView()).setText("mcu_alice");
		bindDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("mcu_alice", account(ShareType.Weibo));

		// MCUShare only asks the host to start the screen, and Robolectric does not launch it, so
		// the test builds it from the recorded intent.
		ShareActivity share = startedShare(host, WeiboShareActivity.class);
		assertShows(share, picture, DEFAULT, DEFAULT.length() + "/140");
		waitFor(() -> ((TextView) share.findViewById(R.id.nickname)).getText().toString().equals("mcu_alice"));
		// Post lists keep earlier posts, so only the entry at index before belongs to this submit.
		int before = Weibo.getPosts().size();
		submit(share);
		List<Weibo.Post> posts = Weibo.getPosts();
		assertEquals(before + 1, posts.size());
		Weibo.Post post = posts.get(before);
		assertEquals(DEFAULT, post.text);
		assertEquals(picture.getPath(), post.picture);
		assertEquals("mcu_alice", post.uid);
	}

	@Test
	public void sharesPictureToTencentWeiboAfterSigningInThroughTencentDialog() throws Exception {
		File picture = snapshot();
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		MCUShare.share(host, picture);
		chooseService(1); // Tencent Weibo, not bound yet: TencentDialog signs in
		final WebView web = find(signInDialog().getWindow().getDecorView(), WebView.class);
		waitFor(() -> shadowOf(web).getWebViewClient() != null);
		String authorize = shadowOf(web).getLastLoadedUrl();
		assertTrue(authorize, authorize.startsWith("https://open.t.qq.com/cgi-bin/authorize?oauth_token="));
		// the user approves: Tencent's page moves on to the verify-code address
		shadowOf(web).getWebViewClient().onPageStarted(web, authorize + "&checkType=verifycode&v=482913", null);
		// The host's request to start TencentShareActivity marks the end of sign-in, and by then
		// the account must be stored.
		waitFor(() -> shadowOf(host).peekNextStartedActivity() != null);
		assertTrue(account(ShareType.Tencent) != null);

		ShareActivity share = startedShare(host, TencentShareActivity.class);
		assertShows(share, picture, DEFAULT, DEFAULT.length() + "/140");
		waitFor(() -> share.findViewById(R.id.photo).getBackground() != null);
		int before = TAPI.getPosts().size();
		submit(share);
		List<TAPI.Post> posts = TAPI.getPosts();
		assertEquals(before + 1, posts.size());
		assertEquals(DEFAULT, posts.get(before).text);
		assertEquals(picture.getPath(), posts.get(before).picture);
	}

	@Test
	public void cutsACaptionOver140Characters() throws Exception {
		File picture = snapshot();
		StringBuilder caption = new StringBuilder();
		// Appends numbered words until the caption is at least 150 chars, so it always exceeds
		// 140; for example "camera 0 " adds 9 chars and "camera 9 " adds 10.
		while (caption.length() < 150)
			caption.append("camera ").append(caption.length()).append(' ');
		// With a token set, the screen is built straight from an intent, without the chooser or
		// the bind dialog.
		Weibo.getInstance().setAccessToken("mcu_bob"); // signed in
		Intent intent = new Intent().putExtra(ShareActivity.INTENT_DATA_CAPTION, caption.toString())
				.putExtra(ShareActivity.INTENT_DATA_FILE, picture);
		ShareActivity share = Robolectric.buildActivity(WeiboShareActivity.class, intent).setup().get();
		// The screen keeps only the first 140 chars, the counter reads 140/140, and the post must
		// carry that same cut text.
		String cut = caption.substring(0, 140);
		assertShows(share, picture, cut, "140/140");
		int before = Weibo.getPosts().size();
		submit(share);
		assertEquals(cut, Weibo.getPosts().get(before).text);
	}

	private static String account(ShareType type) {
		// Mode 0 is MODE_PRIVATE; a type that was never bound gives null.
		return RuntimeEnvironment.getApplication().getSharedPreferences("share", 0).getString(type.name(), null);
	}

	/** A 4x3 JPEG, as the live view saves its snapshots. */
	private File snapshot() throws Exception {
		File file = tmp.newFile("snapshot.jpg");
		// ImageIO.write returns false when no JPEG writer is found, so the assert stops a test
		// from running on an empty file.
		assertTrue(ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "jpg", file));
		return file;
	}

	private static void chooseService(int item) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The chooser must list exactly two items, Sina then Tencent, so that 0 and 1 in the tests
		// pick those services.
		CharSequence[] items = shadowOf(dialog).getItems();
		assertEquals(2, items.length);
		assertTrue(items[0].toString().startsWith("Sina Weibo"));
		assertTrue(items[1].toString().startsWith("Tencent Weibo"));
		shadowOf(dialog).clickOnItem(item);
		// The click handler runs through the main looper, so it must idle before the next dialog
		// can be read.
		idle();
	}

	private static ShareActivity startedShare(Activity host, Class<? extends ShareActivity> cls) {
		Intent intent = shadowOf(host).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	private static void assertShows(ShareActivity share, File picture, String caption, String counter) {
		// The image view must show the snapshot at its own 4x3 size.
		Bitmap shown = ((BitmapDrawable) ((ImageView) share.findViewById(R.id.view_image)).getDrawable()).getBitmap();
		assertEquals(4, shown.getWidth());
		assertEquals(3, shown.getHeight());
		assertEquals(caption, ((EditText) share.findViewById(R.id.edit_caption)).getText().toString());
		assertEquals(counter, ((TextView) share.findViewById(R.id.text_caption_counter)).getText().toString());
	}

	/** Presses submit and waits until the post is done and the screen closes. */
	private static void submit(final ShareActivity share) {
		share.findViewById(R.id.btn_submit).performClick();
		// Posting runs off the main thread; the screen finishing marks the end of the post, so the
		// post lists are read only after this returns.
		waitFor(share::isFinishing);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitFor(BooleanSupplier done) {
		// Polls for up to 10 s, idling the main looper before each check so posted callbacks run.
		// It fails with "timed out" after the deadline, and an interrupt becomes an
		// AssertionError.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (done.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	private static TencentDialog signInDialog() {
		// Dialogs are checked in the order ShadowDialog lists them; the first TencentDialog found
		// is returned.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof TencentDialog)
				return (TencentDialog) dialog;
		throw new AssertionError("no TencentDialog shown");
	}

	/**
	 * Depth-first search that can also match the root itself; it returns the first view of the
	 * class, or null if there is none.
	 */
	private static <T extends View> T find(View view, Class<T> cls) {
		if (cls.isInstance(view))
			return cls.cast(view);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = find(group.getChildAt(i), cls);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
