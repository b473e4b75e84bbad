/*
 * Stand-in for the Bluetooth printers at the far end of an RFCOMM link, which Robolectric does not
 * have: each createRfcommSocketToServiceRecord call gives a socket of its own, as a real adapter
 * does, so a reconnect after a dropped link gets a fresh one. The device side reaches the latest
 * socket of an address through socket(address): its input feeder is what the printer sends, its
 * output sink what it receives; switchOff(address) makes later connects to it fail.
 * ShadowClosingSocket ends a waiting read when a socket closes.
 */
package bluetoothdevice;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class ShadowRfcommDevice extends ShadowBluetoothDevice {
    private static final Map<String, BluetoothSocket> latest = new HashMap<>();
    private static final Set<String> switchedOff = new HashSet<>();
    @RealObject private BluetoothDevice realDevice;

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        synchronized (latest) {
            latest.put(realDevice.getAddress(), socket);
            ((ShadowClosingSocket) Shadow.extract(socket)).switchedOff = switchedOff.contains(realDevice.getAddress());
        }
        return socket;
    }

    // ---------- device side, for tests and the start

    /** The latest socket made for that address, or null. */
    public static BluetoothSocket socket(String address) {
        synchronized (latest) {
            return latest.get(address);
        }
    }

    /** The printer at that address is switched off: connects to it fail. */
    public static void switchOff(String address) {
        synchronized (latest) {
            switchedOff.add(address);
        }
    }
}
