/*
 * Map screen that lists a peer unit's cameras in a tooltip and opens the video view for the one
 * picked. initCameras fills the tooltip's video_buttons group with one row per "IV" child and tags
 * each name with its node. onPlayVideo passes the camera's parent id and own id to SelviVia. While
 * in the foreground it is the NotifyRunnable callback, and onError shows a connection-break toast
 * and returns to Login.
 */
package com.selravia.mcu;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import client.ClientNode;
import client.InputVideo;
import client.PeerUnit;

import com.selravia.lib.map.CRMapActivity;
import com.selravia.mcu.util.Common;
import com.selravia.mcu.util.NotifyRunnable;

import java.util.ArrayList;

public class MCUMap extends CRMapActivity implements NotifyRunnable.NotifyCallback{
	
	protected void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);

		super.initSearch();

	};
	@Override
	protected void onPlayVideo(InputVideo iv) {
		// A camera without a parent node is ignored, since SelviVia needs the parent id.
		ClientNode parent = iv.parent();
		if (parent != null) {
			Intent intent = new Intent(this, SelviVia.class);			
			intent.putExtra("parent_id", parent.id());
			intent.putExtra("IV", iv.id());
			this.startActivity(intent);
		}
	}

	@Override
	protected void initCameras(PeerUnit peerUnit) {
		// Removes earlier buttons so switching peer units does not stack rows.
		ViewGroup root = (ViewGroup) mTooltip.findViewById(R.id.video_buttons);
		root.removeAllViews();
		ArrayList<ClientNode> ivs = peerUnit.getChildren("IV");				
		for (int i = 0; i < ivs.size(); i++) {
			// Each camera gets its own TableRow inside the group.
			ViewGroup parent = new TableRow(this);
			root.addView(parent);

			View item = LayoutInflater.from(this).inflate(R.layout.videobutton_item, null);
			TextView cameraName = (TextView) item.findViewById(R.id.camera_name);
			ImageView device_icon = (ImageView) item.findViewById(R.id.device_icon);
			device_icon.setImageResource(Common.getClientNodeDrawable(ivs.get(i)));
			cameraName.setText(ivs.get(i).name());
			// The node is kept as the view's tag, and this activity is the click listener, so the
			// node can be read back on click.
			cameraName.setTag(ivs.get(i));
			cameraName.setOnClickListener(this);
			parent.addView(item);


		}
	}
	
	@Override
	protected void onResume()
	{
	  super.onResume();
	  // Registered only while visible and cleared in onPause, so errors are not delivered to this
	  // activity while it is paused.
	  NotifyRunnable.getInstance().setCallback(this);
	}
	
	@Override
	protected void onPause()
	{
	  super.onPause();
	  NotifyRunnable.getInstance().setCallback(null);
	}
	public void onError(int errorCode) {
	  Toast tst = Toast.makeText(getApplicationContext(), R.string._connection_break, Toast.LENGTH_SHORT);
	  tst.setGravity(Gravity.CENTER, 0, 0);
	  tst.show();

	  Intent intent = new Intent();
	  intent.setClass(this, Login.class);
	  // CLEAR_TOP with SINGLE_TOP returns to a Login already in the stack, finishing the screens
	  // above it, instead of starting a new one.
	  intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	  intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	  startActivity(intent);
	}
}
