/*
 * Reports displays to native code: init registers every display present, including the built-in
 * one with id 0. It then installs a listener that registers and unregisters displays added or
 * removed later, except id 0.
 */
package com.galletia.galletia_pro;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.util.Log;
import android.view.Display;

import org.qtproject.qt5.android.bindings.QtActivity;

public class ExternalDisplay extends QtActivity {
	final private static String TAG = "ExternalDisplay";

	private static DisplayManager displayManager = null;

	public static void init(Context context)	{
		Log.i(TAG, "init():");
		displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);

		// Callbacks arrive on the main thread through a Handler on the main looper, and
		// displayManager is set first because they use it.
		displayManager.registerDisplayListener(displayListener, new Handler(context.getMainLooper()));

		Display[] displays_array = displayManager.getDisplays();
		for(int i = 0; i < displays_array.length; i++) {
			// the display list is printed at startup
			Log.i(TAG, "init(): " + displays_array[i]);
			display_register(displays_array[i].getDisplayId());
		}
	}

	static private final DisplayManager.DisplayListener displayListener = new DisplayManager.DisplayListener() {
		@Override
		public void onDisplayAdded(int displayId) {
			Log.i(TAG, "onDisplayAdded(): " + displayManager.getDisplay(displayId));
			// 0 is the built-in phone/tablet screen, which is always available
			if (displayId != 0) display_register(displayId);
		}

		@Override
		public void onDisplayChanged(int displayId) {
			// Changes are only logged, and the display keeps its registration.
			Log.i(TAG, "onDisplayChanged(): " + displayManager.getDisplay(displayId));
		}

		@Override
		public void onDisplayRemoved(int displayId) {
			Log.i(TAG, "onDisplayRemoved(): " + displayManager.getDisplay(displayId));
			// 0 is the built-in phone/tablet screen, which is always available
			if (displayId != 0) display_unregister(displayId);
		}
	};

	/**
	 * Called with Display.getDisplayId values, and id 0 is registered only at init and never
	 * unregistered.
	 */
	public static native void display_register(int displayId);
	public static native void display_unregister(int displayId);
}
