package com.galletia.galletia_pro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.util.Log;

import java.io.File;

import org.qtproject.qt5.android.bindings.QtActivity;

public class ExternalStorage extends QtActivity {
	final private static String TAG = "ExternalStorage";

	/**
	 * Pushes the current state to the native side once at startup; after that only media mount and
	 * removal broadcasts update it.
	 */
	public static void init(Context context) {
		Log.i(TAG, "init():");
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_REMOVED);
		// media broadcasts carry the volume as a file: URI, and only a filter with that scheme matches them
		filter.addDataScheme("file");
		context.registerReceiver(externalStorageReceiver, filter);
		updateExternalStorageState();
	}

	/**
	 * Tries to create a missing root but returns the path even if mkdirs() fails, so callers must
	 * not assume it exists.
	 */
	public static String getPath() {
		// get sdcard root path
		Log.i(TAG, "getPath():");
		File root = Environment.getExternalStorageDirectory();
		String retval = root.getAbsolutePath();
		// check if folder exists, if not then create it
		if (!root.exists()) {
			Log.i(TAG, "getPath(): " + retval + " does not exist - creating");
			// create folder
			if (!root.mkdirs()) {
				Log.i(TAG, "getPath(): error creating " + retval);
			}
		}
		Log.i(TAG, "getPath(): " + retval);
		return retval;
	}

	static private final BroadcastReceiver externalStorageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "Storage: " + intent.getData());
			updateExternalStorageState();
		}
	};

	/**
	 * Every media broadcast is reduced to two flags, and only a mounted or read-only state counts
	 * as available.
	 */
	static private final void updateExternalStorageState() {
		String state = Environment.getExternalStorageState();
		boolean mExternalStorageAvailable = false;
		boolean mExternalStorageWriteable = false;

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			mExternalStorageAvailable = mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		} else {
			// Something else is wrong. It may be one of many other states, but all we need
			//  to know is we can neither read nor write
			mExternalStorageAvailable = false;
			mExternalStorageWriteable = false;
		}

		update_state(mExternalStorageAvailable, mExternalStorageWriteable);
	}

	public static native void update_state(boolean available, boolean writeable);
}
