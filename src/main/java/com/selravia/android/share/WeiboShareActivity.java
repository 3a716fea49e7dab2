/*
 * Posts the caption, and the image when one is given, to Weibo through the weibo.net asynchronous
 * runner, then tells the user the outcome with a toast. submit chooses statuses/upload.json when
 * the file is an existing regular file and statuses/update.json otherwise. Both build a
 * WeiboParameters bundle, set an OAuth2 authorization header and send a POST with this activity as
 * the listener. The runner's outcome arrives in onComplete, onIOException or onError, and each
 * posts onSubmitComplete and a toast through runOnUiThread.
 */
package com.selravia.android.share;

import android.os.Bundle;
import android.text.TextUtils;

import com.selravia.android.share.view.PhotoView;
import com.weibo.net.AsyncWeiboRunner;
import com.weibo.net.Oauth2AccessTokenHeader;
import com.weibo.net.Utility;
import com.weibo.net.Weibo;
import com.weibo.net.WeiboException;
import com.weibo.net.WeiboParameters;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;

public class WeiboShareActivity extends ShareActivity implements AsyncWeiboRunner.RequestListener
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// super.onCreate has already set the content view, so the profile_photo view can be looked
		// up here.
		PhotoView view = (PhotoView) findViewById(R.id.profile_photo);
		view.showPhoto(ShareType.Weibo, null);
	}
	
	@Override
	protected void submit(final String caption, final File file)
	{
		// Asserts that the caption is non-null before anything is sent.
		super.submit(caption, file);
		
		Weibo weibo = Weibo.getInstance();
		if (file != null)
		{
			try
			{
				// A path that does not exist, or is a directory, falls back to a text-only update
				// instead of failing.
				if (file.isFile() && file.exists())
					upload(weibo, Weibo.getAppKey(), file.getPath(), caption, "", "");
				else
					update(weibo, Weibo.getAppKey(), caption, "", "");
			}
			catch (MalformedURLException e)
			{
				e.printStackTrace();
				// No callback will follow a request that failed to start, so the button and
				// progress bar are restored here.
				onSubmitComplete();
			}
			catch (IOException e)
			{
				e.printStackTrace();
				onSubmitComplete();
			}
			catch (WeiboException e)
			{
				e.printStackTrace();
				onSubmitComplete();
			}
		}
		else
		{
			try
			{
				update(weibo, Weibo.getAppKey(), caption, "", "");
			}
			catch (MalformedURLException e)
			{
				e.printStackTrace();
				onSubmitComplete();
			}
			catch (IOException e)
			{
				e.printStackTrace();
				onSubmitComplete();
			}
			catch (WeiboException e)
			{
				e.printStackTrace();
				onSubmitComplete();
			}
		}
	}
	
	/**
	 * 上传带图片的微博
	 * 
	 * @param weibo Weibo
	 * @param source 授权appkey
	 * @param file 要上传的图片
	 * @param status 要发布的微博文本内容
	 * @param lon 要发布的微博所在经度
	 * @param lat 要发布的微博所在纬度
	 * @return 空字符串
	 * @throws WeiboException
	 */
	private String upload(Weibo weibo, String source, String file, String status, String lon, String lat) throws WeiboException
	{
		WeiboParameters bundle = new WeiboParameters();
		// Sets the authorization header through Utility before the request is built.
		Utility.setAuthorization(new Oauth2AccessTokenHeader());
		bundle.add("source", source);
		// Passes the image as a local file path.
		bundle.add("pic", file);
		bundle.add("status", status);
		if (!TextUtils.isEmpty(lon))
			bundle.add("lon", lon);
		if (!TextUtils.isEmpty(lat))
			bundle.add("lat", lat);
		String url = Weibo.SERVER + "statuses/upload.json";
		AsyncWeiboRunner weiboRunner = new AsyncWeiboRunner(weibo);
		// Returns at once. The result comes later through the RequestListener callbacks, and the
		// empty return string carries nothing.
		weiboRunner.request(this, url, bundle, "POST", this);
		return "";
	}
	
	/**
	 * 发表微博, 需要access token
	 * 
	 * @param weibo Weibo
	 * @param source 授权appkey
	 * @param status 要发布的微博文本内容
	 * @param lon 要发布的微博所在经度
	 * @param lat 要发布的微博所在纬度
	 * @return 空字符串
	 * @throws WeiboException
	 * @throws IOException
	 * @throws MalformedURLException
	 */
	private String update(Weibo weibo, String source, String status, String lon, String lat) throws MalformedURLException, IOException, WeiboException
	{
		WeiboParameters bundle = new WeiboParameters();
		Utility.setAuthorization(new Oauth2AccessTokenHeader());
		bundle.add("source", source);
		bundle.add("status", status);
		if (!TextUtils.isEmpty(lon))
			bundle.add("lon", lon);
		if (!TextUtils.isEmpty(lat))
			bundle.add("lat", lat);
		String url = Weibo.SERVER + "statuses/update.json";
		AsyncWeiboRunner weiboRunner = new AsyncWeiboRunner(weibo);
		weiboRunner.request(this, url, bundle, "POST", this);
		return "";
	}

	@Override
	public void onComplete(String response)
	{
		runOnUiThread(new Runnable() {
			public void run()
			{
				onSubmitComplete();
				toast("分享成功。");
			}
		});
		// Only success closes the activity. On errors it stays open so the user can retry.
		finish();
	}
	@Override
	public void onIOException(IOException e)
	{
		e.printStackTrace();
		runOnUiThread(new Runnable() {
			public void run()
			{
				onSubmitComplete();
				// Passes 0, which matches no case, so the generic failure message is shown.
				toast(getStatusString(0));
			}
		});
	}
	@Override
	public void onError(WeiboException e)
	{
		e.printStackTrace();
		
		// Copied into a final local so the posted runnable can use it.
		final int code = e.getStatusCode();
		runOnUiThread(new Runnable() {
			public void run()
			{
				onSubmitComplete();
				toast(getStatusString(code));
			}
		});
	}
	
	private String getStatusString(int statusCode)
	{
		// Default for any code not listed below, including the 0 that onIOException passes.
		String msg = "分享未成功！";
		switch (statusCode)
		{
		case 20003:
			msg = "用户不存在";
			break;
		case 20005:
			msg = "不支持的图片类型,仅仅支持JPG,GIF,PNG";
			break;
		case 20006:
			msg = "图片太大";
			break;
		case 20007:
			msg = "请确保使用multpart上传了图片";
			break;
		case 20008:
			msg = "内容为空";
			break;
		case 20009:
			msg = "id列表太长了";
			break;
		case 20012:
			msg = "输入文字太长，请确认不超过140个字符";
			break;
		case 20013:
			msg = "输入文字太长，请确认不超过300个字符";
			break;
		case 20014:
			msg = "传入参数有误，请再调用一次";
            break;
		case 20016:
			msg = "发微博太多啦，休息一会儿吧";
			break;
		case 20017:
			msg = "你刚刚已经发送过相似内容了哦，先休息一会吧";
			break;
		case 20019:
			msg = "不要太贪心哦，发一次就够啦";
			break;
		}
		return msg;
	}
	
	@Override
	protected CharSequence getShareActivityTitle()
	{
		// Sets the header text that the base class shows in the title view.
		return "新浪微博分享";
	}
}
