/*
 * Tracks Bluetooth printers for native code: at init it takes over the bonded devices whose class
 * marks them as printers, then follows bond-state broadcasts to add or drop them. Each accepted
 * device gets a MyBluetoothDevice, stored in a map keyed by address. That object connects an
 * RFCOMM socket on a background thread, registers the printer with the native side, and starts a
 * reader thread that forwards each received chunk. When the link drops, the reader unregisters the
 * printer and starts a new connect attempt, while printerWrite sends data out through the socket
 * found by address.
 */
package com.galletia.galletia_pro;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.ParcelUuid;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.qtproject.qt5.android.bindings.QtActivity;

public class BluetoothPosDevices extends QtActivity {
	final private static String TAG = "BluetoothPosDevices";

    /**
     * Used from the receiver, the connect and reader threads and the static printerWrite entry
     * point, so a concurrent map lets lookups run while devices are added or removed.
     */
    private static ConcurrentHashMap<String, MyBluetoothDevice> bluetoothDevices = new ConcurrentHashMap<String, MyBluetoothDevice>();

	/**
	 * Any failure here, for example a null default adapter on hardware without Bluetooth, is only
	 * logged, and the receivers registered so far stay in place.
	 */
	public static void init(Context context)
	{
		Log.i(TAG, "init():");
		try {
			IntentFilter filter1 = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
			IntentFilter filter2 = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			IntentFilter filter3 = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
			IntentFilter filter4 = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
			IntentFilter filter5 = new IntentFilter(BluetoothDevice.ACTION_CLASS_CHANGED);
			IntentFilter filter6 = new IntentFilter(BluetoothDevice.ACTION_FOUND);
			IntentFilter filter7 = new IntentFilter(BluetoothDevice.ACTION_NAME_CHANGED);

			// The one receiver is registered once per action, and onReceive tells the actions
			// apart.
			context.registerReceiver(mReceiver, filter1);
			context.registerReceiver(mReceiver, filter2);
			context.registerReceiver(mReceiver, filter3);
			context.registerReceiver(mReceiver, filter4);
			context.registerReceiver(mReceiver, filter5);
			context.registerReceiver(mReceiver, filter6);
			context.registerReceiver(mReceiver, filter7);

            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            // Take over the already paired POS devices
            for (BluetoothDevice device : pairedDevices) {
                if (wantBluetoothDevice(device)) {
                    addDevice(device);
                }
            }
		} catch (Exception e) {
			Log.w(TAG, "init():", e);
		}
	}

	/**
	 * Accepts only class major 6 with minor exactly 32. Example: class 0x680 gives major (0x680 &
	 * 0x1f00) >> 8 = 6 and minor (0x680 & 0xfc) >> 2 = 0x80 >> 2 = 32, so it is wanted, while
	 * minor 40 (more flag bits set) is not.
	 */
	private static boolean wantBluetoothDevice(BluetoothDevice device)
	{
		boolean want = false;

		BluetoothClass bc = device.getBluetoothClass();
		int dclass = bc.getDeviceClass();
		// Service is taken from bits 17-27, major from bits 8-12 and minor from bits 2-7.
		int service = (dclass & 0xffe0000) >> 17;
		int major = (dclass & 0x1f00) >> 8;
		int minor = (dclass & 0xfc) >> 2;
		Log.i(TAG, "wantBluetoothDevice():" +
				" address=" + device.getAddress() + ", name=" + device.getName() +
				", class=(service:" + service + ", major:" + major + ", minor:" + minor + ")" +
				", uuids=");
		ParcelUuid[] uuids = device.getUuids();
		if (uuids != null)
			for (ParcelUuid uuid : uuids)
				Log.i(TAG, "wantBluetoothDevice():     " + uuid.toString());

		// printer class: major 6, minor 32
		if (major == 6 && minor == 32)
			want = true;

		return want;
	}

	/**
	 * put replaces any entry already stored under this address, and the method returns once
	 * connect has started its thread.
	 */
	private static void addDevice(BluetoothDevice device)
	{
		if (device == null) {
			Log.w(TAG, "addDevice(): null device");
		}
		else {
			String address = device.getAddress();
			Log.i(TAG, "addDevice(): address=" + address);
			MyBluetoothDevice d = new MyBluetoothDevice(device);
			bluetoothDevices.put(address, d);
			d.connect();
		}
	}
	
	/**
	 * Only devices found in the map are cleaned up, and cleanup blocks until that device's reader
	 * thread has ended.
	 */
	private static void removeDevice(BluetoothDevice device)
	{
		if (device == null) {
			Log.w(TAG, "removeDevice(): null device");
		}
		else {
			String address = device.getAddress();
			MyBluetoothDevice d = bluetoothDevices.remove(address);
			if (d == null) {
				Log.i(TAG, "removeDevice(): not ours: address=" + address);
			}
			else {
				Log.i(TAG, "removeDevice(): cleaning up: address=" + address);
				d.cleanup();
			}
		}
	}

	/**
	 * Returns data.length on success, and 0 when the address is unknown or the write throws.
	 */
	public static int printerWrite(String address, byte[] data)
	{
		MyBluetoothDevice d = bluetoothDevices.get(address);
		int length = 0;

		if (d == null) {
			Log.w(TAG, "printerWrite(): not found: address=" + address);
		} else {
			length = d.printerWrite(data);
		}

		return length;
	}

	// The BroadcastReceiver that listens for bluetooth device events
	private final static BroadcastReceiver mReceiver = new BroadcastReceiver() {
		// Only bond-state changes act, and only for devices that pass wantBluetoothDevice:
		// BOND_BONDED adds the device, BOND_NONE removes it, and every other action is just
		// logged.
		@Override
		public void onReceive(Context context, Intent intent) {
			BluetoothDevice d = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			BluetoothClass bc = d.getBluetoothClass();
			int dclass = bc.getDeviceClass();
			int service = (dclass & 0xffe0000) >> 17;
			int major = (dclass & 0x1f00) >> 8;
			int minor = (dclass & 0xfc) >> 2;
			Log.i(TAG, "onReceive(): " +
					" address=" + d.getAddress() + ", name=" + d.getName() +
					", class=(service:" + service + ", major:" + major + ", minor:" + minor + ")" +
					", uuids=");
			ParcelUuid[] uuids = d.getUuids();
			if (uuids != null)
				for (ParcelUuid uuid : uuids)
					Log.i(TAG, "onReceive():         " + uuid.toString());

			String action = intent.getAction();
			if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
				// When connection for a paired device comes up
				Log.i(TAG, "onReceive(): ACTION_ACL_CONNECTED");
			} else  if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                // When connection for a paired device goes down
                Log.i(TAG, "onReceive(): ACTION_ACL_DISCONNECTED");
			}
			else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
				// not needed
				Log.i(TAG, "onReceive(): ACTION_ACL_DISCONNECT_REQUESTED");
			}
			else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
				// When pairing state for a device changes
				Log.i(TAG, "onReceive(): ACTION_BOND_STATE_CHANGED");
                if (wantBluetoothDevice(d)) {
                    switch (d.getBondState()) {
                        case BluetoothDevice.BOND_BONDED:
                            addDevice(d);
                            break;
                        case BluetoothDevice.BOND_BONDING:
                            // not needed
                            break;
                        case BluetoothDevice.BOND_NONE:
                            // When a paired device gets deleted
                            removeDevice(d);
                            break;
                    }
                }
            }
			else if (BluetoothDevice.ACTION_CLASS_CHANGED.equals(action)) {
				// not needed
				Log.i(TAG, "onReceive(): ACTION_CLASS_CHANGED");
			}
			else if (BluetoothDevice.ACTION_FOUND.equals(action))
			{
				// When discovery finds a device
				Log.i(TAG, "onReceive(): ACTION_FOUND");
			}
			else if (BluetoothDevice.ACTION_NAME_CHANGED.equals(action))
			{
				// not needed
				Log.i(TAG, "onReceive(): ACTION_NAME_CHANGED");
			}
		}
	};
    
	/**
	 * Owns one printer's socket, streams and reader thread, which are set by the connect and
	 * reader threads and used by printerWrite and cleanup on other threads.
	 */
	static private class MyBluetoothDevice {
		private BluetoothDevice device;
		private BluetoothSocket socket = null;
		private InputStream iStream = null;
		private OutputStream oStream = null;
		private Thread readThread = null;

		public MyBluetoothDevice(BluetoothDevice d)
		{
			Log.i(TAG, "MyBluetoothDevice(): device=" + d);
			device = d;
		}
		
		/**
		 * Returns at once and does all work on a new thread. Only a device advertising exactly one
		 * UUID is connected, using that UUID, and with zero or several UUIDs the thread just logs
		 * and ends.
		 */
		public void connect()
		{
			Log.i(TAG, "connect(): device=" + device);
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					ParcelUuid[] uuids = device.getUuids();
					if (uuids == null || uuids.length != 1) {
						Log.i(TAG, "connect(): " + (uuids == null ? 0 : uuids.length) + " UUIDs");
					} else {
						Log.i(TAG, "connect(): connect started");
						// retry every 15 seconds until connected or unpaired
						while (true) {
							try {
								// Checked before every try, so retrying stops once the device is
								// unpaired.
								if (device.getBondState() == BluetoothDevice.BOND_NONE) {
									Log.i(TAG, "connect(): not paired");
									return;
								} else {
									// Discovery in progress slows a connection attempt, so it is
									// cancelled before each try.
									BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
									socket = device.createRfcommSocketToServiceRecord(uuids[0].getUuid());
									socket.connect();
									break;
								}
							} catch (IOException e) {
								// After a failed connect the socket is closed and the thread waits
								// 15 s before the next try, and an interrupt only cuts that wait
								// short.
								Log.i(TAG, "connect():", e);
								try {
									if (socket != null) socket.close();
								} catch (IOException ce) {
									Log.w(TAG, "connect():", ce);
								}
								try {
									Thread.sleep(15000);
								} catch (InterruptedException ie) {
									Log.w(TAG, "connect():", ie);
								}
							} catch (Exception e) {
								// Any non-IO exception ends the attempts without registering the
								// printer.
								Log.w(TAG, "connect():", e);
								return;
							}
						}

						Log.i(TAG, "connect(): connected");
						process();
					}
				}
			});
			t.start();
		}
		
		public void process()
		{
			Log.i(TAG, "process(): device=" + device);
			try {
				iStream = socket.getInputStream();
				oStream = socket.getOutputStream();

			} catch (Exception e) {
				Log.w(TAG, "process():", e);
			}
			
			readThread = new Thread(new Runnable() {
				@Override
				public void run() {
					Log.i(TAG, "process(): reader started");
					// The same buffer is reused by every read, so only the first rv bytes of each
					// call are new.
					final byte[] data = new byte[256];
					while (true)
					{
						Log.i(TAG, "process(): reading");
						int rv;
						try
						{
							rv = iStream.read(data);
							// read returns -1 at end of stream, and 0 is handled the same way.
							if (rv <= 0) {
								Log.i(TAG, "process(): rv=" + rv);
								break;
							}

							Log.i(TAG, "process(): length=" + rv + " data=" + bytesToHex(data, rv));
							bluetooth_printer_data_input(device.getAddress(), data, rv);
						}
						catch(Exception e)
						{
							Log.w(TAG, "process(): read():", e);
							break;
						}
					}

					// connection lost: unregister and reconnect
					Log.i(TAG, "process(): reader stopping");
					bluetooth_printer_unregister(device.getAddress());
					try {
						socket.close();
					} catch (Exception e) {
						Log.w(TAG, "process():", e);
					}
					socket = null;
					iStream = null;
					oStream = null;
					// Starts a fresh connect thread that retries while the device stays bonded,
					// and this reader thread then ends.
					connect();
				}
			});
			// Registered before the reader starts, so no input or unregister reaches the native
			// side before registration.
			bluetooth_printer_register(device.getAddress(), device.getName());
			readThread.start();
		}
		
		/**
		 * Closing the socket makes the blocking read fail, so the reader unregisters the printer,
		 * starts connect and exits, and join waits for that exit. That connect finds BOND_NONE,
		 * since removeDevice runs on unbonding, and stops.
		 */
		public void cleanup() {
			Log.i(TAG, "cleanup(): device=" + device);
			if (readThread == null) {
				Log.w(TAG, "cleanup(): printer not registered: device=" + device);
			} else {
				try {
					socket.close();
				} catch (Exception e) {
					Log.w(TAG, "cleanup():", e);
				}
				try {
					readThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		public int printerWrite(byte[] data)
		{
			int length = 0;
			try
			{
				Log.i(TAG, "printerWrite(): length=" + data.length + " data=" + bytesToHex(data, data.length));
				oStream.write(data);
				length = data.length;
			}
			catch (Exception e) {
				Log.w(TAG, "printerWrite():", e);
			}
			return length;
		}
	}
    
	final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();
	/**
	 * Encodes the first length bytes as two upper-case hex digits each. Masking keeps negative
	 * bytes in range: (byte)0xC8 is -56, which becomes 200, giving 'C' from 200 >>> 4 = 12 and '8'
	 * from 200 & 0x0F = 8.
	 */
	public static String bytesToHex(byte[] bytes, int length) {
	    char[] hexChars = new char[length * 2];
	    for ( int j = 0; j < length; j++ ) {
	        int v = bytes[j] & 0xFF;
	        hexChars[j * 2] = hexArray[v >>> 4];
	        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	    }
	    return new String(hexChars);
	}

    /**
     * Called from the reader thread once per chunk received.
     */
    public static native void bluetooth_printer_data_input(String address, byte[] data, int length);

    /**
     * Called once per successful connection, before the reader starts.
     */
    public static native void bluetooth_printer_register(String address, String name);

    /**
     * Called when the reader ends, whether through a lost link or through cleanup.
     */
    public static native void bluetooth_printer_unregister(String address);

}
