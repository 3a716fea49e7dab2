/*
 * Runs an OAuth 1 login inside a full-screen dialog that shows the provider's authorization page
 * in a WebView. A worker thread fetches a request token and then posts back to load the authorize
 * page. A page-start hook looks for a redirect URL that carries the verifier and, once it finds
 * it, starts a second thread to exchange it for an access token. Both threads report only through
 * mHandler, whose handleMessage either shows the spinner or ends the dialog and notifies the
 * listener. Cancelling clears the token and calls onCancel instead.
 */
package com.tencent.weibo.webview;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.tencent.weibo.oauthv1.OAuthV1;
import com.tencent.weibo.oauthv1.OAuthV1Client;

public class TencentDialog extends Dialog implements Handler.Callback
{

	private RelativeLayout mContent;
	private ProgressDialog mSpinner;
	private WebView mWebView;
	private TencentDialogListener mListener;
	private OAuthV1 mOAuth;
	private Handler mHandler;
	/**
	 * MSG_SHOW_DLG only shows the spinner, while MSG_ERROR and MSG_SUCCESS end the dialog.
	 */
	protected final static int MSG_SHOW_DLG = 23, MSG_ERROR = -1;
	private final static int MSG_SUCCESS = 0;
    protected static final String TAG = "TencentDialog";
    
    

	/**
	 * Constructor of TencentDialog 
	 * */
	public TencentDialog(Context context, OAuthV1 oAuth,
			TencentDialogListener listener)
	{
		super(context, android.R.style.Theme_Light_NoTitleBar);
		mOAuth = oAuth;
		mListener = listener;
		// Handler(Callback) binds to the looper of the thread that builds the dialog, so messages
		// from the worker threads run handleMessage there, where the spinner and dialog may be
		// touched.
		mHandler=new Handler(this);

		setOnCancelListener(new DialogInterface.OnCancelListener()
		{

			@Override
			public void onCancel(DialogInterface dialog)
			{
				// The token is cleared before the listener hears of the cancel, as on the error
				// path.
				mOAuth.setOauthToken(null);
				mListener.onCancel();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mSpinner = new ProgressDialog(getContext());
		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSpinner.setMessage("Loading...");

		mContent = new RelativeLayout(getContext());
		// This must run after mSpinner and mContent exist, because its thread soon sends
		// MSG_SHOW_DLG, which calls mSpinner.show(), and it adds the WebView to mContent.
		setUpWebView();
		addContentView(mContent, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
	}

	/**
	 * Set up the webview
	 * */
	private void setUpWebView()
	{
		mWebView = new WebView(getContext());
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);

		final WebViewClient wvc=new WebViewClient(){
			@Override
			public void onPageFinished(WebView view, String url) 
			{  
				super.onPageFinished(view, url);  		
				mSpinner.dismiss();
			} 
			
			@Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) 
			{
			 
			     Log.i(TAG, "WebView onPageStarted...");
			     Log.i(TAG, "URL = " + url);

				 // Page starts that lack this marker are passed straight to the superclass.
				 String VerifyString="checkType=verifycode";
				 
			     //Login Step3 : Get verify code
		    	 if(url.indexOf(VerifyString)!=-1)
		    	 { 
		    		 
		    		 //解出用户授权成功后的Verifier
		    		 int startIndex=url.indexOf("checkType=verifycode&v=")+VerifyString.length()+3; 
		    		 // startIndex is the marker position plus 20 + 3, which lands just past "v=".
		    		 // For "...checkType=verifycode&v=123456&x=1" this takes exactly six
		    		 // characters, "123456".
		    		 String Verifier=url.substring(startIndex,startIndex+6); 
		    	 	 mOAuth.setOauthVerifier(Verifier);
					
		    		 Log.i(TAG, "getOauthVerifier:" + mOAuth.getOauthVerifier());

		    		 //启动一个线程，去获取权限access token
		    		 Thread getAccessTokenThread=new Thread(){
							@Override
							public void run() {
								
								super.run();
 

					    	    	Log.i(TAG, "---------Step3: getAccessToken--------");
		 
									//Login Step4 : Get access token!
									try 
								    {   
										// mOAuth is replaced with the token-bearing result, which
										// MSG_SUCCESS then hands to the listener.
										mOAuth=OAuthV1Client.accessToken(mOAuth);
										mHandler.sendEmptyMessage(MSG_SUCCESS);
								    } 
								    catch (Exception e) 
								    {
								    	e.printStackTrace();
								    	mHandler.sendEmptyMessage(MSG_ERROR);
								    }
							} 
		    	    };
		    	    getAccessTokenThread.start(); 
		    	 }
		    	 
		    	 super.onPageStarted(view, url, favicon);
			    
		    	 
        }
		};

		//启动一个线程，去获取requestToken,并打开webview
		Thread getReqTokenThread=new Thread(){
			@Override
			public void run() {
				super.run();
				try{

					// The spinner is requested before the blocking request-token call, so it
					// covers the network wait.
					mHandler.sendEmptyMessage(MSG_SHOW_DLG);
					
					
					//Login step1 : Get request token
					Log.i(TAG, "---------Step1: Get requestToken--------");
	
					mOAuth=OAuthV1Client.requestToken(mOAuth);					
					Log.i(TAG, 	"requestToken: " + mOAuth.getOauthToken());
					
					//Login Step2 : Authorization
					Log.i(TAG, "---------Step2: authorization--------");
					
					// the WebView is used on the thread that made it
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mWebView.loadUrl("https://open.t.qq.com/cgi-bin/authorize?oauth_token=" + mOAuth.getOauthToken());
							mWebView.setWebViewClient(wvc);
						}
					});
				
				}catch(Exception e){
					e.printStackTrace();
					mHandler.sendEmptyMessage(MSG_ERROR);
				}
			}
		};
		getReqTokenThread.start(); 
		
		RelativeLayout.LayoutParams webViewLayout = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		// The WebView is attached at once and stays blank until the posted loadUrl runs.
		mContent.addView(mWebView, webViewLayout);

	}

	/**
	 * Handle msg from handler
	 * */
	@Override
	public boolean handleMessage(Message msg) 
	{

			// MSG_SHOW_DLG returns early and keeps the dialog open. Every other value falls
			// through to dismiss both the spinner and the dialog.
			switch(msg.what)
			{
			case MSG_SHOW_DLG:
				mSpinner.show(); 
				return true;
			case MSG_ERROR:
				// On failure, any request token already fetched is discarded, and the listener
				// receives null with false.
				mOAuth.setOauthToken(null);
				mListener.onComplete(null, false);
				break;
			case MSG_SUCCESS:
				mListener.onComplete(mOAuth, true);
				break;
			}
		   
		mSpinner.dismiss();
		dismiss();  
		
		   return true;

 
	}

	/**
	 * TencentDialog callback interface
	 * */
	public interface TencentDialogListener
	{
		/**
		 * succ is true only with the OAuthV1 returned by the access-token exchange. On error,
		 * oAuth is null and succ is false.
		 */
		void onComplete(OAuthV1 oAuth, boolean succ);

		void onCancel();
	}
}
