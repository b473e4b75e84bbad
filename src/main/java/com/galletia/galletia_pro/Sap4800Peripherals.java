/*
 * Bridges native code to the peripherals of two terminal models. A platform name stored in an
 * app-private file decides which model is assumed, and init() and shutdown() do nothing unless one
 * of the two names is stored. The static serialListener* methods route each call by port number to
 * a SerialListener. That listener configures a uart device, runs a polling reader thread that
 * fills a BufferQueue, and calls serial_port_data_ready when input goes quiet with unread bytes
 * left. Drawer and backlight calls go straight to the gpio and backlight objects held in static
 * fields. init() must run before any serialListener* call, because the listeners are created
 * there.
 */
package com.galletia.galletia_pro;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import com.gigabyte.android.backlight.backlight;
import com.zzzapi.gpio.gpio;
import com.zzzapi.uart.uart;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.qtproject.qt5.android.bindings.QtActivity;

public class Sap4800Peripherals extends QtActivity {
    private static final String TAG = "GalletiaPRO";
    static private backlight backlight_tool = new backlight();
	static gpio gpio_tool = new gpio ();
	/** SAP-530 serial ports 1 to 6, at index portNo - 1. */
	private static SerialListener[] serialListener = new SerialListener[6];

	public static native void drawer_register     (int drawer_num);
	public static native void drawer_unregister   (int drawer_num);

	public Sap4800Peripherals () {
    }

    /**
     * Each isSap* check rereads the platform file. All six port listeners are created on either
     * model, but drawers register only on the SAP-4800. Looper.prepare() runs last; Android throws
     * if the calling thread already has a looper, so init runs once per thread.
     */
    public static void init(Context ctx) {
		if (!isSap4800() && !isSap530()) {
			Log.i(TAG, "init(): not a SAP-4800 or SAP-530");
			return;
		}

		Log.i(TAG, "init():");
        if (isSap4800()) {
            Sap4800Peripherals.drawer_register(1);
            Sap4800Peripherals.drawer_register(2);
        }

		for (int i = 0; i < 6; i++) {
			serialListener[i] = new SerialListener(i + 1);
			serialListener[i].startListening();
		}

		Looper.prepare();
	}


	public static void shutdown() {
		if (!isSap4800() && !isSap530()) {
			Log.i(TAG, "shutdown(): not a SAP-4800 or SAP-530");
			return;
		}

		Log.i(TAG, "shutdown():");
        if (isSap4800()) {
            Sap4800Peripherals.drawer_unregister(1);
            Sap4800Peripherals.drawer_unregister(2);
		}

		// The null check skips ports whose listener was never created.
		for (int i = 0; i < 6; i++) {
			if (serialListener[i] != null)
				serialListener[i].stopListening();
		}
    }

	/**
	 * portNo is 1-based, from 1 to 6. Any other value throws ArrayIndexOutOfBoundsException, and a
	 * call before init() throws NullPointerException because every slot is still null.
	 */
	public static int serialListenerEnable(int portNo, int baudRate, int bitLen, int parityBit, int stopBit, int flowCntl) {
		return serialListener[portNo - 1].enable(baudRate, bitLen, parityBit, stopBit, flowCntl);
	}

	public static int serialListenerDisable(int portNo) {
		return serialListener[portNo - 1].disable();
	}

	public static int serialListenerRead(int portNo, byte[] data, int dataSize) {
		return serialListener[portNo - 1].read(data, dataSize);
	}

	public static int serialListenerWrite(int portNo, byte[] data, int dataLen) {
		return serialListener[portNo - 1].write(data, dataLen);
	}

	public static int serialListenerClear(int portNo) {
		return serialListener[portNo - 1].clear();
	}

	public static int serialListenerSetControl(int portNo, int control) {
		return serialListener[portNo - 1].setControl(control);
	}


	/*
	 *  tell the difference between 4800 and 530
	 */
	private static String readPlatform() {
		// The file sits in the app's internal storage and is written by writePlatform(). A missing
		// or unreadable file yields text that matches neither platform name.
		String filename = "sam4platform";
		String string = "";
		// JavaWrappers.context must already be set, or this throws before the try block.
		File file = JavaWrappers.context.getFileStreamPath(filename);
		if(!file.exists()){
			Log.w(TAG, "readPlatform(): file not found");
		} else {
			try {
				FileInputStream fis =JavaWrappers.context.openFileInput(filename);
				// The stream's available() count is taken as the file size, so the whole file is
				// read in one call.
				byte[] buffer = new byte[fis.available()];
				fis.read(buffer);
				fis.close();
				string = new String(buffer);
			} catch (Exception e) {
				string = "";
				e.printStackTrace();
			}

		}
		return(string);
	}


    public static boolean isSap4800() {
		// The comparison is exact, so a stored value with a trailing newline or other extra bytes
		// counts as neither platform.
		return (readPlatform().equals("sap4800"));
    }


    public static boolean isSap530 (){
		return (readPlatform().equals("sap530"));
    }

    /**
     * This check uses the build identity reported by Android rather than the stored platform file.
     */
    public static boolean isSam4 (){
	return(Build.MANUFACTURER.equals("Freescale") && Build.MODEL.equals("M2MX6OP"));
    }

	public static void sap530DisplayOff(){
		Log.i(TAG, "sap530DisplayOff():");
		// The previous level is only logged and never restored: off always sets 0, and on always
		// sets 99.
		int prev = backlight_tool.get();
		Log.d(TAG, "get original brightness value = " + prev);
		backlight_tool.set(0);
	}

	public static void sap530DisplayOn(){
		Log.i(TAG, "sap530DisplayOn():");
		int prev = backlight_tool.get();
		Log.d(TAG, "get original brightness value = " + prev);
		backlight_tool.set(99);
	}

	private static void writePlatform(String string) {
		String filename = "sam4platform";
		try {
			// MODE_PRIVATE replaces the whole file, so only the last platform written is kept.
			FileOutputStream fos = JavaWrappers.context.openFileOutput(filename,Context.MODE_PRIVATE);
			fos.write(string.getBytes());
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public static void setSap4800 () {
		writePlatform("sap4800");
	}

	public static void setSap530 () {
		writePlatform("sap530");
	}


	private static void writeFile(String path, String value) {
		try {
			File file = new File(path);
			// FileWriter truncates the target file. Write errors are printed and swallowed.
			FileWriter fw = new FileWriter(file.getAbsoluteFile());
			BufferedWriter bw = new BufferedWriter(fw);
			bw.write(value);
			bw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	public static void setSystemBar (Context ctx, final String onoff){
		Intent intent= new Intent();
		// onoff is used as the broadcast action. The ordered broadcast reaches receivers one at a
		// time by priority, and the null permission means no permission is required of them.
		intent.setAction(onoff);
		ctx.sendOrderedBroadcast(intent, null);
	}


	/*
	 *   Drawer functions
	 */

	/** drawer_num = which drawer (1 or 2) */
	public static int drawerSetOpen (int drawer_num){
		// rc stays 0 for either valid drawer; only an unknown drawer returns -1.
		int rc = 0;

		Log.i(TAG, "drawerSetOpen(" + drawer_num + "):");

		gpio.PIN drawer_open_pin;
		switch (drawer_num) {
			case 1:
				drawer_open_pin = gpio.PIN.DRAWER_1_OPEN;
				break;
			case 2:
				drawer_open_pin = gpio.PIN.DRAWER_2_OPEN;
				break;
			default:
				return (-1);
		}

		try {
			// This pulses the open line high for about 80 ms and then drives it low.
			gpio_tool.set(drawer_open_pin, 1);
			Thread.sleep(80);
			gpio_tool.set(drawer_open_pin, 0);
		} catch (InterruptedException e) {
			Log.w(TAG, "drawerSetOpen(" + drawer_num + "): " + e);
		}

		return (rc);
	}


	/**
	 * drawer_num = which drawer (1 or 2)
	 * rc = status pin value, -1 for an unknown drawer
	 *
	 */
	public static int drawerGetStatus (int drawer_num){
		gpio.PIN drawer_status_pin;
		switch (drawer_num) {
			case 1:
				drawer_status_pin = gpio.PIN.CHECK_VDRAWER_1_OPEN;
				break;
			case 2:
				drawer_status_pin = gpio.PIN.CHECK_VDRAWER_2_OPEN;
				break;
			default:
				return (-1);
		}

		// The raw status pin value is returned unchanged.
		return (gpio_tool.get(drawer_status_pin));
	}


    /*
	 *  SAP-530 serial port interface
	 */
	
	static private class SerialListener extends SerialPort {
		protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();

		private static final String TAG = "SerialListener";
		/**
		 * done is volatile because enable()/disable() write it on the caller's thread while the
		 * reader loop reads it.
		 */
		private volatile boolean done;
		private Thread readThread = null;
		private uart mUartTool = null;
		OutputStream outputStream;
		/**
		 * bq is shared by the reader thread, which appends to it, and by read() and clear() on the
		 * caller's side.
		 */
		BufferQueue bq;

		private int portNo;

		public native void serial_port_register      (int portnum);
		public native void serial_port_unregister    (int portnum);
		public native void serial_port_status_change (int portnum, byte[] stat);
		public native void serial_port_data_ready    (int portnum);


		/**
		 * The constructor only allocates a 10240-byte buffer; the device is opened in
		 * startListening().
		 */
		public SerialListener (int portnum){
			bq = new BufferQueue(10240);
			portNo = portnum;
		}

		 public void startListening() {
			Log.i(TAG, "startListening(): " + "portNo=" + portNo);

			 // Ports 1 to 4 map to ttymxc0, 1, 2 and 4, skipping ttymxc3. Ports 5 and 6 map to USB
			 // serial devices. Any other number leaves mUartTool null.
			 switch (portNo) {
				 case 1 :
					 mUartTool = new uart("/dev/ttymxc0");
					 break;
				 case 2 :
					 mUartTool = new uart("/dev/ttymxc1");
					 break;
				 case 3 :
					 mUartTool = new uart("/dev/ttymxc2");
					 break;
				 case 4 :
					 mUartTool = new uart("/dev/ttymxc4");
					 break;
                 case 5 :
					 mUartTool = new uart("/dev/ttyUSB0");
					 break;
                 case 6:
					 mUartTool = new uart ("/dev/ttyUSB1");
					 break;
			 }

			serial_port_register (portNo);
		}


		 public void stopListening() {
			Log.i(TAG, "stopListening():");
			mUartTool.close();
			serial_port_unregister(portNo);
		}

		/**
		 * stat must hold at least one byte, since stat[0] is logged before it is forwarded.
		 */
		public void onChangeControl(byte[] stat) {
			Log.i(TAG, "onChangeControl(): " + "stat=" + stat[0]);
			serial_port_status_change(portNo, stat);
		}

		/**
		 * Each argument is an index from the SerialPort constants. A bad index returns -1 to -5,
		 * in argument order, before the port is touched; a port that cannot be written returns -6.
		 */
		public int enable (int baud_val, int bits_val, int parity_val, int stop_val, int flow_val) {
			int baud;
			// Example: baud_9600 is index 3, which maps to 9600; index 8 returns -1 before the
			// port is configured.
			switch (baud_val) {
				case baud_1200:
					baud = 1200;
					break;
				case baud_2400:
					baud = 2400;
					break;
				case baud_4800:
					baud = 4800;
					break;
				case baud_9600:
					baud = 9600;
					break;
				case baud_19200:
					baud = 19200;
					break;
				case baud_38400:
					baud = 38400;
					break;
				case baud_57600:
					baud = 57600;
					break;
				case baud_115200:
					baud = 115200;
					break;
				default:
					return (-1);
			}

			int data;
			switch (bits_val) {
				case data_7:
					data = 7;
					break;
				case data_8:
					data = 8;
					break;
				default:
					return (-2);
			}

			int parity;
			// The uart parity codes differ from the SerialPort indices. For example, parity_even
			// (index 0) becomes 2 and parity_odd (index 2) becomes 1.
			switch (parity_val) {
				case parity_even:
					parity = 2;
					break;
				case parity_none:
					parity = 0;
					break;
				case parity_odd:
					parity = 1;
					break;

				default:
					return (-3);
			}

			int stopbits;
			switch (stop_val) {
				case stop_1:
					stopbits = 1;
					break;
				case stop_2:
					stopbits = 2;
					break;
				default:
					return (-4);
			}

			int flow;
			// The flow codes are reversed relative to the indices: autortscts (0) becomes 2, and
			// manual (2) becomes 0.
			switch (flow_val) {
				case autortscts:
					flow = 2;
					break;
				case autoxonxoff:
					flow = 1;
					break;
				case manual:
					flow = 0;
					break;
				default:
					return (-5);
			}

			// The uart config takes its arguments in the order baud, data, stop bits, flow,
			// parity, which differs from enable()'s parameter order.
			mUartTool.config (baud, data, stopbits, flow, parity);
			mUartTool.setBinaryMode(true);

			// done is cleared before the reader starts, so a reader created after disable() does
			// not exit at once.
			done = false;
			try {
				outputStream = mUartTool.getOutputStream();
			} catch (Exception e) {
				e.printStackTrace();
				return (-6);
			}

			// Only one reader runs per port. Enabling again while it runs reconfigures the port
			// and replaces outputStream, but keeps the same thread.
			if (readThread == null)    //create read thread if it doesn't exists
			{
				Log.i(TAG, "enable(): starting read thread");
				readThread = new Thread(new Runnable() {
					public void run() {
						Log.i(TAG, "run(" + portNo + "): read thread started");

						// The loop polls every 100 ms while idle and every 20 ms while data keeps
						// arriving.
						int timeout = 100;
						while (!done) {
							try {
								Thread.sleep(timeout);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							// A fresh input stream is taken on each pass and closed at the end of
							// that pass.
							InputStream inpSt = mUartTool.getInputStream();
							int available = 0;
							try {
								available = inpSt.available();
							} catch (java.io.IOException e) {
								e.printStackTrace();
							} catch (Exception e) {
								e.printStackTrace();
								return;
							}

							if (available > 0) {
								byte[] buffer = new byte[available];
								int len = 0;
								try {
									len = inpSt.read(buffer);
								} catch (java.io.IOException e) {
									e.printStackTrace();
								}catch (Exception e) {
									e.printStackTrace();
									return;
								}


								if (len > 0)
									bq.append(buffer, 0, len);

								// Poll faster while data keeps arriving.
								timeout = 20;
							} else {
								// Check for new data less often.
								timeout = 100;
							}

							try {
								inpSt.close();
							} catch (java.io.IOException e) {
								e.printStackTrace();
							}
							catch (Exception e) {
								e.printStackTrace();
								return;
							}

							// Native code is notified on each quiet pass while unread bytes
							// remain. Example: bytes are appended on one pass, the next pass finds
							// none available and calls serial_port_data_ready, and the calls
							// repeat every 100 ms until read() drains bq.
							if ((available <= 0) && (bq.getCount() > 0))
								serial_port_data_ready (portNo);
						}
					}
				});
				readThread.start();
			}
			return (0);
        }


		public int disable() {
			int rv = 0;
			try {
				// Setting done ends the reader loop after its current sleep; the reader is then
				// joined and cleared, so a later enable() starts a new one.
				done = true;
				if (outputStream != null) outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (readThread != null) {
				try {
					// join() waits for the current sleep and pass to finish, at most about 100 ms
					// of sleep plus one read. rv is always 0.
					readThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				readThread = null;
			}
			return (rv);
    }

		public int read (byte[] data, int maxnum) {
			int rv = 0;
			// An empty buffer returns 0 without calling bq.read().
			if (bq.getCount() > 0)
				rv = bq.read(data, 0, maxnum);

			return (rv);
        }


		/**
		 * Each byte becomes two uppercase hex digits. For example, byte -1 masks to 255 and gives
		 * "FF", and 0x0A gives "0A". len must not exceed bytes.length.
		 */
		public static String bytesToHex(byte[] bytes, int len) {
			char[] hexChars = new char[len * 2];
			for (int j = 0; j < len; j++) {
				int v = bytes[j] & 0xFF;
				hexChars[j * 2] = hexArray[v >>> 4];
				hexChars[j * 2 + 1] = hexArray[v & 0x0F];
			}
			return new String(hexChars);
		}


		public int write(byte[] data, int len) {
			int outer_loop;          // do at most 2 times
			int rv = -1;            // assume failure

			// On an IOException the stream is closed and reopened, and the write is tried once
			// more. Two failures, a failed reopen, or any other exception (for example a null
			// stream before enable()) leave rv at -1.
			for (outer_loop = 0; outer_loop < 2; outer_loop++) {
                try {
                    outputStream.write(data, 0, len);
					rv = 0;
					break;
                } catch (IOException e) {
                    e.printStackTrace();
                    try {
                        // reopen the stream and retry once
                        outputStream.close();
                        outputStream = mUartTool.getOutputStream();
                    } catch (IOException e2) {
                        e2.printStackTrace();
						break;
					}
				}   catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
			}
            return (rv);
		}

		public int clear() {
			int rv = 0;

			// Only unread buffered input is dropped; the uart device itself is left untouched.
			bq.clear();

			return (rv);
		}


		public int setControl(int value) {
			return (-1);     /* not implemented */
        }

    }
}
