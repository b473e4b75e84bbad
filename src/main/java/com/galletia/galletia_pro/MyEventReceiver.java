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
    	// which relies on its static context being set.
    	if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
        	Log.i(TAG, "onReceive(): package replaced");
        	JavaWrappers.reboot();
    	}
    }
}
