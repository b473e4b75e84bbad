/*
 * Stand-in for the part of Android's USB host that Robolectric lacks: UsbDevice's native id
 * lookup, which numbers a device from its node name /dev/bus/usb/BBB/DDD as BBB * 1000 + DDD.
 */
package usbdevice;

import android.hardware.usb.UsbDevice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UsbDevice.class)
public class ShadowUsbDevice {
    @Implementation
    protected static int native_get_device_id(String name) {
        String[] parts = name.split("/");
        try {
            return Integer.parseInt(parts[parts.length - 2]) * 1000 + Integer.parseInt(parts[parts.length - 1]);
        } catch (RuntimeException e) {
            return -1;
        }
    }
}
