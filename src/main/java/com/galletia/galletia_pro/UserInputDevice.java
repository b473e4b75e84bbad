/*
 * Reports the device's input devices to native code. init() creates one listener, which registers
 * for Android input-device events on the main looper and then reports every device already
 * present. Touchscreens are reported by id alone through add_touchscreen_input_device; other
 * devices go through add_input_device with their descriptor and name. Removals go through
 * remove_input_device, and a change is reported as a removal followed by a re-add.
 */
package com.galletia.galletia_pro;

import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Handler;
import android.util.Log;
import android.view.InputDevice;

import org.qtproject.qt5.android.bindings.QtActivity;

/** This class is for monitoring input devices */

public class UserInputDevice extends  QtActivity {
    private static final String TAG = "UserInputDevice";
    /**
     * The listener is held in a static field so the registered object stays reachable.
     */
    private static UserInputDeviceListener listener = null;

    public static native boolean add_input_device (int device_id, String descriptor, String name);
    public static native boolean add_touchscreen_input_device (int device_id);
    public static native boolean remove_input_device   (int device_id);
    public static native boolean key_down          (int keycode, int device_id);
    public static native boolean key_up            (int keycode, int device_id);
    public static native boolean key_multiple      (int keycode, int count, int device_id);

	public UserInputDevice () {
    }


    public static void init(Context ctx) {
        Log.i(TAG, "init():");
        listener = new UserInputDeviceListener (ctx);
        listener.startListening(ctx);
    }


    private static class UserInputDeviceListener implements InputManager.InputDeviceListener {
        private static final String TAG = "UserInputDeviceListener";
        private InputManager mInputManager;

        public UserInputDeviceListener(Context ctx) {
            Log.i(TAG, "UserInputDeviceListener():");
            mInputManager = (InputManager)ctx.getSystemService(Context.INPUT_SERVICE);
        }


        public void startListening (Context ctx) {
            Log.i(TAG, "startListening():");

            // A failed registration is printed and ignored. Devices already present are still
            // reported, but later events are not.
            try {
                mInputManager.registerInputDeviceListener(this, new Handler(ctx.getMainLooper()));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The id list is a snapshot; devices added afterwards arrive through
            // onInputDeviceAdded.
            int[] devices = mInputManager.getInputDeviceIds ();
            for (int i = 0; i < devices.length; i++){
                addInputDevice (devices[i]);
            }
        }


        public void stopListening (){
            Log.i(TAG, "stopListening():");
            mInputManager.unregisterInputDeviceListener(this);
        }


        private void addInputDevice (int deviceId){
            InputDevice device = mInputManager.getInputDevice (deviceId);

            Log.i(TAG, "addInputDevice(): " + device);
            // A device unplugged before it is looked up is gone; its removal is reported on its own.
            if (device == null) return;
            String descriptor   = device.getDescriptor();
            Log.i(TAG, "addInputDevice(): descriptor=" + descriptor);
            String friendly_name = device.getName ();
            Log.i(TAG, "addInputDevice(): friendly_name=" + friendly_name);

            int sources = device.getSources ();
            Log.i(TAG, "addInputDevice(): sources=" + sources);

            // The mask test needs every bit of SOURCE_TOUCHSCREEN. A device that is both a
            // touchscreen and a keyboard is reported only as a touchscreen.
            if ((sources & InputDevice.SOURCE_TOUCHSCREEN) == InputDevice.SOURCE_TOUCHSCREEN){
                add_touchscreen_input_device (deviceId);
            } else {
                add_input_device (deviceId, descriptor, friendly_name);
            }
        }


        @Override
        public void onInputDeviceAdded(int deviceId) {
            Log.i(TAG, "onInputDeviceAdded(): deviceId=" + deviceId);
            addInputDevice (deviceId);
        }


        @Override
        public void onInputDeviceChanged(int deviceId) {
            Log.i(TAG, "onInputDeviceChanged(): deviceId=" + deviceId);
            // The device is removed first so native code can take it again with its new
            // properties. If the device is already gone, addInputDevice returns on null and only
            // the removal stands.
            remove_input_device (deviceId);
            addInputDevice (deviceId);
        }


        @Override
        public void onInputDeviceRemoved(int deviceId) {
            Log.i(TAG, "onInputDeviceRemoved(): deviceId=" + deviceId);
            remove_input_device (deviceId);
        }
    }


}
