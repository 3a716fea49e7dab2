/*
 * Activity that shows the bundled help.html asset in the WebView of the systemhelp layout.
 */
package com.selravia.mcu;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class SystemHelp extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.systemhelp);
		WebView webView = (WebView) findViewById(R.id.webview);
		webView.loadUrl("file:///android_asset/help.html");
	}
}
