/*
 * Shows a user's avatar and nickname from one of three share platforms inside this LinearLayout.
 * showPhoto first puts a centred spinner into the child RelativeLayout with id photo, then starts
 * a worker thread chosen by ShareType. Each worker fetches the profile data and image off the UI
 * thread and hands the result back with View.post. On the UI thread onPhotoShowed removes the
 * spinner; on success the image becomes the photo layout's background and the nickname goes into
 * the TextView with id nickname. The Renren and Tencent paths need setRenren or setOAuth to be
 * called before showPhoto.
 */
package com.selravia.android.share.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selravia.android.share.R;
import com.selravia.android.share.ShareType;
import com.renren.api.connect.android.AsyncRenren;
import com.renren.api.connect.android.Renren;
import com.renren.api.connect.android.Util;
import com.renren.api.connect.android.common.AbstractRequestListener;
import com.renren.api.connect.android.exception.RenrenError;
import com.renren.api.connect.android.users.UserInfo;
import com.renren.api.connect.android.users.UsersGetInfoRequestParam;
import com.renren.api.connect.android.users.UsersGetInfoResponseBean;
import com.tencent.weibo.api.UserAPI;
import com.tencent.weibo.beans.OAuth;
import com.weibo.net.Weibo;
import com.weibo.net.WeiboException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Renren and Tencent client objects are read by work started in showPhoto, so they must be set
 * before that call.
 */
public class PhotoView extends LinearLayout {
	private Renren mRenren;
	private OAuth mOAuth;
	public void setRenren(Renren renren){
		mRenren=renren;
	}
	public void setOAuth(OAuth oAuth) {
		mOAuth = oAuth;
	}
	/**
	 * init and the workers find the photo and nickname children by id, so this view needs an
	 * inflated layout that contains both.
	 */
	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);		
	}

	/**
	 * Adds a ProgressBar centred in the photo RelativeLayout. It stays until onPhotoShowed clears
	 * that layout's children, so each showPhoto call adds another spinner until a result arrives.
	 */
	private void init(Context context) {
		ProgressBar processBar = new ProgressBar(context);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		RelativeLayout photo = (RelativeLayout)findViewById(R.id.photo);
		photo.addView(processBar, params);
	}


	/**
	 * Returns at once, because all network work runs on the started thread or the asynchronous
	 * Renren call. For Weibo and Renren, id is the user to show; Tencent ignores id and shows the
	 * user bound to the OAuth object.
	 */
	public void showPhoto(ShareType type, String id) {
		init(this.getContext());
		switch (type) {
		// A null id is allowed here; the worker then asks Weibo.getInstance() for a user id from
		// the view's context.
		case Weibo:{
			new WeiboShowPhotoThread(id).start();			
		}			
			break;
		case Tencent:
			// Without the OAuth object from setOAuth, this throws a RuntimeException before any
			// thread starts.
			if(mOAuth==null){
				throw new RuntimeException("请先调用setTencentOAuth接口");
			}
			UserAPI uApi = new UserAPI("1.0");
			new TencentShowPhotoThread(uApi).start();
			break;

		case Renren:{
			if(mRenren==null){
				throw new RuntimeException("请先调用setRenren接口");
			}
			// The avatar download and the nickname request run concurrently, so either may finish
			// first.
			new RenrenShowPhotoThread(id).start();
			showRenrenNickName(id);
		}
			break;
		default:
			break;
		}
	}

	/**
	 * Asks AsyncRenren for only the name field of the single user id. The listener posts back to
	 * the view before touching widgets. On success, the first returned user's name goes into the
	 * nickname view and the whole PhotoView fades in over 800 ms. Errors and faults are ignored,
	 * so the nickname stays unchanged.
	 */
	private void showRenrenNickName(String id) {
		AsyncRenren asyncRenren=new AsyncRenren(mRenren);
		UsersGetInfoRequestParam param=new UsersGetInfoRequestParam(new String[]{String.valueOf(id)});
		param.setFields("name");
		AbstractRequestListener<UsersGetInfoResponseBean> listener=new AbstractRequestListener<UsersGetInfoResponseBean>() {

			@Override
			public void onComplete(final UsersGetInfoResponseBean bean) {
				PhotoView.this.post(new Runnable(){

					@Override
					public void run() {
						// Guards against a null bean and an empty user list; a null name also
						// leaves the text untouched.
						if(null!=bean && bean.getUsersInfo().size() > 0){
							UserInfo info = bean.getUsersInfo().get(0);
							String name = info.getName();
							if(null != name){
								TextView tView = (TextView)findViewById(R.id.nickname);

								Animation animation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
								animation.setDuration(800);
								tView.setText(name);	
								// startAnimation is called on the PhotoView itself, so the fade
								// covers avatar and nickname together.
								startAnimation(animation);	
							}
						}
					}});
			}

			@Override
			public void onRenrenError(RenrenError renrenError) {

			}

			@Override
			public void onFault(Throwable fault) {

			}
		};
		asyncRenren.getUsersInfo(param,listener);
	}

	/**
	 * Clearing the photo layout's children removes the spinner added by init, and this
	 * implementation treats both success values alike. It touches views, which is why every worker
	 * calls it from a posted Runnable.
	 */
	protected void onPhotoShowed(boolean success) {
		RelativeLayout photo = (RelativeLayout)findViewById(R.id.photo);
		photo.removeAllViews();
	}

	/**
	 * Decodes the connection's response body into a drawable and always disconnects in finally, so
	 * the caller must not reuse the connection. An IOException is printed and yields null, which
	 * the workers treat as a failed load.
	 */
	public static BitmapDrawable url2drawable(HttpURLConnection urlConnection) {
		BitmapDrawable drawable = null;
		try {
			// getInputStream is where the request is actually made, so network errors surface here
			// as IOException.
			Bitmap bitmap = BitmapFactory.decodeStream(urlConnection.getInputStream());
			drawable = new BitmapDrawable(bitmap);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			urlConnection.disconnect();
		}
		return drawable;
	}

	/**
	 * Downloads a Renren avatar by appending the user id to a fixed resize URL that asks for a 50
	 * by 50 image. Any exception while opening or reading is printed and ends in
	 * onPhotoShowed(false).
	 */
	public class RenrenShowPhotoThread extends Thread{
		private static final String IMG_URL_PREFIX="http://ic.m.renren.com/gn?op=resize&w=50&h=50&p=";
		private String m_uid;
		public RenrenShowPhotoThread(String id) {
			m_uid=id;
		}

		@Override
		public void run() {
			BitmapDrawable d=null;
			try {
				HttpURLConnection conn = Util.openConn(IMG_URL_PREFIX+m_uid,"post",null);
				d = PhotoView.url2drawable(conn);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Copied into a final local so the anonymous Runnable can capture it.
			final BitmapDrawable drawable=d;
			PhotoView.this.post(new Runnable() {
				public void run() {
					if ( drawable != null) {
						onPhotoShowed(true);
						RelativeLayout photo = (RelativeLayout)findViewById(R.id.photo);
						photo.setBackgroundDrawable(drawable);
					} else {
						onPhotoShowed(false);
					}
				}
			});
		}
	}

	/**
	 * Fetches the Tencent profile of the OAuth user, then downloads the avatar. The nickname is
	 * posted as soon as the JSON is parsed, before the image download, so it can appear while the
	 * spinner still shows.
	 */
	public class TencentShowPhotoThread extends Thread{
		private UserAPI mUApi;
		public TencentShowPhotoThread(UserAPI uApi) {
			mUApi=uApi;
		}

		@Override
		public void run() {	
			Drawable d=null;
			try {
				String jsonString = mUApi.info(mOAuth, "json");
				JSONObject json = new JSONObject(jsonString);
				JSONObject data = json.getJSONObject("data");
				// The avatar URL is the head value with /50 appended. A missing data, head or nick
				// key throws JSONException, so neither the nickname nor the image is shown.
				String photoUrl = data.getString("head")+"/50";
				final String nickString = data.getString("nick");
				PhotoView.this.post(new Runnable(){
					public void run() {
						TextView tv = (TextView)findViewById(R.id.nickname);
						tv.setText(nickString);					
					}}
				);
				HttpURLConnection conn=(HttpURLConnection)new URL(photoUrl).openConnection();
				d=PhotoView.url2drawable(conn);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			final Drawable drawable=d;
			PhotoView.this.post(new Runnable(){
				public void run() {
					if ( drawable != null) {
						onPhotoShowed(true);
						RelativeLayout photo = (RelativeLayout)findViewById(R.id.photo);
						photo.setBackgroundDrawable(drawable);
					} else {
						onPhotoShowed(false);
					}
				}
			});
		}

	}

	/**
	 * Resolves a Weibo user id if none was given, then reads profile_image_url and name from that
	 * user's profile JSON and downloads the image. Both results are posted together, and the
	 * nickname is set only when the image loaded.
	 */
	public class WeiboShowPhotoThread extends Thread{
		private String m_uid;
		public WeiboShowPhotoThread(String id) {
			m_uid=id;
		}

		@Override
		public void run() {
			super.run();
			BitmapDrawable drawable = null;
			String nickname=null;
			// If the id lookup throws, m_uid stays null, the profile step below is skipped, and
			// the result is onPhotoShowed(false).
			if ( m_uid==null){
				try {
					m_uid = Weibo.getInstance().getUserId(PhotoView.this.getContext());
					Log.d("View",m_uid);
				} catch (WeiboException e) {
					e.printStackTrace();
				}
			}
			if ( m_uid != null ) {
				try {
					JSONObject json = Weibo.getInstance().getUserInfo(PhotoView.this.getContext(),m_uid);
					String profile_image_url = json.getString("profile_image_url");
					nickname = json.getString("name");
					HttpURLConnection conn = (HttpURLConnection) (new URL(profile_image_url).openConnection());
					drawable = PhotoView.url2drawable(conn);
				} catch (WeiboException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			final BitmapDrawable bgDrawable = drawable;
			final String name=nickname;
			PhotoView.this.post(new Runnable() {
				public void run() {
					if ( bgDrawable != null) {
						onPhotoShowed(true);
						RelativeLayout photo = (RelativeLayout)findViewById(R.id.photo);
						photo.setBackgroundDrawable(bgDrawable);
						TextView tv = (TextView)findViewById(R.id.nickname);
						tv.setText(name);
					} else {
						onPhotoShowed(false);
					}
				}
			});
		}
	}
}
