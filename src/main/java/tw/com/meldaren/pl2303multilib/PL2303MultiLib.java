/*
 * Drives up to ten USB serial adapters through Android's USB host API, keeping each device in a
 * numbered slot across parallel per-slot arrays (ports, attachedFlags, openedFlags, autoReadFlags,
 * readBuffers, modemLines). enumerate matches attached devices against VID:PID strings and
 * requests permission where needed. A background thread started by scheduleCheck then claims an
 * interface, records its endpoints and stores a UsbPortState in the first free slot. The Open*
 * methods run chip initialization and line coding through control transfers, then start a
 * ReadThread that moves bulk-IN bytes into a bounded per-slot queue, which read() drains; write()
 * sends bulk-OUT transfers directly. A broadcast receiver handles permission grants and detaches,
 * so callers must wait for the asynchronous connect to fill a slot before opening it by index.
 */
package tw.com.meldaren.pl2303multilib;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class PL2303MultiLib {
	// Constant Definition
	public final static int BAUD0 = 0;
	/**
	 * Integer rates that applyLineSettings maps each BaudRate constant to before writing them
	 * little-endian into bytes 0-3 of the line coding.
	 */
	public final static int BAUD75 = 75;
	public final static int BAUD150 = 150;
	public final static int BAUD300 = 300;
	public final static int BAUD600 = 600;
	public final static int BAUD1200 = 1200;
	public final static int BAUD1800 = 1800;
	public final static int BAUD2400 = 2400;
	public final static int BAUD4800 = 4800;
	public final static int BAUD9600 = 9600;
	public final static int BAUD14400 = 14400;
	public final static int BAUD19200 = 19200;
	public final static int BAUD38400 = 38400;
	public final static int BAUD57600 = 57600;
	public final static int BAUD115200 = 115200;
	public final static int BAUD230400 = 230400;
	public final static int BAUD460800 = 460800;
	public final static int BAUD614400 = 614400;
	public final static int BAUD921600 = 921600;
	public final static int BAUD1228800 = 1228800;
	public final static int BAUD2457600 = 2457600;
	public final static int BAUD3000000 = 3000000;
	public final static int BAUD6000000 = 6000000;

	// Constant Definition
	public static final int PL2303HXD_CTS_ON = 0x80;
	/**
	 * Bits of results[1] returned by PL2303HXD_GetCommModemStatus; CTS_ON (0x80) is declared on
	 * the line above.
	 */
	public static final int PL2303HXD_DSR_ON = 0x02;
	public static final int PL2303HXD_RI_ON = 0x08;
	public static final int PL2303HXD_DCD_ON = 0x01;

	/**
	 * Every constant needs a case in both applyLineSettings and setLatencyTimer; without one,
	 * applyLineSettings returns -2 and setLatencyTimer leaves the reader delay unchanged.
	 */
	public static enum BaudRate {
		B0, B75, B150, B300, B600, B1200, B1800, B2400, B4800, B9600, B14400, B19200, B38400, B57600, B115200, B230400, B460800, B614400, B921600, B1228800, B2457600, B3000000, B6000000
	}

	/**
	 * Written as 5, 6, 7 or 8 into byte 6 of the line coding.
	 */
	public static enum DataBits {
		D5, D6, D7, D8
	}

	/**
	 * S1 is sent as 0 and S2 as 2 in byte 4 of the line coding.
	 */
	public static enum StopBits {
		S1, S2
	}

	/**
	 * NONE, ODD and EVEN are sent as 0, 1 and 2 in byte 5 of the line coding.
	 */
	public static enum Parity {
		NONE, ODD, EVEN
	}

	/**
	 * In applyLineSettings, OFF sends a vendor write with wIndex 0, RTSCTS with 0x41, XONXOFF with
	 * 0xC0, and DTRDSR with 0x08 only on chip type 4. RFRCTS sends nothing.
	 */
	public static enum FlowControl {
		OFF, RTSCTS, RFRCTS, DTRDSR, XONXOFF
	}

	/**
	 * bmRequestType values from the USB standard: 0xc0 is vendor device-to-host, 0x40 vendor
	 * host-to-device, 0x21 class host-to-interface and 0xa1 class interface-to-host.
	 */
	private static final int vendorReadType = 0xc0;
	private static final int vendorReadReq = 0x01;	
	private static final int lineCodingType = 0x21;
	/**
	 * CDC class request codes: 0x20 sets line coding, 0x21 (getLineCodingReq) reads it, 0x22
	 * (setControlReq) sets control lines and 0x23 is the send-break request.
	 */
	private static final int lineCodingReq = 0x20;
	private static final int sendBreakReq = 0x23;
	private static final int zeroValue = 0x00;
	private static final int lineCodingReadType = 0xa1;
	private static final int vendorWriteType = 0x40;
	private static final boolean verboseLog = false;
	private static final boolean traceData = false;
	private static final boolean traceControl = false;
	/**
	 * Bulk writes go out in chunks of this size, and every bulk read asks for this many bytes; for
	 * example, 10000 bytes are sent as 4096, 4096 and 1808.
	 */
	private static final int maxTransferSize = 4 * 1024;
	/**
	 * Compared against the requested rate only when the port's chip type is 0; see
	 * applyLineSettings.
	 */
	private static final int maxBaudNoLimit = 1228800;
	private static final int vendorWriteReq = 1;
	private static final int getLineCodingReq = 0x21;
	private static final int setControlReq = 0x22;

	
	private String permissionAction;
	private Context context;
	private UsbManager usbManager;

	/**
	 * Seven-byte line coding shared by all ports: bytes 0-3 hold the baud rate little-endian, byte
	 * 4 stop bits, byte 5 parity and byte 6 data bits.
	 */
	private byte[] setupBuffer = new byte[7];

	/**
	 * Bits kept in modemLines and sent as wValue of the control-line request; DTR is bit 0 and RTS
	 * bit 1.
	 */
	private static final int dtrEnable = 0x001;
	private static final int rtsEnable = 0x002;

	private final int regSetup = 0x02;
	private final int regLine = 0x03;
	private final int regFlow = 0x04;
	private final int regGpio = 0x05;
	private final int regCtrl = 0x06;
	/**
	 * Used as wValue when GPIO 4-7 output levels are written.
	 */
	private final int regGpioOut = 0x07;
	private final int regStatus = 0x08;
	private final int regVendor = 0x09;

	private static boolean debugEnabled = false;

	/**
	 * Number of slots; every per-slot array in this class has this length.
	 */
	private static final int maxDevices = 10;
	/**
	 * A slot is attached while it holds a connected UsbPortState. It is opened between a
	 * successful Open* call and CloseDeviceByIndex or a disconnect.
	 */
	private boolean[] attachedFlags = new boolean[maxDevices];
	private boolean[] openedFlags = new boolean[maxDevices];
	/**
	 * Whether a slot uses a ReadThread; set for all slots by the constructor and cleared by
	 * release.
	 */
	private boolean[]  autoReadFlags = new boolean[maxDevices];

	/**
	 * init fills every slot with an empty UsbPortState, so entries are not null; connectDevice
	 * replaces a slot's object with a newly built one.
	 */
	private UsbPortState[] ports;
	private int supportedIdCount;
	/**
	 * Milliseconds passed to controlTransfer and bulkTransfer. Read and write timeouts change
	 * through PL2303Device_SetCommTimeouts; the control timeout stays at 100.
	 */
	private int controlTimeout;
	private int readTimeout;
	private int writeTimeout;
	/**
	 * Number of attached slots. Most lookups return early while it is zero, and closeConnection
	 * decrements it.
	 */
	private int connectedCount;
	/**
	 * Uppercase "VVVV:PPPP" strings compared with String.format("%04X:%04X") of a device's IDs.
	 */
	private ArrayList<String> supportedIds;
	private static String version = "0.0.1.14";

	private ReadBuffer[] readBuffers;

	/**
	 * Gives every slot a ReadThread when opened; without one, read() has nothing to return,
	 * because only a ReadThread fills the queues.
	 */
	public PL2303MultiLib(UsbManager manager, Context context, String permissionAction) {
		final boolean withReadThread = true;
		init(manager, context, permissionAction, withReadThread);
	}

	public PL2303MultiLib(UsbManager manager, Context context, String permissionAction, boolean withReadThread) {
		init(manager, context, permissionAction, withReadThread);
	}

	private static final String LOG_TAG = "PL2303MultiLib";

	/**
	 * Links one slot's ReadThread and read(): a fair queue of at most 4096 byte values, a lock
	 * both sides hold while touching it, the thread, and whether it was alive when last started or
	 * stopped.
	 */
	class ReadBuffer {
		public ArrayBlockingQueue<Integer> queue = new ArrayBlockingQueue<Integer>(4 * 1024, true);
		public Object lock = new Object();
		public ReadThread reader = null;
		public boolean running = false;
	}

	class ReadThread extends Thread {
		private boolean running = true;
		private volatile boolean stopRequested = false;
		/**
		 * Pause between bulk reads, 500 ms until setLatencyTimer picks one from the baud rate. It
		 * is atomic because the caller's thread sets it while run() reads it.
		 */
		private AtomicInteger delayMs = new AtomicInteger(500);
		private UsbPortState port = null;
		private ReadBuffer buffer = null;
		private int portIndex = 0;
		private int queuedCount = 0;
		private int lastRead = 0;

		/**
		 * Clears the queue first so bytes from an earlier session are dropped. The port, index and
		 * buffer are bound only if the slot is connected when the thread is built.
		 */
		public ReadThread(int portIndex, ReadBuffer buffer) {
			stopRequested = false;
			buffer.queue.clear();
			if (isDeviceConnectedByIndex(portIndex)) {
				port = ports[portIndex];
				this.portIndex = portIndex;
				this.buffer = buffer;
			}
		}

		public void setDelay(int newDelayMs) {
			delayMs.set(newDelayMs);
		}

		// busy-waits until the thread has left its read loop
		public void stopReading() {
			// run() sees the flag only after its current bulkRead returns, which can take up to
			// readTimeout, plus the current delay.
			stopRequested = true;
			while (true == isAlive()) {
			}
			// The queue is cleared only after the thread has exited, so no late offer can refill
			// it.
			buffer.queue.clear();
		}

		/**
		 * Spins with yield instead of sleeping and exits once elapsed time exceeds delayMs; for
		 * example, 20 loops until at least 21 ms have passed. 0 yields once.
		 */
		private void delay(int delayMs) {
			if(0 == delayMs) {
				Thread.yield();
				return;
			}
			long now;
			long start = System.currentTimeMillis();
			do {
				now = System.currentTimeMillis();
				Thread.yield();
			} while (now - start <= delayMs);
		}

		@Override
		public void run() {
			// Uses the portIndex recorded by the constructor, which stays 0 when the slot was not
			// connected then.
			if (isDeviceConnectedByIndex(portIndex)) {
				try {
					final byte[] buf = new byte[4 * 1024];
					// stopRequested is a volatile field polled here, and stopReading spins on isAlive
					// until this loop exits. Any exception ends the thread silently.
					while (false == stopRequested) {
						// bulkRead returns the number of bytes copied, 0 when the timeout passed
						// with no data, or a negative transfer error; only a positive count is
						// queued.
						lastRead = bulkRead(port, buf, buf.length);
						if (0 < lastRead) {
							// Holding the lock means read() never polls while a chunk is only
							// partly queued.
							synchronized (buffer.lock) {
								queuedCount = buffer.queue.size();
								// A full queue drops the whole chunk. Otherwise bytes are offered
								// until the queue fills and the rest are discarded; for example,
								// 4000 queued plus a 200-byte read keeps 96 bytes and drops 104.
								if (4 * 1024 != queuedCount) {
									for (int i = 0; i < lastRead; i++) {
										if (4 * 1024 > queuedCount) {
											// Bytes are stored sign-extended, so 0xFF is queued as
											// -1; read() masks each value back with 0xFF.
											running = buffer.queue.offer((int) buf[i]);
											if (false == running) {
												break;
											}
											queuedCount = buffer.queue.size();
										}
									}
								}
							}
						}
						// 0 only yields, which is what setLatencyTimer picks for B0.
						delay(delayMs.get());
					}
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Sets up the ID list, gives every slot fresh state and a ReadBuffer, and applies one
	 * read-thread choice to all slots.
	 */
	private void init(UsbManager manager, Context context, String permissionAction, boolean withReadThread) {
		this.usbManager = manager;
		this.context = context;
		this.permissionAction = permissionAction;

		this.supportedIds = new ArrayList<String>();
		this.supportedIds.add("067B:2303");
		this.supportedIds.add("067B:2551");
		this.supportedIds.add("067B:2503");
		this.supportedIds.add("067B:AAA5");
		this.supportedIds.add("0557:2008");
		this.supportedIds.add("05AD:0FBA");
		// addSupportedId also refreshes supportedIdCount, which the loops in enumerate and the
		// receiver use as their bound.
		this.addSupportedId("067B:2304");
		this.supportedIdCount = this.supportedIds.size();

		this.ports = new UsbPortState[maxDevices];
		this.readBuffers = new ReadBuffer[maxDevices];
		for (int i = 0; i < maxDevices; i++) {
			this.attachedFlags[i] = false;
			this.openedFlags[i] = false;
			this.ports[i] = new UsbPortState();
			this.readBuffers[i] = new ReadBuffer();
			this.autoReadFlags[i] = withReadThread;
		}

		this.connectedCount = 0;

		// 100 ms for reads, writes and control transfers until PL2303Device_SetCommTimeouts
		// changes the first two.
		this.readTimeout = 100;
		this.writeTimeout = 100;
		this.controlTimeout = 100;
	}

	public void release() {
		// With no device connected this returns before any step below, including unregistering the
		// receiver.
		if (0 == this.connectedCount) {
			return;
		}

		for (int i = 0; i < maxDevices; i++) {
			// Each reader is stopped before its port is reset, so the thread has exited before the
			// connection state changes.
			if ((true == this.autoReadFlags[i]) && (true == this.readBuffers[i].running)) {
				this.stopReader(this.readBuffers[i]);
			}
			this.ports[i].reset();
			this.attachedFlags[i] = false;
			this.openedFlags[i] = false;
			// Clearing autoReadFlags means any later Open* on this instance creates no reader
			// thread.
			this.autoReadFlags[i] = false;
		}
		
		// Context.unregisterReceiver throws IllegalArgumentException when the receiver is not
		// registered at this point.
		this.context.unregisterReceiver(usbReceiver);
		// the UsbManager and the context belong to the caller and are not released here

		this.supportedIds.clear();
		// With the list empty, enumerate and the permission handler match no device afterwards.
		this.supportedIdCount = this.supportedIds.size();

		this.connectedCount = 0;
	}

	private void addSupportedId(String newId) {
		this.supportedIds.add(newId);
		this.supportedIdCount = this.supportedIds.size();
	}

	/**
	 * Registered by enumerate for the permission action and for detaches; attach broadcasts fall
	 * into the empty first branch.
	 */
	private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

			if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
			} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				String name = device.getDeviceName();
				int index;
				// Matches by UsbDevice.equals among attached slots only.
				index = indexOfDevice(device);
				if (0 <= index) {
					// Only a detach whose device node matches the stored device path disconnects
					// the device and broadcasts its slot index as a string.
					if (ports[index].getDevicePath().equals(name)) {
						disconnectDevice(device);
						Intent intent_det = new Intent(PLUART_MESSAGE);
						intent_det.putExtra(PLUART_DETACHED, String.valueOf(index));
						PL2303MultiLib.this.context.sendBroadcast(intent_det);
					}
					// Once the last device is gone the receiver unregisters itself; the next
					// enumerate registers it again.
					if (0 == connectedCount) {
						PL2303MultiLib.this.context.unregisterReceiver(usbReceiver);
					}
				}
			} else if (action.equals(permissionAction)) {
				// This lock is on the receiver object. The connect itself runs later on
				// scheduleCheck's thread under PL2303MultiLib.this.
				synchronized (this) {
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						if (null != device) {
							String vidpid;
							for (int i = 0; i < supportedIdCount; i++) {
								vidpid = String.format("%04X:%04X", device.getVendorId(), device.getProductId());
								if (vidpid.equals(supportedIds.get(i))) {
									// A granted device is scheduled only if its ID is in the
									// supported list.
									scheduleCheck(device);
									break;
								}
							}
						}
					}
				}
			}
			} 
	};

	/**
	 * Action of the broadcast sent on a matched detach, carrying under PLUART_DETACHED the freed
	 * slot index as a decimal string, such as "3". Both fields are public and mutable, and
	 * receivers must use the same values.
	 */
	public String PLUART_MESSAGE = "tw.PL2303MultiUSBMessage";
	public String PLUART_DETACHED = "MultiUSB.Detached";

	/**
	 * Copies min(array length, version length) characters as bytes, with no terminator, and always
	 * returns 0. A 4-byte array receives '0', '.', '0', '.'.
	 */
	public int PL2303LibGetVersion(byte[] byVersion) {
		int tmplen = 0;
		if(byVersion.length < this.version.length()) {
			tmplen =byVersion.length;
		}
		else {
			tmplen = this.version.length();
		}
		char[] chars = this.version.toCharArray();
		
		for(int i = 0;i<tmplen;i++)
		{
			byVersion[i] = (byte)chars[i];
		}
		return 0;
	}

	/**
	 * Checks the standard USB host feature string through the context's PackageManager.
	 */
	public boolean PL2303USBFeatureSupported() {
		boolean ret = false;
		String FEATURE_USB_HOST = "android.hardware.usb.host";
		PackageManager pm = context.getPackageManager();

		if (pm.hasSystemFeature(FEATURE_USB_HOST)) {
			ret = true;
		}

		return ret;
	}

	/**
	 * Returns how many devices were scheduled for connection on this call. Devices still needing
	 * permission count as zero here and are scheduled from the receiver once granted. Because
	 * connecting is asynchronous, getProlificUSBDeviceCount may still be lower right after this
	 * returns.
	 */
	public int enumerate() {
		int scheduled = 0;
		// Replaces the manager given to the constructor with the context's USB service.
		this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> devices = usbManager.getDeviceList();
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(permissionAction), 0);
		for(UsbDevice device : devices.values())
		{
			String vidpid;
			for (int k = 0; k < this.supportedIdCount; k++) {
				vidpid = String.format("%04X:%04X", device.getVendorId(), device.getProductId());
				if (vidpid.equals(supportedIds.get(k))) {
					// A device is handled only if listing its node path echoes back exactly that
					// path.
					if (deviceNodeExists(device.getDeviceName())) {
						IntentFilter filter = new IntentFilter(permissionAction);
						filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
						// The receiver is registered once for each matching device node found.
						context.registerReceiver(this.usbReceiver, filter);
						if (!usbManager.hasPermission(device)) {
							usbManager.requestPermission(device, pi);
						} else {
							// connectDevice itself refuses when all slots are taken, so this check
							// does not by itself limit the slot count.
							if (this.connectedCount <= maxDevices) {
								scheduled++;
								scheduleCheck(device);
							}
						}
					}
				}
			}
		}
		return scheduled;
	}

	/**
	 * Returns the first attached slot whose device equals the argument, or -1 when none matches or
	 * no device is connected.
	 */
	private int indexOfDevice(UsbDevice device) {
		int index = -1;
		if (0 == this.connectedCount) {
			return index;
		}

		for (int i = 0; i < maxDevices; i++) {
			if ((true == this.attachedFlags[i]) && (this.ports[i].getDevice().equals(device) == true)) {
				index = i;
				break;
			}
		}

		return index;
	}

	/**
	 * Runs the shell command "toolbox ls <node>", concatenates the output lines with no separator,
	 * and returns true only when that text equals the node string exactly. An IOException yields
	 * false.
	 */
	boolean deviceNodeExists(final String node) {
		boolean exists = false;
		String result = "";
		try {
			final String command = "toolbox ls " + node;
			final Process process = Runtime.getRuntime().exec(command);

			final BufferedReader reader = new BufferedReader(
					new InputStreamReader(process.getInputStream()));
			String line;

			while( true){
					line = reader.readLine();
	                if (line == null){
	                	break;
	                }
	                result += line;
	                }
			// destroy() also closes the process's streams
			process.destroy();
			
			if (0 == node.compareTo(result)) 
			{
                	exists = true;
            }
			
		} catch (IOException e) {
			e.printStackTrace();

	   }
		return exists;
    }

	/**
	 * Each check runs with its own device, one at a time, so two devices scheduled together both
	 * get a slot of their own.
	 */
	private void scheduleCheck(final UsbDevice ldevice) {
		// Each call gets its own thread, so enumerate and the permission receiver never block on
		// the USB open and claim.
		new Thread(new Runnable() {
			public void run() {
				// The instance lock serializes connects, so two threads cannot both take the same
				// free slot or both connect one device.
				synchronized (PL2303MultiLib.this) {
					// Skips devices already in a slot, so a permission grant arriving after
					// enumerate has connected the device does not connect it twice.
					if (false == isDeviceConnected(ldevice)) {
						connectDevice(ldevice);
					}
				}
			}
		}).start();
	}

	/**
	 * Records each bulk endpoint as IN or OUT and an interrupt IN endpoint; when several of a kind
	 * exist, the last one wins. Returns true for any non-null interface, even one with no bulk
	 * endpoints.
	 */
	private boolean configureEndpoints(UsbPortState port, UsbInterface iface) {
		boolean success = false;
		if (null != iface) {
			for (int i = 0; i < iface.getEndpointCount(); i++) {
				if (iface.getEndpoint(i).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
					if (iface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN) {
						port.setEndpoint(iface.getEndpoint(i), true);
					} else {
						port.setEndpoint(iface.getEndpoint(i), false);
					}
				}
				else if(iface.getEndpoint(i).getType() == UsbConstants.USB_ENDPOINT_XFER_INT){
					if (iface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN) {
						port.setInterruptEndpoint(iface.getEndpoint(i));
					} 
				}
			}
			success = true;
		}
		return success;
	}

	/**
	 * Uses the first vendor-specific interface with subclass and protocol 0, or interface 0 when
	 * none matches. It then claims it, stores its endpoints and publishes the port into the first
	 * free slot.
	 */
	private void connectDevice(UsbDevice device) {
		UsbPortState port = new UsbPortState();

		if (null == device) {
			return;
		}

		UsbInterface iface;

		int interfaceIndex = 0;
		for (int i = 0; i < device.getInterfaceCount(); i++) {
			iface = device.getInterface(i);
			if ((UsbConstants.USB_CLASS_VENDOR_SPEC == iface.getInterfaceClass())
					&& (iface.getInterfaceProtocol() == 0) && (iface.getInterfaceSubclass() == 0)) {
				interfaceIndex = i;
				break;
			}
		}
		iface = device.getInterface(interfaceIndex);

		if ((null != device) && (null != iface)) {
			UsbDeviceConnection connection = usbManager.openDevice(device);
			if (null != connection) {
				// Claiming with force true lets the kernel driver be detached; if the claim still
				// fails, the connection is closed before returning.
				if (connection.claimInterface(iface, true) == false) {
					connection.close();
					return;
				}
			} else {
				// failed to get a connection
				return;
			}

			int idx;
			if (false == configureEndpoints(port,iface)) {
				return;
			}

			// Slots freed by closeConnection are reused, so slot numbers do not follow connection
			// order.
			for (idx = 0; idx < maxDevices; idx++) {
				if (true == this.attachedFlags[idx]) {
				} else {
					// empty slot found
					break;
				}
			}
			// When all ten slots hold devices, the new port is not stored anywhere.
			if (idx >= maxDevices) {
				// out of list space
				return;
			}

			String vidpid = String.format("%04X:%04X", device.getVendorId(), device.getProductId());
			// Only 067B:2303 leaves the chip type to be probed; every other supported ID tells it.
			if (vidpid.equals("067B:2303")) {
				port.setVidPid(vidpid, false);
			} else {
				port.setVidPid(vidpid, true);
			}

			// The receiver compares this path with the detached device's name before freeing the
			// slot.
			port.setDevicePath(device.getDeviceName());

			port.attach(device, connection, iface);

			// The lock is reentrant, so this block also runs when scheduleCheck already holds the
			// instance lock.
			synchronized (this) {
				this.ports[idx] = port;
				this.attachedFlags[idx] = true;
				this.openedFlags[idx] = false;
				this.connectedCount++;
			}
		}

	}

	/**
	 * True only when the device sits in an attached slot and that slot's port reports itself
	 * connected.
	 */
	private boolean isDeviceConnected(UsbDevice device) {
		boolean connected = false;
		int index;

		if (0 < this.connectedCount) {
			index = indexOfDevice(device);

			if (0 <= index) {
				connected = this.ports[index].isConnected();
			}
		}

		return connected;
	}

	/**
	 * Frees the slot holding this device, if any; detaches reach this through the receiver.
	 */
	private void disconnectDevice(UsbDevice device) {
		int index;

		if (0 < this.connectedCount) {
			index = indexOfDevice(device);

			if (0 <= index) {
				this.closeConnection(index);
			}

		}

	}

	/**
	 * Range-checks the slot and requires the attached flag, so -1, 10 or an empty slot all give
	 * false.
	 */
	public boolean isDeviceConnectedByIndex(int port) {
		boolean connected = false;
		if (0 < this.connectedCount) {
			if ((maxDevices > port) && (port >= 0)) {
				if (true == this.attachedFlags[port]) {
					connected = this.ports[port].isConnected();
				}
			}
		}
		return connected;
	}

	/**
	 * A running reader is stopped and its ReadBuffer replaced, so a device later connected into
	 * this slot starts with an empty queue and no thread.
	 */
	private void closeConnection(int index) {
		if (0 < this.connectedCount) {

			if ((maxDevices > index) && (index >= 0)) {
				if ((true == this.autoReadFlags[index]) && (true == this.readBuffers[index].running)) {
					this.stopReader(this.readBuffers[index]);
					this.readBuffers[index] = new ReadBuffer();
				}
				this.attachedFlags[index] = false;
				this.openedFlags[index] = false;
				this.ports[index].reset();
				this.connectedCount--;
			}
		}
	}

	/**
	 * Returns "" unless the slot holds a connected device.
	 */
	public String getDevicePathByIndex(int index) {
		String devicePath = "";
		if ((true == isDeviceConnectedByIndex(index)) && (maxDevices > index)) {
			devicePath = this.ports[index].getDevicePath();
		}
		return devicePath;
	}

	/**
	 * Returns "" unless the slot is connected; otherwise the value of
	 * UsbDeviceConnection.getSerial.
	 */
	public String getSerialByIndex(int index) {
		String serial = "";
		if ((true == isDeviceConnectedByIndex(index)) && (maxDevices > index)) {
			serial = this.ports[index].getConnection().getSerial();
		}
		return serial;
	}

	public int getProlificUSBDeviceCount() {
		return this.connectedCount;
	}

	/**
	 * A Java Thread can be started only once. For that reason stopReader drops the reference and
	 * openPort builds a new ReadThread whenever the slot has none.
	 */
	private void startReader(ReadBuffer buffer) {
		if ((false == buffer.running) && (null != buffer.reader)) {
			buffer.reader.start();
			buffer.running = buffer.reader.isAlive();
		}
	}

	private void stopReader(ReadBuffer buffer) {
		if ((true == buffer.running) && (null != buffer.reader)) {
			// stopReading returns only after the thread has died, so running becomes false here.
			buffer.reader.stopReading();
			buffer.running = buffer.reader.isAlive();
			buffer.reader = null;
		}
	}

	/**
	 * Chooses the reader's pause from the baud rate: 200 ms at B75 and B150, 100 at B300 and B600,
	 * 50 up to B9600, 25 up to B57600, 20 up to B921600, 10 from B1228800, and 0 for B0.
	 */
	private void setLatencyTimer(ReadBuffer buffer, BaudRate baudRate) throws IOException {
		final int[] delays = { 10, 20, 25, 50, 100, 200 };

		int latency = delays[3];
		switch (baudRate) {
		case B0:
			latency = 0;
			break;
		case B75:
			latency = delays[5];
			break;
		case B150:
			latency = delays[5];
			break;
		case B300:
			latency = delays[4];
			break;
		case B600:
			latency = delays[4];
			break;
		case B1200:
			latency = delays[3];
			break;
		case B1800:
			latency = delays[3];
			break;
		case B2400:
			latency = delays[3];
			break;
		case B4800:
			latency = delays[3];
			break;
		case B9600:
			latency = delays[3];
			break;
		case B14400:
			latency = delays[2];
			break;
		case B19200:
			latency = delays[2];
			break;
		case B38400:
			latency = delays[2];
			break;
		case B57600:
			latency = delays[2];
			break;
		case B115200:
			latency = delays[1];
			break;
		case B230400:
			latency = delays[1];
			break;
		case B460800:
			latency = delays[1];
			break;
		case B614400:
			latency = delays[1];
			break;
		case B921600:
			latency = delays[1];
			break;
		case B1228800:
			latency = delays[0];
			break;
		case B2457600:
			latency = delays[0];
			break;
		case B3000000:
			latency = delays[0];
			break;
		case B6000000:
			latency = delays[0];
			break;
		default:
			return;
		}

		// Without a reader there is no pause to set, and nothing else uses the computed latency.
		if (null != buffer.reader) {
			buffer.reader.setDelay(latency);
		}
	}

	/**
	 * Sends the whole buffer synchronously and returns the byte count. It returns -1 when no
	 * device is connected, the index is negative, the buffer is empty or the slot is neither
	 * attached nor opened, and -2 when the slot has no device. An attached slot can be written
	 * before any Open* call.
	 */
	public int write(int index, byte[] buffer) {
		int written = -1;

		if ((0 < this.connectedCount) && (0 <= index) && (0 != buffer.length)) {
			UsbPortState port = null;
			if ((true == this.attachedFlags[index]) || (true == this.openedFlags[index])) {
			} else {
				return written;
			}

			if ((maxDevices > index) && (index >= 0)) {
				port = this.ports[index];
			}

			if ((null != port) && (null != port.getDevice())) {
				written = bulkWrite(port, buffer, buffer.length);
			} else {
				written = -2;
			}

		}
		return written;
	}

	/**
	 * Sends chunks of at most maxTransferSize and advances by the length actually transferred, so
	 * a short transfer resends the remainder in the next chunk. Any negative result makes the
	 * whole call return -1.
	 */
	private int bulkWrite(UsbPortState port, byte[] buffer, int count) {
		int offset = 0;
		int length = 0;
		int remain = 0;

		byte[] writeBuffer = new byte[maxTransferSize];
		UsbDeviceConnection connection = port.getConnection();
		UsbEndpoint endpoint = port.getEndpoint(false);

		while (offset < count) {
			if ((offset + maxTransferSize) > count) {
				remain = count - offset;
			} else {
				remain = maxTransferSize;
			}
			System.arraycopy(buffer, offset, writeBuffer, 0, remain);
			length = connection.bulkTransfer(endpoint, writeBuffer, remain, writeTimeout);

			if (0 > length) {
				offset = -1;
				break;
			} else {
				offset += length;
			}
		}

		return offset;
	}

	/**
	 * Never blocks: it returns 0 when the queue is empty and otherwise min(buffer length, queued
	 * count) bytes. A buffer larger than 4096 goes through a 4096-byte temporary array; for
	 * example, an 8192-byte buffer with 300 queued receives 300 bytes.
	 */
	public int read(int index, byte[] buffer) {
		int readed = -1;
		int requested = buffer.length;

		if ((0 < this.connectedCount) && (0 <= index) && (0 != requested)) {
			UsbPortState port = null;
			byte[] readBuffer;
			if (requested > maxTransferSize) {
				readBuffer = new byte[maxTransferSize];
			} else {
				readBuffer = buffer;
			}
			if ((true == this.attachedFlags[index]) || (true == this.openedFlags[index])) {
			} else {
				return readed;
			}

			if ((maxDevices > index) && (index >= 0)) {
				port = this.ports[index];
			}

			if ((null != port) && (null != port.getDevice())) {
				// Holding the queue lock keeps the reader from adding bytes between the size check
				// and the polls.
				synchronized (this.readBuffers[index].lock) {
					int available = this.readBuffers[index].queue.size();
					if (0 < available) {
						// The queue holds at most 4096 values, so after this clamp requested never
						// exceeds the temporary array's length.
						if (requested >= available) {
							requested = available;
						}
						Integer value;
						for (int i = 0; i < requested; i++) {
							value = this.readBuffers[index].queue.poll();
							if (null != value) {
								readBuffer[i] = (byte) (value.intValue() & 0xFF);
							} else {
								readed = requested;
								break;
							}
						}
						readed = requested;
						if (readBuffer != buffer) {
							System.arraycopy(readBuffer, 0, buffer, 0, readed);
						}
					} else {
						readed = 0;
					}
				}
			} else {
				readed = -2;
			}
		}

		return readed;
	}

	/**
	 * Always asks for maxTransferSize bytes into a new array, then copies at most count of them
	 * into buffer. A negative transfer result is returned unchanged and a timeout with no data
	 * gives 0.
	 */
	private int bulkRead(UsbPortState port, byte[] buffer, int count) {
		int readed = -1;
		int requested = count;
		int available = 0;
		byte[] data;

		if ((0 != buffer.length) && (0 != count)) {
			data = new byte[maxTransferSize];
			available = port.getConnection().bulkTransfer(port.getEndpoint(true), data, data.length, readTimeout);

			if (available < 0) {
				readed = available;
			} else if (available != 0) {
				int count1 = available / 64;
				if (available % 64 > 0)
					count1++;
				int k = 0;
				for (int i = 0; i < count1; i++) {
					for (int j = 0; j < 64; j++)
						data[k++] = data[64 * i + j];
				}

				int source = 0;
				int dest = 0;
				while ((available > 0) && (requested > 0)) {
					buffer[dest++] = data[source++];
					available--;
					requested--;
				}
				readed = dest;
			} else {
				readed = 0;
			}
		}

		return readed;
	}

	/**
	 * Requires an attached slot. Initialization must succeed and leave chip type 4 for the slot to
	 * count as open, and an existing ReadThread is kept rather than replaced.
	 */
	private boolean openPort(int index) {
		boolean success = false;
		UsbPortState port;

		if (this.attachedFlags[index]) {
			port = this.ports[index];
			// A port counts as opened only if chip init succeeds and the port's chip type ends up
			// as SUPPORTED_CHIP_TYPE. The reader thread is created here but started by the Open*
			// callers.
			if ((initChip(index, port) >= 0) && (port.getChipType() == SUPPORTED_CHIP_TYPE)) {

				if (this.autoReadFlags[index]) {
					if (null == this.readBuffers[index].reader) {
						this.readBuffers[index].reader = new ReadThread(index, this.readBuffers[index]);
					}
				} else {
					this.readBuffers[index].reader = null;
				}

				success = true;
			}
		}

		return success;
	}

	/**
	 * Chip-type value the initialization and support checks compare with; initChipRevision can set
	 * SUPPORTED_CHIP_TYPE - 2 (2) instead.
	 */
	private static final int SUPPORTED_CHIP_TYPE = 4;

	/**
	 * Opens with the 9600 8N1, no-flow-control coding that initChip applies. Returns false when
	 * the slot is already opened, empty or fails initialization, and starts the reader only after
	 * success.
	 */
	public boolean OpenDevByDefualtSetting(int portindex) {
		boolean isopen = false;
		UsbPortState port = null;

		if ((0 < this.connectedCount) && (0 <= portindex)) {
			// Connected devices can occupy any slot up to maxDevices.
			if (maxDevices <= portindex) {
				return isopen;
			}
			
			if(this.attachedFlags[portindex] == false) {
				return isopen;
			}

			if ((maxDevices > portindex) && (portindex >= 0)) {
				port = this.ports[portindex];
			}

			if ((null != port) && (null != port.getDevice())) {

				if (true == this.openedFlags[portindex]) {
					return isopen;
				}

				// The opened flag is set before openPort runs and cleared again when opening fails.
				this.openedFlags[portindex] = true;

				if (true != openPort(portindex)) {
					this.openedFlags[portindex] = false;
					return isopen;
				}

				isopen = true;
			}

			// startReader does nothing when the thread is already running or when no ReadThread
			// exists.
			if ((true == isopen) && (true == this.autoReadFlags[portindex])) {
				this.startReader(this.readBuffers[portindex]);
			}
		} 

		return isopen;
	}

	
	/**
	 * Runs the same initialization as OpenDevByDefualtSetting, then rewrites the line coding with
	 * the given rate and 8N1, no flow control. Unlike that method, it relies on openPort for the
	 * attached check.
	 */
	public boolean OpenDevByBaudRate(int portindex, BaudRate baudRate) {
		boolean isopen = false;
		UsbPortState port = null;

		if ((0 < this.connectedCount) && (0 <= portindex)) {

			if (maxDevices <= portindex) {
				return isopen;
			}
			if ((maxDevices > portindex) && (portindex >= 0)) {
				port = this.ports[portindex];
			}

			if ((null != port) && (null != port.getDevice())) {

				if (true == this.openedFlags[portindex]) {
					return isopen;
				}

				this.openedFlags[portindex] = true;

				if (true != openPort(portindex)) {
					this.openedFlags[portindex] = false;
					return isopen;
				}

				// An IOException leaves result at 0, which the check below treats as success.
				int result = 0;
				try {
					result = applyLineSettings(port.getConnection(), portindex, port.getChipType(), baudRate,
							DataBits.D8, StopBits.S1, Parity.NONE, FlowControl.OFF);
				} catch (IOException e) {
					e.printStackTrace();
				}
				// On failure the opened flag is cleared, but the ReadThread created by openPort
				// stays unstarted in the slot's buffer and is reused by the next open.
				if (result < 0) {
					this.openedFlags[portindex] = false;
					return isopen;
				}

				isopen = true;
			}

			if ((true == isopen) && (true == this.autoReadFlags[portindex])) {
				this.startReader(this.readBuffers[portindex]);
			}
		} 

		return isopen;
	}

	/**
	 * Like OpenDevByBaudRate, but applies every UART setting from the caller after initChip's 9600
	 * 8N1 default.
	 */
	public boolean OpenDevByUARTSetting(int portindex, BaudRate baudRate, DataBits dataBits, StopBits stopBits,
			Parity parity, FlowControl flowControl) {
		boolean isopen = false;
		UsbPortState port = null;

		if ((0 < this.connectedCount) && (0 <= portindex)) {

			if (maxDevices <= portindex) {
				return isopen;
			}
			if ((maxDevices > portindex) && (portindex >= 0)) {
				port = this.ports[portindex];
			}

			if ((null != port) && (null != port.getDevice())) {

				if (true == this.openedFlags[portindex]) {
					return isopen;
				}

				this.openedFlags[portindex] = true;

				if (true != openPort(portindex)) {
					this.openedFlags[portindex] = false;
					return isopen;
				}

				int result = 0;
				try {
					result = applyLineSettings(port.getConnection(), portindex, port.getChipType(), baudRate,
							dataBits, stopBits, parity, flowControl);
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (result < 0) {
					this.openedFlags[portindex] = false;
					return isopen;
				}

				isopen = true;
			}

			if ((true == isopen) && (true == this.autoReadFlags[portindex])) {
				this.startReader(this.readBuffers[portindex]);
			}
		} 

		return isopen;
	}

	/**
	 * Clears the opened flag and stops the reader but keeps the slot attached and its interface
	 * claimed. write() therefore still works, and a later Open* runs chip initialization again
	 * with a fresh reader.
	 */
	public void CloseDeviceByIndex(int portindex) {
		UsbPortState port = null;

		if ((0 < this.connectedCount) && (0 <= portindex)) {

			if (maxDevices <= portindex) {
				return;
			}
			if ((maxDevices > portindex) && (portindex >= 0)) {
				port = this.ports[portindex];
			}

			if ((null != port) && (null != port.getDevice())) {
				this.openedFlags[portindex] = false;
				if (true == this.autoReadFlags[portindex]) {
					this.stopReader( this.readBuffers[portindex] );
				}
			}
		} 
	}

	private final int initChip(int index, UsbPortState port) {
		UsbDeviceConnection connection = port.getConnection();
		int result = 0;

		// The chip type and revision are probed when the product ID does not tell them. When it
		// does, the chip type is set to SUPPORTED_CHIP_TYPE and only the basic register writes run.
		if (false == port.isChipTypeKnown()) {
			// Detection and initDevice are alternatives: the basic register writes run here only
			// when the probe did not recognize the chip.
			boolean detected = detectChipType(connection, port);
			if (false == detected) {
				result = initDevice(connection);
				if (result < 0) {
					return result;
				}
			}

			// Byte 0x0d of the raw device descriptors is compared to SUPPORTED_CHIP_TYPE
			// (4); on a match the port is marked with that value, which later code treats as a
			// supported chip.
			if (connection.getRawDescriptors()[0x0d] == (byte) SUPPORTED_CHIP_TYPE) {
				port.setChipType(SUPPORTED_CHIP_TYPE);
			}

			// This probe may overwrite the chip type just set, either to 4 or to 2.
			result = initChipRevision(port);
			if (result < 0) {
				return result;
			}
			// Optional settings are read only for chips that detectChipType recognized.
			if (port.isChipDetected()) {
				result = applyChipOptions(port);
				if (result < 0) {
					return result;
				}
			}
		} else {
			port.setChipType(SUPPORTED_CHIP_TYPE);

			result = initDevice(connection);
			if (result < 0) {
				return result;
			}
		}

		// A port left at SUPPORTED_CHIP_TYPE gets registers 0x80-0x82 read and then a default of
		// 9600 8N1 with no flow control. Any other chip type returns -1.
		if (port.getChipType() == SUPPORTED_CHIP_TYPE) {
			// Only failures of these reads matter; the values read are discarded.
			for (int registerIndex = 0x80; registerIndex <= 0x82; registerIndex++) {
				int[] results = vendorRead(connection, registerIndex);
				if (results[0] < 0) {
					result = results[0];
					return result;
				}
			}
			try {
				result = applyLineSettings(connection, index, port.getChipType(), BaudRate.B9600, DataBits.D8,
						StopBits.S1, Parity.NONE, FlowControl.OFF);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (result < 0) {
				return result;
			}

			// Success is normalized to 0 because callers test only for a negative result.
			result = 0;
		} else {
			result = -1;
		}

		return result;
	}

	private final int initChipRevision(UsbPortState port) {

		int result = 0;
		int[] results = new int[2];
		int[] resultsInport = new int[2];

		int[] tmpresult = new int[2]; // results form vendorRead
		int revision = 0;
		UsbDeviceConnection connection = port.getConnection();

		// save register 0x81, write 0xff and read it back to tell the chip variants apart
		tmpresult = vendorRead( connection, 0x81 );
		if(tmpresult[0] < 0) {
			result = tmpresult[0];
			return result;
		}
		
		// The saved value comes sign-extended from vendorRead and is written back unchanged at the
		// end.
		revision = tmpresult[1];
		
		// Sends wValue 1 with wIndex 0xff, then reads register 0x81 to see which bits took the
		// value.
		tmpresult[0] = vendorWrite( connection, vendorWriteReq, 0xff );
		if( tmpresult[0] < 0 ) {
			result = tmpresult[0];
			return result;
		}

		if (( tmpresult = vendorRead(connection, 0x81))[0] < 0 ) {
			result = tmpresult[0];
			return result;
		}
		
		// Only a low nibble of 0x0F leads to the second probe; for example, reading 0xFF gives
		// 0xFF & 15 = 15. Any other readback sets chip type 2.
		if ((tmpresult[1]  & 15 ) == 0x0f) {
			port.setChipType( SUPPORTED_CHIP_TYPE );

			// Each call returns {status, value of register 0x83}; the two values are compared as a
			// pair below.
			if ((resultsInport = readStatusAfterWrite(connection, 0xFA))[0] < 0 ) {
				result = resultsInport[0];
				return result;
			}
			results[0] = resultsInport[1];
			
			if ((resultsInport = readStatusAfterWrite(connection, 0xFB))[0] < 0 ) {
				result = resultsInport[0];
				return result;
			}
			results[1] = resultsInport[1];

			// Both known status pairs, (0x01, 0x04) and (0x01, 0x03), downgrade the port to chip
			// type 2, so a port stays at 4 only when these probes return another pair.
			if ((results[0] == 0x01) && (results[1] == 0x04)) {
				port.setChipType(SUPPORTED_CHIP_TYPE - 2);
			} else if ((results[0] == 0x01) && (results[1] == 0x03)) {
				port.setChipType(SUPPORTED_CHIP_TYPE - 2);
			}
		} else {
			port.setChipType( SUPPORTED_CHIP_TYPE - 2 );
		}

		// restore the saved register value
		result = vendorWrite( connection, vendorWriteReq, revision );
		if(result < 0) {
			return result;
		}

		return 0;
	}

	/**
	 * If bit 0x08 of register 0x81 is set, sends two vendor writes and marks the port ready so
	 * setup() repeats them after each change of line settings. Returns the last transfer's result,
	 * which is positive on success; callers test only for a negative value.
	 */
	private final int applyChipOptions(UsbPortState port) {
		UsbDeviceConnection connection = port.getConnection();
		int[] flowSettings = new int[2];

		flowSettings = vendorRead(connection, 0x81);
		if( flowSettings[0] < 0) {
			return flowSettings[0];
		}
		if ((flowSettings[1] & 0x08) == 0x08) {

			flowSettings[0] = vendorWrite(connection, 0, 0x0031);
			if(flowSettings[0] < 0) {
				return flowSettings[0];
			}
			flowSettings[0] = vendorWrite(connection, vendorWriteReq, 0x08);
			if(flowSettings[0] < 0) {
				return flowSettings[0];
			}

			port.setReadyState(true);
		}

		return flowSettings[0];
	}

	/**
	 * Rewrites the line settings of an attached slot; no Open* call is required. Returns -1 with
	 * no devices or a negative index, -2 for an empty slot, -3 when applyLineSettings fails, a
	 * negative transfer code if the ready-port writes fail, and otherwise the settings result (0).
	 */
	public int setup(int index, BaudRate baudRate, DataBits dataBits, StopBits stopBits, Parity parity,
			FlowControl flowControl) throws IOException {
		int[] results = new int[2];
		int result;

		if ((0 != this.connectedCount) && (0 <= index)) {
			UsbPortState port = null;
			if (index >= 0) {
				port = this.ports[index];
			}

			if ((null != port) && (null != port.getDevice())) {
				try {
					result = applyLineSettings(port.getConnection(), index, port.getChipType(), baudRate, dataBits,
							stopBits, parity, flowControl);
				} catch (IOException e) {
					e.printStackTrace();
					// An IOException is treated as success, so the ready-port writes still run.
					result = 0;
				}
				if (result < 0) {
					result = -3;
				} else if (port.isReady()) {
					results[0] = vendorWrite(port.getConnection(), 0, 0x0031);
					if (results[0] < 0) {
						result = results[0];
					} else {
						results[0] = vendorWrite(port.getConnection(), vendorWriteReq, 0x08);
						if (results[0] < 0) {
							result = results[0];
						}
					}
				}
			} else {
				result = -2;
			}
		} else {
			result = -1;
		}

		return result;
	}

	/**
	 * Reads the current coding, maps and checks the rate, adjusts the reader pause, then writes
	 * the coding, a send-break request with value 0 and the flow-control vendor write, stopping at
	 * the first negative transfer. Returns 0 on success, -1 for no connection and -2 for a
	 * rejected rate.
	 */
	private final int applyLineSettings(UsbDeviceConnection connection, int portindex, int chipType,
			BaudRate baudRate, DataBits dataBits, StopBits stopBits, Parity parity, FlowControl flowControl)
			throws IOException {

		if (null == connection) {
			return -1;
		}
		int result;
		int baudRateValue = 0;
		// Only a failure of this read matters, because all seven bytes are overwritten below
		// before the buffer is sent.
		result = connection.controlTransfer(lineCodingReadType, getLineCodingReq, zeroValue, zeroValue, setupBuffer,
				setupBuffer.length, controlTimeout);
		if (result < 0) {
			return result;
		}

		switch (baudRate) {
		case B0:
			baudRateValue = BAUD0;
			break;
		case B75:
			baudRateValue = BAUD75;
			break;
		case B150:
			baudRateValue = BAUD150;
			break;
		case B300:
			baudRateValue = BAUD300;
			break;
		case B600:
			baudRateValue = BAUD600;
			break;
		case B1200:
			baudRateValue = BAUD1200;
			break;
		case B1800:
			baudRateValue = BAUD1800;
			break;
		case B2400:
			baudRateValue = BAUD2400;
			break;
		case B4800:
			baudRateValue = BAUD4800;
			break;
		case B9600:
			baudRateValue = BAUD9600;
			break;
		case B14400:
			baudRateValue = BAUD14400;
			break;
		case B19200:
			baudRateValue = BAUD19200;
			break;
		case B38400:
			baudRateValue = BAUD38400;
			break;
		case B57600:
			baudRateValue = BAUD57600;
			break;
		case B115200:
			baudRateValue = BAUD115200;
			break;
		case B230400:
			baudRateValue = BAUD230400;
			break;
		case B460800:
			baudRateValue = BAUD460800;
			break;
		case B614400:
			baudRateValue = BAUD614400;
			break;
		case B921600:
			baudRateValue = BAUD921600;
			break;
		case B1228800:
			baudRateValue = BAUD1228800;
			break;
		case B2457600:
			baudRateValue = BAUD2457600;
			break;
		case B3000000:
			baudRateValue = BAUD3000000;
			break;
		case B6000000:
			baudRateValue = BAUD6000000;
			break;
		default:
			return -2;
		}

		// Rates above 1228800 are refused when the port's chip type is 0.
		if (baudRateValue > maxBaudNoLimit && (chipType == 0)) {

			return -2;
		}

		// Without a reader there is no pause to adjust.
		if (null != this.readBuffers[portindex].reader) {
			this.setLatencyTimer(this.readBuffers[portindex], baudRate);
		}

		// Little-endian: 115200 is 0x0001C200, so bytes 0-3 become 0x00, 0xC2, 0x01, 0x00.
		setupBuffer[0] = (byte) (baudRateValue & 0xFF);
		setupBuffer[1] = (byte) ((baudRateValue >> 8) & 0xFF);
		setupBuffer[2] = (byte) ((baudRateValue >> 16) & 0xFF);
		setupBuffer[3] = (byte) ((baudRateValue >> 24) & 0xFF);

		switch (stopBits) {
		case S1:
			setupBuffer[4] = (byte) 0;
			break;
		case S2:
			setupBuffer[4] = (byte) 2;
			break;
		default:
			return -3;
		}

		switch (parity) {
		case NONE:
			setupBuffer[5] = (byte) 0;
			break;
		case ODD:
			setupBuffer[5] = (byte) 1;
			break;
		case EVEN:
			setupBuffer[5] = (byte) 2;
			break;
		default:
			return -4;
		}

		switch (dataBits) {
		case D5:
			setupBuffer[6] = (byte) 5;
			break;
		case D6:
			setupBuffer[6] = (byte) 6;
			break;
		case D7:
			setupBuffer[6] = (byte) 7;
			break;
		case D8:
			setupBuffer[6] = (byte) 8;
			break;
		default:
			return -5;
		}

		result = connection.controlTransfer(lineCodingType, lineCodingReq, zeroValue, zeroValue, setupBuffer,
				setupBuffer.length, controlTimeout);
		if (result < 0) {
			return result;
		}

		// Sent with no data stage and wValue 0 after the coding is applied.
		result = connection.controlTransfer(lineCodingType, sendBreakReq, zeroValue, zeroValue, null, 0,
				controlTimeout);
		if (result < 0) {
			return result;
		}

		// Each flow-control write goes to wValue 1 (vendorWriteReq) with the mode in wIndex;
		// RFRCTS sends nothing and returns 0.
		switch (flowControl) {
		case OFF:
			result = connection.controlTransfer(vendorWriteType, vendorWriteReq, zeroValue, zeroValue, null, 0,
					controlTimeout);
			if (result < 0) {
				return result;
			}
			break;
		case RTSCTS:
			result = connection.controlTransfer(vendorWriteType, vendorWriteReq, zeroValue, 
					0x41, null, 0, controlTimeout);
			if (result < 0) {
				return result;
			}
			break;
		case RFRCTS:
			break;
		case DTRDSR:
			// DTR/DSR flow control is sent only to ports whose chip type is 4; on other ports this
			// case does nothing and still returns 0.
			if (SUPPORTED_CHIP_TYPE == chipType) {
				result = connection.controlTransfer(vendorWriteType, vendorWriteReq, zeroValue, 0x08, null, 0,
						controlTimeout);
				if (result < 0) {
					Log.d(LOG_TAG, "fail to setup");
					return result;
				}
			}
			break;
		case XONXOFF:
			result = connection.controlTransfer(vendorWriteType, vendorWriteReq, zeroValue, 0xC0,
					null, 0, controlTimeout);
			if (result < 0) {
				Log.d(LOG_TAG, "fail to setup");
				return result;
			}
			break;
		default:
			return -6;
		}

		return 0;
	}

	private static void debugLog(Object message) {
		if (debugEnabled) {
		}
	}

	/**
	 * The index is not range-checked; only a port whose chip type is 4 counts as supported.
	 */
	public boolean PL2303Device_IsSupportChip(int index) {

		UsbPortState port;
		port = this.ports[index];
		if (port.getChipType() != SUPPORTED_CHIP_TYPE) {

			return false;
		} else {
			return true;
		}
	}

	/**
	 * Two lowercase hex digits of the low byte, since Character.forDigit gives lowercase; 0xAB
	 * gives "ab" and 300 (0x12C) gives "2c".
	 */
	private String toHex(int value) {
		char[] buffer = { Character.forDigit((value >> 4) & 0x0F, 16), Character.forDigit(value & 0x0F, 16) };
		return new String(buffer);
	}

	/**
	 * Sends value as wValue and index as wIndex with no data stage; for example, vendorWrite(c, 1,
	 * 0xff) sends wValue 1, wIndex 0xff. Returns -1 for a null connection, otherwise
	 * controlTransfer's result.
	 */
	private final int vendorWrite(UsbDeviceConnection connection, int value, int index) {
		if (null == connection)
			return -1;

		int result = connection.controlTransfer(vendorWriteType, vendorWriteReq, value, index, null, 0, controlTimeout);

		return result;
	}

	/**
	 * Returns {status, byte}. The byte is sign-extended, so 0xF0 arrives as -16, but masks over
	 * bits 0-7 still test as expected. results[1] is left 0 on failure.
	 */
	private final int[] vendorRead(UsbDeviceConnection connection, int value) {
		int[] result = new int[2];
		byte[] buffer = new byte[1];
		result[0] = 0;

		if (null == connection) {
			result[0]  = -1;
		} else {
			result[0] = connection.controlTransfer(vendorReadType, vendorReadReq, value, zeroValue, buffer, 1,
					controlTimeout);
			if (result[0]  >= 0) {
				result[1]= buffer[0];
			}
		}

		return result;
	}

	/**
	 * Reads 0x84, writes wValue 4 with the given wIndex, reads 0x84 again and returns the read of
	 * 0x83. A failing step returns early with its negative status in element 0.
	 */
	private final int[] readStatusAfterWrite(UsbDeviceConnection connection, int value) {
		int[] tmpresult = new int[2];

		if( ( tmpresult = vendorRead(connection, 0x84))[0] < 0 ) {
            return tmpresult;
        }

       if( (tmpresult[0] = vendorWrite(connection, 0x04, value)) < 0) {
             return tmpresult;
       }

       if( ( tmpresult = vendorRead(connection, 0x84))[0] < 0 ) {
            return tmpresult;
       }

       tmpresult = vendorRead(connection, 0x83);

	   return tmpresult;
	}

	/**
	 * Runs the same read/write/read/read sequence twice, with wIndex 0 and then 1, keeping the
	 * 0x83 value from each round.
	 */
	private final boolean detectChipType(UsbDeviceConnection connection, UsbPortState port) {
		boolean detected = false;
		int[] data = new int[2];
		int[] tmpdata = new int[2];
		for (int i = 0; i < 2; i++) {

			if ((tmpdata = vendorRead(connection, 0x84))[0] < 0) {
				port.setChipDetected(false);
				return detected;
			}
			if ((tmpdata[0] = vendorWrite(connection, 0x04, i)) < 0) {
				port.setChipDetected(false);
				return detected;
			}
			if ((tmpdata = vendorRead(connection, 0x84))[0] < 0) {
				port.setChipDetected(false);
				return detected;
			}
			if ((tmpdata = vendorRead(connection, 0x83))[0] < 0) {
				port.setChipDetected(false);
				return detected;
			}
			data[i] = tmpdata[1];
		}

		// The chip is detected only when the two probes return 0x7B then 0x06. Any read or
		// write failure clears it and returns false, and then initChip falls back to initDevice.
		if ((data[0] == 0x7B) && (data[1] == 0x06)) {
			port.setChipDetected(true);
		}
		detected = port.isChipDetected();
		return detected;

	}

	/**
	 * Sends wValue 0, 1, 2 with wIndex 1, 0, 0x44, then reads registers 0x80-0x82. Returns the
	 * first negative status, or the last read's byte count.
	 */
	private final int initDevice(UsbDeviceConnection connection) {
		int[] values = new int[3];
		values[0] = 1;
		values[2] = 0x44;
		int result[] = new int[2];
		for (int registerIndex = 0; registerIndex <= 2; registerIndex++) {
			if ((result[0] = vendorWrite(connection, registerIndex, values[registerIndex])) < 0) {
				return result[0];
			}
		}

		for (int registerIndex = 0x80; registerIndex <= 0x82; registerIndex++) {
			if ((result = vendorRead(connection, registerIndex))[0] < 0 ) {
				return result[0];
			}
		}

		return result[0];
	}
	
	/**
	 * Negative values are refused. The new value applies to later bulk transfers, including the
	 * reader thread's next bulkRead; the control timeout is unaffected.
	 */
	public boolean PL2303Device_SetCommTimeouts(int  TimeoutConstant)
	{
		if (TimeoutConstant < 0 )
			return false; 
		else
		{
			this.readTimeout = TimeoutConstant;
			this.writeTimeout = TimeoutConstant;
			
		}
		return true;
	}
	
	public boolean PL2303Device_GetCommTimeouts(int  TimeoutConstant)
	{
		TimeoutConstant = this.writeTimeout; 
		return true;
	}
	
	/**
	 * GPIO 0 and 1 read register 0x81, set or clear bit 0x10 or 0x20, and write the byte back with
	 * wValue 1; GPIO 2-7 use the port's shadow fields. Returns 0 on success, -1 with no devices, a
	 * negative index or an unknown pin, -2 for an empty slot, or a negative transfer code.
	 */
	public int PL2303HXD_Enable_GPIO(int index, int GPIO_Num, boolean Enable)
	{
	     int 	    result 	= -1;
	     UsbPortState port 	= null;
	     int[]    results =new int[2];

	     if(0 < this.connectedCount && 0 <= index)
	     {
            if (index >= 0) {
                    port = this.ports[index];
                   }

            if( (null == port) || (null == port.getDevice()) ) {
                     return -2;
                    }
            UsbDeviceConnection conn = port.getConnection();

            switch(GPIO_Num)
            {
                     case 0:
                             results = vendorRead(conn, 0x81);
                             if( results[0] < 0) {
                                     return results[0];
                             }

                             if(Enable)
                             {
                                    // For example, a read of 0x05 becomes 0x15, which is then
                                    // written back.
                                    results[1] |=  0x10;
                             }
                             else
                             {
                                     results[1] &=  ~0x10;
                             }

                             if( (results[0] = vendorWrite(conn, vendorWriteReq, results[1] )) < 0) {
                                     return results[0];
                             }
                                     break;
                     case 1:
                             if( (results = vendorRead(conn, 0x81))[0] < 0) {
                                     return results[0];
                             }

                             if(Enable)
                             {
                                 results[1] |=  0x20;
                             }
                             else
                             {
                                 results[1] &=  ~0x20;
                             }

                             if( (results[0] = vendorWrite(conn, vendorWriteReq,  results[1] )) < 0) {
                                     return results[0];
                             }
                                 break;

                     case 2:
                              // GPIO 2 and 3 keep their shadow bits in the port's GPIO 2-3 enable
                              // field: 0x03 for GPIO 2 and 0x0C for GPIO 3, both written via value
                              // 0x0C.
                              int gpio_en = port.getGpio2To3Enable();

                              if(Enable)
                              {
                                      gpio_en |=  0x03;
                              }
                              else
                              {
                                      gpio_en &=  ~0x03;
                              }

                              port.setGpio2To3Enable(gpio_en);

                              if( (results[0] = vendorWrite(conn, 0x0C, gpio_en)) < 0) {
                              return results[0];
                             }
                                 break;
                    case 3:
                             gpio_en = port.getGpio2To3Enable();

                              if(Enable)
                              {
                                      gpio_en |=  0x0C;
                              }
                              else
                              {
                                      gpio_en &=  ~0x0C;
                              }

                              port.setGpio2To3Enable(gpio_en);

                              if( (results[0] = vendorWrite(conn, 0x0C, gpio_en)) < 0) {
                                      return results[0];
                              }
                              break;

                    case 4:
                          // GPIO 4-7 keep their enable bits two per pin in the port's GPIO 4-7 enable
                          // field and write the whole byte via value 0x06; a failed write is returned.
                          int gpio_out_en = port.getGpio4To7Enable();

                          if(Enable)
                          {
                              gpio_out_en |=  0x03;
                          }
                          else
                          {
                              gpio_out_en &=  ~0x03;
                          }
                          port.setGpio4To7Enable(gpio_out_en);
                          if( (results[0] = vendorWrite(conn, 0x06, gpio_out_en)) < 0) {
                                  return results[0];
                          }
                          break;

                    case 5:
                          gpio_out_en = port.getGpio4To7Enable();

                          if(Enable)
                          {
                                  gpio_out_en |=  0x0C;
                          }
                          else
                          {
                                  gpio_out_en &=  ~0x0C;
                          }

                          port.setGpio4To7Enable(gpio_out_en);

                          if( (results[0] = vendorWrite(conn, 0x06, gpio_out_en)) < 0) {
                                  return results[0];
                          }
                          break;

                    case 6:
                              gpio_out_en = port.getGpio4To7Enable();

                              if(Enable)
                              {
                                      gpio_out_en |=  0x30;
                              }
                              else
                              {
                                      gpio_out_en &=  ~0x30;
                              }

                              port.setGpio4To7Enable(gpio_out_en);
                              if( (results[0] = vendorWrite(conn, 0x06, gpio_out_en)) < 0) {
                                      return results[0];
                              }
                              break;
                   case 7:
                              gpio_out_en = port.getGpio4To7Enable();

                              if(Enable)
                              {
                                   gpio_out_en |=  0xC0;
                              }
                              else
                              {
                                   gpio_out_en &=  ~0xC0;
                              }
                              port.setGpio4To7Enable(gpio_out_en);
                              if( (results[0] = vendorWrite(conn, 0x06, gpio_out_en)) < 0) {
                                      return results[0];
                              }
                              break;
                    default:
                              return result;
            }
                              result = 0;
     }
     else
   {
		return -1;
   }
    return result;
	}
	
	
	/**
	 * Only val == 1 drives a pin high; any other value, such as 2, clears it. GPIO 0 and 1 use
	 * bits 0x40 and 0x80 of register 0x81, and GPIO 2 and 3 read register 0x8D and write bits 0x01
	 * and 0x02 back with wValue 0x0D. Returns as PL2303HXD_Enable_GPIO does.
	 */
	public int PL2303HXD_Set_GPIO_Value(int index, int GPIO_Num, int val)
	{
	     int 	    result 	= -1;
	     UsbPortState port 	= null;  
	     int[]    results =new int[2];

	     if(0 < this.connectedCount && 0 <= index)
	     {
	    	 
	    	if (index >= 0) {
	    			port = this.ports[index];
	    	}
	    	  
	    	 
	        if( (null == port) || (null == port.getDevice()) ) {
	        	return -2;
	        }
	    	 
	        UsbDeviceConnection conn = port.getConnection();  

	        switch(GPIO_Num)
	        {
	                 case 0: 
	                         if( (results = vendorRead(conn, 0x81))[0] < 0) {
							     return  results[0]; 
                             }
                             
                             if(val == 0x01)
                             {
                                results[1] |=  0x40;
                             }
                             else
                             {
                                 results[1] &=  ~0x40;
				             }
                             
                             if( (results[0] = vendorWrite(conn, vendorWriteReq, results[1] )) < 0) {
                            	return results[0]; 
                             }	                   
                                 
                             break;
				    case 1: 
				             if( (results = vendorRead(conn, 0x81))[0] < 0) {
				            	 return  results[0];
				             }
                             
                             if(val == 0x01)
                             { 
                                results[1] |=  0x80;
                             }  
                             else
                             {
                                 results[1] &=  ~0x80;
                             }
                             
                             if( (results[0] = vendorWrite(conn, vendorWriteReq, results[1])) < 0) {
                             	return results[0]; 
                             }	                   
                                 
	                         break;
	                         
	                case 2: 
	                         if( (results = vendorRead(conn, 0x8D))[0] < 0) {
	                        	 return  results[0];
	                         }
                             
                             if(val == 0x01)
                             {
                                 results[1] |=  0x01;
                             }
                             else
                             {
                                 results[1] &=  ~0x01;
                             }
                             
                             if( (results[0] = vendorWrite(conn, 0x0D, results[1])) < 0) {
								return results[0]; 
							}	
	                         break;
	                case 3: 
	                         if( (results = vendorRead(conn, 0x8D))[0] < 0) {
	                        	 return  results[0]; 
	                         }
	                         if(val == 0x01)
	                         {
	                             results[1] |=  0x02;
	                         }
	                         else
	                         {
	                             results[1] &=  ~0x02;
	                         }
	                         
	                         if( (results[0] = vendorWrite(conn, 0x0D, results[1])) < 0) {
	                        	 return  results[0]; 
	                         }	
	                         break;

	                case 4: 
	                	     // Output levels for GPIO 4-7 are shadowed in the port's GPIO 4-7 output
	                	     // field, one bit each from 0x01 to 0x08, written via regGpioOut.
	                	     int gpio_out = port.getGpio4To7Output();
	                         
	                         if( val == 0x01)
	                         {
	                            gpio_out |=  0x01;
	                         }
	                         else
	                         {
	                             gpio_out &=  ~0x01;
	                         }
	                         
	                         port.setGpio4To7Output(gpio_out);
	                         
	                         if( (results[0] = vendorWrite(conn, regGpioOut, gpio_out)) < 0) {
	                        	 return  results[0]; 
	                         }
	    
	                         break;
	                         
	                case 5: 	        	     
	                	     gpio_out = port.getGpio4To7Output();
	                         
	                         if( val == 0x01)
	                         {
	                            gpio_out |=  0x02;
	                         }
	                         else
	                         {
	                             gpio_out &=  ~0x02;
	                         }
	                         
	                         port.setGpio4To7Output(gpio_out);
	                         
	                         if( (results[0] = vendorWrite(conn, regGpioOut, gpio_out )) < 0) {
	                        	 return  results[0]; 
	                         }
	       
	                         break;
	                case 6: 	        	     
	                	      gpio_out = port.getGpio4To7Output();
	                         
	                         if( val == 0x01)
	                         {
	                            gpio_out |=  0x04;
	                         }
	                         else
	                         {
	                             gpio_out &=  ~0x04;
	                         }
	                         
	                         port.setGpio4To7Output(gpio_out); 
	                         
	                         if( (results[0] = vendorWrite(conn, regGpioOut, gpio_out )) < 0) {
	                        	 return  results[0]; 
	                         }
	                   
	                         break;
	  
	                case 7: 
	                	     gpio_out = port.getGpio4To7Output();
	                         
	                         if( val == 0x01)
	                         {
	                            gpio_out |=  0x08;
	                         }
	                         else
	                         {
	                             gpio_out &=  ~0x08;
	                         }
	                         
	                         port.setGpio4To7Output(gpio_out);
	                         
	                         if( (results[0] = vendorWrite(conn, regGpioOut, gpio_out )) < 0) {
	                        	 return  results[0]; 
	                         }
	                      
	                         break;
	                default:
	                		    	      
	                              return result;
	                     
	         }

	    
	         result = 0;
	     }
	     else
	     {
	        	return -1;
	     }
	    return result;
	}
	
	/**
	 * Returns {status, level} with level 0 or 1. GPIO 0 and 1 come from bits 0x40 and 0x80 of
	 * register 0x81, GPIO 2 and 3 from bits 0x01 and 0x02 of 0x8D, and GPIO 4-7 from bits
	 * 0x01-0x08 of 0x87; an unknown pin sets status -1.
	 */
	public int[] PL2303HXD_Get_GPIO_Value(int index, int GPIO_Num)
	{
	     UsbPortState port 	= null;
	     int[]    results =new int[2];

	     if(0 < this.connectedCount && 0 <= index)
	     {
            if (index >= 0) {
                    port = this.ports[index];
                   }

            if( (null == port) || (null == port.getDevice()) ) {
                     results[0] = -2;
                     return results;
                    }

            UsbDeviceConnection conn = port.getConnection();

            switch(GPIO_Num)
            {
                     case 0: 
                             if( (results = vendorRead(conn, 0x81))[0] < 0) {
                                      return  results; 
                             }
                             if((results[1] & 0x40) == 0x40)
                                                results[1] = 1;
                             else
                             results[1] = 0;

                                     break;
                     case 1:  
                              if( (results = vendorRead(conn, 0x81))[0] < 0) {
                                             return  results; 
                             }

                             if((results[1] & 0x80) == 0x80)
                             results[1] = 1;
                                   else
                             results[1] = 0;

                                     break;

                     case 2: 
                             if( (results = vendorRead(conn, 0x8D))[0] < 0) {
                                             return results; 
                             }

                             if((results[1] & 0x01) == 0x01)
                             results[1] = 1;
                                   else
                             results[1] = 0;

                                     break;

                     case 3: 

                             if( (results = vendorRead(conn, 0x8D))[0] < 0) {
                                             return  results;
                             }

                             if((results[1] & 0x02) == 0x02)
                             results[1] = 1;
                             else
                             results[1] = 0;

                                     break;

                     case 4:

                             if( (results = vendorRead(conn, 0x87))[0] < 0) {
                                             return  results; 
                             }

                             if((results[1] & 0x01) == 0x01)
                             results[1] = 1;
                             else
                             results[1] = 0;

                                     break;

                     case 5:

                             if( (results = vendorRead(conn, 0x87))[0] < 0) {
                                             return  results; 
                             }

                             if((results[1] & 0x02) == 0x02)
                             results[1] = 1;
                             else
                             results[1] = 0;

                                     break;
                     case 6:
                             if( (results = vendorRead(conn, 0x87))[0] < 0) {
                                             return  results; 
                             }

                             if((results[1] & 0x04) == 0x04)
                             results[1] = 1;
                                   else
                             results[1] = 0;

                                     break;

                     case 7:
                             if( (results = vendorRead(conn, 0x87))[0] < 0) {
                                             return results; 
                             }

                             if((results[1] & 0x08) == 0x08)
                             results[1] = 1;
                                   else
                             results[1] = 0;

                                     break;

                     default:
                             results[0] = -1;  

             }
     }
     else
   {
        results[0] = -1;
        return results;
   }
    return results;
	}
	
	/**
	 * Register 0x87 is also the one PL2303HXD_Get_GPIO_Value reads for GPIO 4-7.
	 */
	private int[] readModemStatus(UsbDeviceConnection connection) {
		int[] result = vendorRead(connection, 0x87);
		return result;
	}
	
	/**
	 * Returns {status, lines}, mapping raw bit 0x01 to RI, 0x02 to DCD, 0x04 to DSR and 0x08 to
	 * CTS, each set when its raw bit is clear. For example, raw 0x0E clears every bit except RI,
	 * so lines is 0x08.
	 */
	public int[] PL2303HXD_GetCommModemStatus(int index)
	{
		 UsbPortState port 	= null;
		 int[]    results =new int[2];
		 int ims = 0;

		 if(0 < this.connectedCount && 0 <= index)
		 {
	        if (index >= 0) {
	                port = this.ports[index];
	               }

	        if( (null == port) || (null == port.getDevice()) ) {
	               results[0] = -2;
	               return results;
	                }

	        UsbDeviceConnection conn = port.getConnection();


	        results = readModemStatus(conn);

	              if(results[0] >= 0)
	              {
	                      // the status lines are active low; map them to the PL2303HXD_*_ON bits
	                      if( (results[1] & 0x01) == 0x01)
	                      {
	                              ims &= ~0x08;
	                      }
	                      else
	                      {
	                              ims |= 0x08;
	                      }

	                      if( (results[1] & 0x02) == 0x02)
	                      {
	                              ims &= ~0x01;
	                      }
	                      else
	                      {
	                              ims |= 0x01;
	                      }

	                      if( (results[1] & 0x04) == 0x04)
	                      {
	                              ims &= ~0x02;
	                      }
	                      else
	                      {
	                              ims |= 0x02;
	                      }

	                      if( (results[1] & 0x08) == 0x08) 
	                      { 
	                              ims &= ~0x80;
	                      }
	                      else
	                      {
	                              ims |= 0x80;
	                      }

	                    results[1]  = ims;

	              }
	              else
	              {
	                      return results;
	              }
	 }
	 else
	{
	 results[0] = -1;       
	 return results;
	}
	  return results;
	}
	
	
	/**
	 * Adds or subtracts the bit only when its state changes, so each bit stays 0 or 1, then sends
	 * the whole per-slot value as wValue of the control-line request. For example, starting from
	 * 0, setDTR true gives 1, setRTS true gives 3 and setDTR false gives 2. Returns {0} on
	 * success.
	 */
	private int[] setControlLine(int index, boolean newState, int stateValue) {
		
		int results[] = new int[2];
		
		results[0] = 0;
		
		if( (connectedCount == 0) || (index < 0) )
		{
			results[0] = -1;
			return results;
		}
		
        UsbPortState port = null;
		
        if (index >= 0) {
			port = ports[index];
		}
		if ((null == port) || (null == port.getDevice())) {
			results[0] = -2;
			return results;
		}
		
		UsbDeviceConnection connection = port.getConnection();
		
		// modemLines is kept per port, so setting DTR on one port also sends that port's own RTS bit.
		if ((newState == true) && ((modemLines[index] & stateValue) != stateValue)) {
			modemLines[index] = modemLines[index] + stateValue;
		}
		if ((newState == false) && ((modemLines[index] & stateValue) == stateValue)) {
			modemLines[index] = modemLines[index] - stateValue;
		}
		int result = connection.controlTransfer(lineCodingType, setControlReq, modemLines[index], 0, null, 0,
		controlTimeout);
		if (result < 0) {
			results[0] = result;
			return results;
		}
		return results;
	}
	
	/**
	 * Each slot starts with DTR and RTS both clear (0).
	 */
	private int[] modemLines = new int[maxDevices];
	
	/**
	 * Returns 0 on success, -1 with no devices or a negative index, -2 for an empty slot, or the
	 * negative transfer code.
	 */
	public int setDTR(int index, boolean newState) {
		int[] results = setControlLine(index, newState, dtrEnable);
		
		return results[0];
	}
	
	public int setRTS(int index, boolean newState) {
		int[] results = setControlLine(index, newState, rtsEnable);		
		return results[0];
	}
}
