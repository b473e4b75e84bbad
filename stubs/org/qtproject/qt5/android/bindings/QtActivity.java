/*
 * Stand-in for the Qt 5 runtime's launcher activity (the Qt host program is not part of this
 * project). onCreate does what the native app does at start-up: JavaWrappers.init(this), then
 * each bridge's init(context). Key events go to the native side with the id of the device they
 * came from; what it does not handle, the activity handles as usual.
 */
package org.qtproject.qt5.android.bindings;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import com.galletia.galletia_pro.BluetoothPosDevices;
import com.galletia.galletia_pro.ExternalDisplay;
import com.galletia.galletia_pro.ExternalStorage;
import com.galletia.galletia_pro.JavaWrappers;
import com.galletia.galletia_pro.Sap4800Peripherals;
import com.galletia.galletia_pro.UsbPosDevices;
import com.galletia.galletia_pro.UserInputDevice;
import com.galletia.galletia_pro.Vr7000Peripherals;

public class QtActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JavaWrappers.init(this);
        ExternalStorage.init(this);
        ExternalDisplay.init(this);
        UserInputDevice.init(this);
        UsbPosDevices.init(this);
        BluetoothPosDevices.init(this);
        // Sap4800Peripherals.init prepares a Looper, so it runs on a thread of its own, as it does
        // on the native side's thread.
        Thread sap = new Thread(() -> Sap4800Peripherals.init(this));
        sap.start();
        try {
            sap.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        Vr7000Peripherals.init(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return UserInputDevice.key_down(keyCode, event.getDeviceId()) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return UserInputDevice.key_up(keyCode, event.getDeviceId()) || super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        return UserInputDevice.key_multiple(keyCode, repeatCount, event.getDeviceId())
                || super.onKeyMultiple(keyCode, repeatCount, event);
    }
}
