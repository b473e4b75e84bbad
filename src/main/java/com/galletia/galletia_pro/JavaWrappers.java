/*
 * Static helpers for device and system tasks: playing sounds, restarting and updating the app,
 * looking up network interfaces, switching Ethernet and Wi-Fi, running root shell commands and
 * showing or hiding the system bar. init must run first, because it stores the activity and
 * application context in static fields and fetches the asset and audio managers that playSound and
 * playClickSound use. Until then those fields are null, and calls that use them end in their catch
 * blocks. Most methods log the call, catch exceptions, log them as warnings and return a default
 * such as "", -1 or false instead of throwing. getInterfaceName picks "eth0" or "wlan0" from the
 * connection state, and that name can be passed to getInterfaceAddress and
 * getInterfaceNetworkPrefixLength.
 */
package com.galletia.galletia_pro;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Iterator;
import java.util.List;

import org.qtproject.qt5.android.QtNative;
import org.qtproject.qt5.android.bindings.QtActivity;

/**
 * Although this extends QtActivity, every member here is static, so the helpers work through the
 * fields that init sets and not through an instance.
 */
public class JavaWrappers extends org.qtproject.qt5.android.bindings.QtActivity {
	public static final int DATASYMPRO_UPDATE_REQUEST_CODE = 11259375;
    private static final String TAG = "JavaWrappers";
    /**
     * Public so other classes can read or fill these fields; MyEventReceiver sets context when it
     * is still null before it calls reboot.
     */
    public  static Activity activity;
    public  static Context context;

    /**
     * One player shared by all playSound calls, created when the class loads, so starting a new
     * sound stops the one already playing.
     */
    private static MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * These stay null until the end of init's try block is reached; if the display-metrics step
     * throws first, both remain null.
     */
    private static AssetManager assetManager;
    private static AudioManager audioManager;

    public static void init(Activity a) {
    	Log.i(TAG, "init():" +
    			"\n    board="        + Build.BOARD       +
    			"\n    bootloader="   + Build.BOOTLOADER  +
    			"\n    brand="        + Build.BRAND       +
    			"\n    device="       + Build.DEVICE      +
    			"\n    display="      + Build.DISPLAY     +
    			"\n    fingerprint="  + Build.FINGERPRINT +
    			"\n    hardware="     + Build.HARDWARE    +
    			"\n    host="         + Build.HOST        +
    			"\n    id="           + Build.ID          +
    			"\n    manufacturer=" + Build.MANUFACTURER+
    			"\n    model="        + Build.MODEL       +
    			"\n    product="      + Build.PRODUCT     +
    			"\n    serial="       + Build.SERIAL      +
    			"\n    tags="         + Build.TAGS        +
    			"\n    time="         + Build.TIME        +
    			"\n    type="         + Build.TYPE        +
    			"\n    user="         + Build.USER);
        activity = a;
        context  = activity.getApplicationContext();
        // The model checks only choose a log line; the first match wins, so at most one line is
        // logged.
        if (Sap4800Peripherals.isSap4800())
        	Log.i(TAG, "init(): SAP-4800");
        else
        if (Sap4800Peripherals.isSap530())
        	Log.i(TAG, "init(): SAP-530");
        else
        if (Vr7000Peripherals.isVr7000())
        	Log.i(TAG, "init(): VR-7000");

		try {
			DisplayMetrics metrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			Log.i(TAG, "init(): getMetrics=" + metrics);
			// getRealMetrics overwrites the same object with the full display size, without
			// subtracting system decorations, so Qt receives these values and not the ones from
			// getMetrics.
			activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
			Log.i(TAG, "init(): getRealMetrics=" + metrics);
	        QtNative.setApplicationDisplayMetrics(
	        	metrics.widthPixels,
	        	metrics.heightPixels,
	        	0,
	        	0,
	        	metrics.xdpi,
	        	metrics.ydpi,
	        	metrics.scaledDensity);
	        // These run after the Qt call, so an exception in the metrics step leaves the sound
	        // helpers without managers, and they will only log warnings.
	        assetManager = context.getAssets();
	        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		} catch (Exception e) {
			Log.w(TAG, "init():", e);
		}
    }

    /**
     * Only logs; nothing else is released here.
     */
    public static void cleanup() {
    	Log.i(TAG, "cleanup():");
    }

    /**
     * Only logs; the device is not powered off.
     */
    public static void poweroff() {
    	Log.i(TAG, "poweroff():");
    }

    public static void reboot() {
    	Log.i(TAG, "reboot():");
		try {
	    	// Restarts the app: it schedules a launch of QtActivity 500 ms from now and then ends
	    	// the process, and the alarm outlives the process. It needs the static context, so
	    	// init or MyEventReceiver must have set it first.
	    	Intent mStartActivity = new Intent(context, org.qtproject.qt5.android.bindings.QtActivity.class);
        	Log.i(TAG, "reboot(): mStartActivity=" + mStartActivity);
	        int mPendingIntentId = 123455;
	        // FLAG_CANCEL_CURRENT replaces any pending intent with the same request code, so
	        // repeated calls leave a single scheduled launch.
	        PendingIntent mPendingIntent = PendingIntent.getActivity(context, mPendingIntentId,    mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
	        Log.i(TAG, "reboot(): mPendingIntent=" + mPendingIntent);
	        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	        // RTC uses wall-clock time and does not wake a sleeping device; the launch fires at
	        // the next wake-up if the device is asleep.
	        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 500, mPendingIntent);
	        // Nothing after this runs, so the catch block is reached only if an earlier step
	        // throws.
	        System.exit(0);
		} catch (Exception e) {
			Log.w(TAG, "reboot():", e);
		}

    }

    public static void playClickSound() {
		try {
			audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
		} catch (Exception e) {
			Log.w(TAG, "playClickSound():", e);
		}
	}

    /**
     * sound is a path inside the app's assets; openFd works only for assets stored uncompressed,
     * and any failure is logged without playing anything.
     */
    public static void playSound(String sound) {
    	try {
	        AssetFileDescriptor afd = assetManager.openFd(sound);
	        if (mediaPlayer.isPlaying()) mediaPlayer.stop();
	        // reset returns the player to its idle state, which setDataSource requires even after
	        // a previous sound has completed.
	        mediaPlayer.reset();
	        mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
	        // The descriptor can be closed as soon as setDataSource returns, because the player
	        // keeps its own reference.
	        afd.close();
	        // prepare is synchronous, so the caller blocks until the asset is ready to play.
	        mediaPlayer.prepare();
	        mediaPlayer.start();
    	} catch (Exception e) {
			Log.w(TAG, "playSound():", e);
    	}
    }

    public static void printBackTrace() {
    	Log.i(TAG, "printBackTrace(): ");
    	try {
	    	// The exception is never thrown; it only captures the current stack so the log call
	    	// can print it at error level.
	    	Exception e = new Exception();
			Log.e(TAG, "BackTrace:", e);
    	} catch (Exception e) {
			Log.w(TAG, "printBackTrace():", e);
    	}
	}

    public static String getDownloadPath() {
    	Log.i(TAG, "getDownloadPath():");
		// Returns the path of the public Downloads directory on external storage without checking
		// that it exists.
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
    }

    /**
     * Uses the activity parameter, not the static field, to pass the APK at filename to the system
     * package installer as a file Uri.
     */
    public static void updateApplication(Activity activity, String filename) {
    	Log.i(TAG, "updateApplication(): " + filename);
    	File file = new File(filename);
    	try {
    	    Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE);
    	    install.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");
    	    install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	    activity.startActivity(install);
    	} catch (Exception e) {
			Log.w(TAG, "updateApplication():", e);
    	}
    }

    /**
     * Ethernet is checked before Wi-Fi, so when both are connected the result is "eth0". The names
     * are fixed strings, not read from the system, and "" comes back when neither is connected or
     * a lookup throws.
     */
    public static String getInterfaceName() {
        Log.i(TAG, "getInterfaceName():");
        try {
        	ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        	NetworkInfo[]       allNetworks         = connectivityManager.getAllNetworkInfo();
        	for (int i = 0; i < allNetworks.length; i++) {
                Log.i(TAG, "getInterfaceName(): allNetworks[" + i +"]" +
                		": type="         + allNetworks[i].getTypeName() +
                		"("               + allNetworks[i].getType()     + "), " +
                		"subtype="        + allNetworks[i].getSubtypeName() +
                		"("               + allNetworks[i].getSubtype()     + "), " +
                		"connected="      + allNetworks[i].isConnected());
        	}
	        // getNetworkInfo returns null on a device with no network of this type, hence the null
	        // check.
	        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
	        if (networkInfo != null && networkInfo.isConnected()) {
	        	return "eth0";
	        }
	        networkInfo =    	connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	        if (networkInfo.isConnected()) {
	        	return "wlan0";
	        }
		} catch (Exception e) {
			Log.w(TAG, "getInterfaceName():", e);
		}
        Log.i(TAG, "getInterfaceName(): not found");
        return "";
    }

    public static String getInterfaceAddress(String interfaceName) {
        Log.i(TAG, "getInterfaceAddress(" + interfaceName + "):");
        NetworkInterface networkInterface = null;
        try {
        	networkInterface = NetworkInterface.getByName(interfaceName);
        	if (networkInterface == null) {
        		return "";
        	}
        } catch (SocketException e) {
            Log.i(TAG, "getInterfaceAddress(" + interfaceName + "): " + e);
        	return "";
        }
        // The first loop only logs every address; the second one makes the choice.
        List<InterfaceAddress> interfaceAddressList = networkInterface.getInterfaceAddresses();
        for (InterfaceAddress interfaceAddress : interfaceAddressList) {
            Log.i(TAG, "getInterfaceAddress(" + interfaceName + "): " + interfaceAddress);
        }
        // only addresses with a broadcast address are taken
        for (InterfaceAddress interfaceAddress : interfaceAddressList) {
        	if (interfaceAddress.getBroadcast() != null) {
                String r = interfaceAddress.getAddress().getHostAddress();
                Log.i(TAG, "getInterfaceAddress(" + interfaceName + "): " + r);
        		return r;
        	}
        }
        return "";
    }

    public static short getInterfaceNetworkPrefixLength(String interfaceName) {
    	short rv = -1;
    	Log.i(TAG, "getInterfaceNetworkPrefixLength(" + interfaceName + "):");
    	NetworkInterface networkInterface;
    	try {
    		networkInterface = NetworkInterface.getByName(interfaceName);
    		if (networkInterface == null) {
    			return rv;
    		}
    	} catch (SocketException e) {
    		Log.i(TAG, "getInterfaceNetworkPrefixLength(" + interfaceName + "): " + e);
    		return rv;
    	}
    	List<InterfaceAddress> interfaceAddressList = networkInterface.getInterfaceAddresses();
    	for (InterfaceAddress interfaceAddress : interfaceAddressList) {
    		Log.i(TAG, "getInterfaceNetworkPrefixLength(" + interfaceName + "): " + interfaceAddress);
    	}
    	// only addresses with a broadcast address are taken
    	for (InterfaceAddress interfaceAddress : interfaceAddressList) {
    		if (interfaceAddress.getBroadcast() != null) {
    			short r = interfaceAddress.getNetworkPrefixLength();
    		    Log.i(TAG, "getInterfaceNetworkPrefixLength(" + interfaceName + "): " + r);
    			return r;
    		}
    	}
    	return rv;
    }

    /**
     * Starts a root shell and writes command to its standard input. After the shell exits, it
     * returns the shell's standard output with lines joined without separators: output "a" then
     * "b" gives "ab". Standard error is only logged, and the result stays "" if su cannot be
     * started.
     */
    public static String runAsRoot(String command) {
    	String result = "";
    	Log.i(TAG, "runAsRoot(): " + command);
    	Process p = null;
    	try {
			p = Runtime.getRuntime().exec("su");
	        BufferedReader brout = new BufferedReader(new InputStreamReader(p.getInputStream()));
	        BufferedReader brerr = new BufferedReader(new InputStreamReader(p.getErrorStream()));
	        OutputStreamWriter osw = new OutputStreamWriter(p.getOutputStream());
	        osw.write(command);
			osw.flush();
	        // Closing the writer closes the shell's standard input, so the shell reaches end of
	        // input after the command and exits, which lets waitFor return.
	        osw.close();
	        p.waitFor();
	        // ready() only reports data already buffered, so reading stops at the first point
	        // where nothing more is immediately available.
	        while (brout.ready()) {
	        	String s = brout.readLine();
	        	Log.i(TAG, "stdout: " + s);
	        	result += s;
	        }
	        while (brerr.ready()) {
	        	String s = brerr.readLine();
	        	Log.i(TAG, "stderr: " + s);
	        }
	        Log.i(TAG, "runAsRoot(): exited with " + p.exitValue());
    	} catch (Exception e) {
    		Log.w(TAG, "runAsRoot():", e);
    	} finally {
    		// destroy() also closes the process's streams
    		if (p != null) p.destroy();
    	}
    	return result;
	}

    /**
     * Uses the context passed in, not the static one. If the device has no Ethernet network,
     * getNetworkInfo yields null, and the resulting exception is caught with rv left false.
     */
    public static boolean ethernetIsConnected(Context context) {
    	boolean rv = false;
    	Log.i(TAG, "ethernetIsConnected():");
    	try {
	        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo         networkInfo         = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
	        rv = networkInfo.isConnected();
    	} catch (Exception e) {
			Log.w(TAG, "ethernetIsConnected():", e);    		
    	}
    	Log.i(TAG, "ethernetIsConnected(): rv=" + rv);
    	return rv;
    }

    /**
     * Switches Ethernet through reflection on android.net.ethernet.EthernetManager, with the
     * instance taken from the "ethernet" system service. If the class or method is missing, the
     * final invoke step throws, and the exception is logged.
     */
    private static void setEthEnabled(Context context, boolean enabled) {
    	Log.i(TAG, "setEthEnabled(): enabled=" + enabled);

    	Class<?> emClass = null;
    	try {
    		emClass = Class.forName("android.net.ethernet.EthernetManager");
    	} catch (ClassNotFoundException e) {
    		e.printStackTrace();
    	}

    	Object emInstance = context.getSystemService("ethernet");
    	Method methodSetEthEnabled = null;
    	try {
    		Method[] m = emClass.getMethods();
    		for (int i = 0; i < m.length; i++) {
        		String name = m[i].getName();
        		Log.i(TAG, "setEthEnabled(): EthernetManager::" + name);
        		// Either method name is accepted; if both exist, the one found later in the array
        		// is used.
        		if (name.equals("setEthernetEnabled") ||
        			name.equals("setEnabled"))
        			methodSetEthEnabled = m[i];
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
        try {
        	// Made accessible before invoking, so a method that reflection would otherwise refuse
        	// can still be called.
        	methodSetEthEnabled.setAccessible(true);
			methodSetEthEnabled.invoke(emInstance, enabled);
		} catch (Exception e) {
			Log.w(TAG, "setEthEnabled():", e);
		}
    }

    public static void enableEthernet(Context context) {
    	setEthEnabled(context, true);
    }

    public static void disableEthernet(Context context) {
    	setEthEnabled(context, false);
    }

    public static void enableWifi(Context context) {
    	Log.i(TAG, "enableWifi():");
    	try {
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			// The result of setWifiEnabled is not checked; only exceptions are logged.
			wifiManager.setWifiEnabled(true);
    	} catch (Exception e) {
			Log.w(TAG, "enableWifi():", e);    		
    	}
    }

    public static void disableWifi(Context context) {
    	Log.i(TAG, "disableWifi():");
    	try {
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			// As in enableWifi, only exceptions are reported.
			wifiManager.setWifiEnabled(false);
    	} catch (Exception e) {
			Log.w(TAG, "disableWifi():", e);    		
    	}
    } 

    /**
     * Builds a text list: one line per configured network, with SSID and status name, then one
     * line per scan result, with SSID, an empty column and capabilities. startScan only requests a
     * scan, so getScanResults returns whatever results the system already holds.
     */
    public static String getWifiConfig(Context context) {
		Log.i(TAG, "getWifiConfig():");
		String rv = "";
		try {
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			wifiManager.startScan();
			List<WifiConfiguration> clist = wifiManager.getConfiguredNetworks();
			List<ScanResult>        slist = wifiManager.getScanResults();
			if (clist != null) {
		        for (WifiConfiguration c : clist) {
		        	// c.status is used as an index into the status name array, so the name printed
		        	// matches the numeric status.
		        	rv += c.SSID + "\t" + WifiConfiguration.Status.strings[c.status] +"\t\n";
		        	if (slist != null) {
			        	for (int i=0; i < slist.size(); i++) {
			        		if (slist.get(i).SSID == c.SSID) {
			        			slist.remove(i);
			        			break;
			        		}
			        	}
		        	}
		        }
			}
			if (slist != null) {
				for (ScanResult r : slist) {
					rv += r.SSID + "\t\t" + r.capabilities + "\n";
				}
			}
		} catch (Exception e) {
			Log.w(TAG, "getWifiConfig():", e);
		}
		return rv;
	}

    /**
     * Reuses the configured network whose SSID equals ssid, taking the last match, and otherwise
     * adds a new one with key as its pre-shared key. The platform expects text values to be
     * enclosed in quotes, e.g. "\"Home\"", so the caller's strings are used exactly as given.
     */
    public static void connectSSID(Context context, String ssid, String key) {
		Log.i(TAG, "connectSSID():");
		try {
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	        int id = -1;
	        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
	        for (WifiConfiguration c : list) {
	        	if (c.SSID.equals(ssid)) {
	        		id = c.networkId;
	        	}
	        }
	        if (id == -1) {
				WifiConfiguration conf  = new WifiConfiguration();
				conf.SSID               = ssid;
				conf.preSharedKey       = key;
				id = wifiManager.addNetwork(conf);
			}
	        // addNetwork returns -1 on failure; in that case nothing is enabled, but the
	        // configuration is still saved. Passing true to enableNetwork disables the other
	        // configured networks.
	        if (id != -1) {
	        	wifiManager.enableNetwork(id, true);
	        }
	        wifiManager.saveConfiguration();
		} catch (Exception e) {
			Log.w(TAG, "connectSSID():", e);
		}
	}

	/**
	 * Removes every configured network whose SSID equals ssid, so duplicates are all removed, then
	 * saves the configuration; the SSID must be in the same quoted form used when adding.
	 */
	public static void forgetSSID(Context context, String ssid) {
		Log.i(TAG, "forgetSSID():");
		try {
			WifiManager             wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			List<WifiConfiguration> list        = wifiManager.getConfiguredNetworks();
			for (WifiConfiguration c : list) {
				if (c.SSID.equals(ssid)) {
					wifiManager.removeNetwork(c.networkId);
				}
			}
			wifiManager.saveConfiguration();
		} catch (Exception e) {
			Log.w(TAG, "forgetSSID():", e);
		}
	}

	public static String getActiveWifiSSID(Context context) {
		Log.i(TAG, "getActiveWifiSSID():");
		try {
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		    WifiInfo info = wifiManager.getConnectionInfo();
            String ssid = info.getSSID();
        	// UNKNOWN_SSID is what the platform reports when no Wi-Fi connection is active, so
        	// that case falls through to "".
        	if (ssid != null && !ssid.isEmpty() && !ssid.equals(WifiManager.UNKNOWN_SSID)) {
        	    // strip the surrounding quotes; an SSID that is not UTF-8 comes in hex, without them
        	    if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\""))
        	        return ssid.substring(1, ssid.length() - 1);
        	    return ssid;
            }
		} catch (Exception e) {
			Log.w(TAG, "getActiveWifiSSID():", e);
		}
		return "";
	}

	/**
	 * Only acts on the device families checked here; on any other device it only logs. It uses the
	 * static context, so init must have run.
	 */
	public static void hideSystemBar() {
		Log.i(TAG, "hideSystemBar():");
		if (Sap4800Peripherals.isSap4800() || Sap4800Peripherals.isSap530()) {
			Sap4800Peripherals.setSystemBar(context, "com.zzz.hide");
			try {
				// The pause separates the two setSystemBar calls; an interruption only shortens it
				// and is logged.
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Log.i(TAG, "hideSystemBar(): " + e);
			}
			Sap4800Peripherals.setSystemBar(context, "com.hidden.touch.button.hide");
		} else if(Vr7000Peripherals.isVr7000()) {
			Vr7000Peripherals.setSystemBar(context, "CASIO_HIDE_SYSTEMBAR");
		}
	}

	/**
	 * Sends the restore strings in the reverse order of hideSystemBar, without a pause between
	 * them.
	 */
	public static void showSystemBar() {
		Log.i(TAG, "showSystemBar():");
		if (Sap4800Peripherals.isSap4800() || Sap4800Peripherals.isSap530()) {
			Sap4800Peripherals.setSystemBar(context, "com.hidden.touch.button.restore");
			Sap4800Peripherals.setSystemBar(context, "com.zzz.restore");
		} else if(Vr7000Peripherals.isVr7000()) {
		    Vr7000Peripherals.setSystemBar(context, "CASIO_SHOW_SYSTEMBAR");
		}
	}

}
