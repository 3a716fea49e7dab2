/*
 * Registers the visible activity as the shared NotifyRunnable's error callback between onResume
 * and onPause, so that any error shows a centered connection-break toast and returns to Login.
 */
package com.selravia.mcu;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.widget.Toast;

import com.selravia.mcu.util.NotifyRunnable;

public class MCUActivity extends Activity implements NotifyRunnable.NotifyCallback {
    
    
    @Override
    protected void onResume() {
        super.onResume();
        
        NotifyRunnable.getInstance().setCallback(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        
        // Clearing the callback on pause keeps a backgrounded activity from receiving errors.
        NotifyRunnable.getInstance().setCallback(null);
    }
    
    public void onError(int errorCode) {
      Toast tst = Toast.makeText(getApplicationContext(), R.string._connection_break, Toast.LENGTH_SHORT);
      tst.setGravity(Gravity.CENTER, 0, 0);
      tst.show();

      Intent intent = new Intent();
      intent.setClass(this, Login.class);
      // CLEAR_TOP with SINGLE_TOP reuses an existing Login instance and finishes the activities
      // above it.
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
      startActivity(intent);
      
  }
}
