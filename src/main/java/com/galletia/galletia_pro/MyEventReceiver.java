package com.galletia.galletia_pro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MyEventReceiver extends BroadcastReceiver {
    private static final String TAG = "MyEventReceiver";

	@Override
    public void onReceive(Context context, Intent intent) {
    	Log.i(TAG, "onReceive():");
    	// After an app update is installed, the app is restarted through JavaWrappers.reboot(),
    	// which needs its static context: in the new process no activity has set it, so the
    	// receiver's is handed on.
    	if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
        	Log.i(TAG, "onReceive(): package replaced");
        	if (JavaWrappers.context == null)
        		JavaWrappers.context = context.getApplicationContext();
        	JavaWrappers.reboot();
    	}
    }
}
