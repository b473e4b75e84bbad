/*
 * Stand-in for the USB devices attached to this host (devices; not part of this project): a
 * Robolectric shadow of UsbDeviceConnection that answers transfers as the device at the other end
 * would. Bulk OUT bytes are kept for the device side to take; bulk IN transfers return what the
 * device side made the device send, waiting up to the timeout (0: until data comes or the device
 * is detached); control transfers are answered by the device's chip, where the device side has
 * given it one (a PL2303 adapter), and refused otherwise. The static methods are the
 * device side, for tests and the start.
 */
package usbdevice;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

@Implements(UsbDeviceConnection.class)
public class ShadowUsbDeviceConnection {
    private static final class Device {
        final ByteArrayOutputStream received = new ByteArrayOutputStream();
        final ByteArrayOutputStream toSend = new ByteArrayOutputStream();
        Pl2303Chip chip;
        boolean detached;
    }

    private static final Map<String, Device> devices = new HashMap<>();

    @RealObject private UsbDeviceConnection realConnection;

    private static synchronized Device device(String name) {
        return devices.computeIfAbsent(name, n -> new Device());
    }

    private UsbDevice usbDevice() {
        try {
            Field field = UsbDeviceConnection.class.getDeclaredField("mDevice");
            field.setAccessible(true);
            return (UsbDevice) field.get(realConnection);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private Device device() {
        return device(usbDevice().getDeviceName());
    }

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        Device d = device();
        synchronized (d) {
            return !d.detached;
        }
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        // This always gives true; on Android, false comes back when the release fails.
        return true;
    }

    /**
     * Does nothing here, so transfers after close still go through; on Android, close releases the
     * connection and later transfers return -1.
     */
    @Implementation
    protected void close() {
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        Device d = device();
        synchronized (d) {
            if (d.detached) return -1;
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                d.received.write(buffer, offset, length);
                return length;
            }
            long end = timeout > 0 ? System.currentTimeMillis() + timeout : Long.MAX_VALUE;
            while (d.toSend.size() == 0 && !d.detached && System.currentTimeMillis() < end) {
                try {
                    d.wait(Math.min(100, Math.max(1, end - System.currentTimeMillis())));
                } catch (InterruptedException e) {
                    return -1;
                }
            }
            if (d.detached) return -1;
            byte[] pending = d.toSend.toByteArray();
            int n = Math.min(length, pending.length);
            System.arraycopy(pending, 0, buffer, offset, n);
            d.toSend.reset();
            d.toSend.write(pending, n, pending.length - n);
            return n;
        }
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer,
            int length, int timeout) {
        Device d = device();
        synchronized (d) {
            if (d.detached || d.chip == null) return -1;
            return d.chip.control(requestType, request, value, index, buffer, length);
        }
    }

    /** The device descriptor: USB 2.0, the device's class, ids and bcdDevice 4.00, one configuration. */
    @Implementation
    protected byte[] getRawDescriptors() {
        // This gives only the 18-byte device descriptor, whereas Android also returns the
        // configuration, interface and endpoint descriptors that follow it.
        UsbDevice usbDevice = usbDevice();
        int vid = usbDevice.getVendorId(), pid = usbDevice.getProductId();
        return new byte[] {18, 1, 0x00, 0x02, (byte) usbDevice.getDeviceClass(), (byte) usbDevice.getDeviceSubclass(),
                (byte) usbDevice.getDeviceProtocol(), 64, (byte) vid, (byte) (vid >> 8), (byte) pid, (byte) (pid >> 8),
                0x00, 0x04, 1, 2, 3, 1};
    }

    // ---------- device side, for tests and the start

    /** Makes the device named deviceName send bytes to the host. */
    public static void send(String deviceName, byte[] bytes) {
        Device d = device(deviceName);
        synchronized (d) {
            d.toSend.write(bytes, 0, bytes.length);
            d.notifyAll();
        }
    }

    /** The bytes the device has received through bulk OUT transfers, taken. */
    public static byte[] takeReceived(String deviceName) {
        Device d = device(deviceName);
        synchronized (d) {
            byte[] out = d.received.toByteArray();
            d.received.reset();
            return out;
        }
    }

    /** Gives the device named deviceName a PL2303 chip (once) and returns it. */
    public static Pl2303Chip pl2303(String deviceName) {
        Device d = device(deviceName);
        synchronized (d) {
            if (d.chip == null) d.chip = new Pl2303Chip();
            return d.chip;
        }
    }

    /** Unplugs the device: pending and later transfers fail. */
    public static void detach(String deviceName) {
        Device d = device(deviceName);
        synchronized (d) {
            d.detached = true;
            d.notifyAll();
        }
    }
}
