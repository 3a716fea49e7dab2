/*
 * Posts a caption, with an optional image file, to Tencent Weibo using OAuth v1 credentials taken
 * from the launching intent. onCreate reads the credentials and hands them to the profile photo
 * view. submit runs the network call on a background thread and parses the JSON reply. It then
 * returns to the UI thread to call onSubmitComplete and show a toast, closing the activity only on
 * success.
 */
package com.selravia.android.share;

import android.os.Bundle;

import com.selravia.android.share.view.PhotoView;
import com.tencent.weibo.api.TAPI;
import com.tencent.weibo.oauthv1.OAuthV1;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class TencentShareActivity extends ShareActivity
{
	private OAuthV1 mOAuth;
	public static final String INTENT_DATA_OAUTH = "intent_data_oauth";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Set before super.onCreate runs; null if the extra is absent.
		mOAuth = (OAuthV1) getIntent().getSerializableExtra(INTENT_DATA_OAUTH);
		super.onCreate(savedInstanceState);
		
		PhotoView view = (PhotoView) findViewById(R.id.profile_photo);
		view.setOAuth(mOAuth);
		view.showPhoto(ShareType.Tencent, null);
	}
	
	@Override
	protected void submit(final String caption, final File file)
	{
		// Base submit runs first, on the UI thread, before the background work starts.
		super.submit(caption, file);
		
		// The blocking network call runs off the main thread.
		new Thread() {
			@Override
			public void run()
			{
                try
                {
                    TAPI tapi = new TAPI("1.0");
                    String strResult;
                    // A file selects addPic (image post); null selects a text-only add.
                    if (file != null)
                    	strResult = tapi.addPic(mOAuth, "json", caption, "127.0.0.1", file.getPath());
                    else
                    	strResult = tapi.add(mOAuth, "json", caption, "127.0.0.1");
                    
                    // A malformed reply throws JSONException here, handled by the outer catch.
                    final JSONObject json = new JSONObject(strResult);
                    // Toasts and finish must run on the UI thread.
                    runOnUiThread(new Runnable() {
                		public void run()
                		{
                			onSubmitComplete();
                			
                			try
                			{
	                			// Only a "ret" of 0 counts as success and closes the activity; a
	                			// missing or non-numeric "ret" throws and is shown as failure.
	                			if (json.getInt("ret") == 0)
	                			{
	                				toast("分享成功。");
	                				finish();
	                			}
	                			else
	                				toast("分享未成功！");
                			}
                			catch (JSONException e)
                			{
                				e.printStackTrace();
                				toast("分享未成功！");
                			}
                		}
                    });
                    
                }
                catch (Exception e)
                {
                    // Any failure still calls onSubmitComplete so the pending submit state is
                    // ended.
                    runOnUiThread(new Runnable() {
                		public void run()
                		{
                			onSubmitComplete();
                			toast("分享未成功！");
                		}
                    });
                    e.printStackTrace();
                    return;
                }
			}
		}.start();
	}
	
	@Override
	protected CharSequence getShareActivityTitle()
	{
		return "腾讯微博分享";
	}
	
}
