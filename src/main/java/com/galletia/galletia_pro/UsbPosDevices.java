/*
 * Bridges USB point-of-sale hardware on Android to native code through JNI. init() scans devices
 * already attached and registers one receiver for attach, detach and permission broadcasts. When
 * permission is granted for an accepted device, a MyUsbDevice is built, stored in usbDevices under
 * its Android device id, and started. A device is driven either through the PowaPOS SDK, whose
 * callbacks are forwarded to the native powa_t25_* functions, or as a raw USB printer whose
 * bulk-in data a reader thread passes to usb_printer_data_input. The static entry points take that
 * id as num, look the device up and delegate to it, and a detach removes the entry and calls
 * cleanup().
 */
package com.galletia.galletia_pro;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.util.Log;

import com.mpowa.android.sdk.powapos.PowaPOS;
import com.mpowa.android.sdk.powapos.common.base.PowaEnums.ConnectionState;
import com.mpowa.android.sdk.powapos.common.dataobjects.PowaDeviceObject;
import com.mpowa.android.sdk.powapos.core.PowaPOSEnums;
import com.mpowa.android.sdk.powapos.core.PowaPOSEnums.BootloaderUpdateError;
import com.mpowa.android.sdk.powapos.core.PowaPOSEnums.CashDrawerStatus;
import com.mpowa.android.sdk.powapos.core.PowaPOSEnums.InitializedResult;
import com.mpowa.android.sdk.powapos.core.PowaPOSEnums.PowaFTDIBaud;
import com.mpowa.android.sdk.powapos.core.PowaPOSEnums.PowaFTDIDataBits;
import com.mpowa.android.sdk.powapos.core.PowaPOSEnums.PowaFTDIParity;
import com.mpowa.android.sdk.powapos.core.PowaPOSEnums.PowaFTDIPort;
import com.mpowa.android.sdk.powapos.core.PowaPOSEnums.PowaFTDIStopBits;
import com.mpowa.android.sdk.powapos.core.PowaPOSEnums.PowaFirmwareAvailableResult;
import com.mpowa.android.sdk.powapos.core.PowaPOSEnums.PowaFirmwareDownloadResult;
import com.mpowa.android.sdk.powapos.core.PowaPOSEnums.PowaFirmwareHistoryResult;
import com.mpowa.android.sdk.powapos.core.PowaPOSEnums.PowaHIDPort;
import com.mpowa.android.sdk.powapos.core.PowaPOSEnums.PowaHIDType;
import com.mpowa.android.sdk.powapos.core.PowaPOSEnums.PowaPort;
import com.mpowa.android.sdk.powapos.core.PowaPOSEnums.PowaPrintBarCodeType;
import com.mpowa.android.sdk.powapos.core.PowaPOSEnums.PowaUSBCOMPort;
import com.mpowa.android.sdk.powapos.core.PowaPOSEnums.PrintJobResult;
import com.mpowa.android.sdk.powapos.core.PowaPOSEnums.RotationSensorStatus;
import com.mpowa.android.sdk.powapos.core.callbacks.PowaPOSCallback;
import com.mpowa.android.sdk.powapos.core.dataobjects.PowaFirmwareInfo;
import com.mpowa.android.sdk.powapos.core.dataobjects.PowaUSBDeviceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.qtproject.qt5.android.bindings.QtActivity;

/**
 * All state here is static, so every instance of the activity shares it. init(Context) must run
 * before the other static methods, because usbManager and permissionIntent stay null until then.
 */
public class UsbPosDevices extends QtActivity
{
    private static final String TAG = "UsbPosDevices";

    /**
     * Set by init(). usbReceiver uses it to ask for permission, and MyUsbDevice's constructor uses
     * it to open raw printers.
     */
    private static UsbManager usbManager;
    /**
     * Broadcast PendingIntent built in init(). Each permission request carries it, so the user's
     * answer comes back as an ACTION_USB_PERMISSION broadcast to usbReceiver.
     */
    private static PendingIntent permissionIntent;
    /**
     * Registered as a filter in init() and matched in usbReceiver, which lets permission replies
     * be told apart from attach and detach broadcasts.
     */
    private static final String ACTION_USB_PERMISSION = "com.galletia.galletia_pro.USB_PERMISSION";
    /**
     * Holds the live devices, keyed by UsbDevice.getDeviceId(). That is the same number passed as
     * num to the static entry points and to every native callback. An entry is added only after
     * permission is granted and removed on detach. The concurrent map lets these updates and the
     * entry points' lookups proceed without an explicit lock.
     */
    private static ConcurrentHashMap<Integer, MyUsbDevice> usbDevices = new ConcurrentHashMap<Integer, MyUsbDevice>();

    /**
     * One receiver instance handles all three actions, and init() registers it once per action. A
     * device goes from attach to permission request, then to permission reply, where a MyUsbDevice
     * is created and started. A detach undoes that last step.
     */
    private static final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, "usbReceiver(): " + action);
            // Attaching only asks for permission. Nothing is stored until the permission reply
            // arrives, so a device the user refuses never enters usbDevices.
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device == null) {
                    Log.w(TAG, "usbReceiver(): null device");
                    return;
                }
                int id = device.getDeviceId();
                if (!wantUsbDevice(device)) {
                    Log.i(TAG, "usbReceiver(): not interested: id=" + id);
                    return;
                }
                Log.i(TAG, "usbReceiver(): requesting permission: id=" + id);
                // The answer arrives later as an ACTION_USB_PERMISSION broadcast, handled in the
                // last branch below.
                usbManager.requestPermission(device, permissionIntent);
            }
            else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device == null) {
                    Log.w(TAG, "usbReceiver(): null device");
                    return;
                }
                int id = device.getDeviceId();
                // Removing the entry before cleanup() means the entry points stop finding the
                // device while it is torn down. An id that was filtered out or never granted
                // permission returns null here.
                MyUsbDevice d = usbDevices.remove(id);
                if (d == null) {
                    Log.i(TAG, "usbReceiver(): not ours: id=" + id);
                    return;
                }
                Log.i(TAG, "usbReceiver(): cleaning up: id=" + id);
                d.cleanup();
            }
            else if (ACTION_USB_PERMISSION.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device == null) {
                    Log.w(TAG, "usbReceiver(): null device");
                    return;
                }
                int id = device.getDeviceId();
                // The extra defaults to false, so a reply without it counts as a denial and the
                // device stays unregistered until it is attached again.
                if (!intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    Log.i(TAG, "usbReceiver(): permission denied: id=" + id);
                    return;
                }
                Log.i(TAG, "usbReceiver(): permission granted: id=" + id);
                // The constructor either opens and claims a raw printer or only classifies a
                // PowaPOS unit. The entry is stored before start(), so it can already be looked up
                // once start() hands control to the SDK or the reader thread. put replaces any
                // earlier object stored under the same id.
                MyUsbDevice d = new MyUsbDevice(device);
                usbDevices.put(id, d);
                d.start(context);
            }
        }
    };

    /**
     * Call this once, with a Context, before any other method here. It registers usbReceiver,
     * builds permissionIntent, then walks the devices already attached, because the attach
     * broadcast is only sent for devices plugged in afterwards. Any exception is logged and
     * swallowed, so a failure part way through leaves registered whatever had been registered up
     * to that point.
     */
    public static void init(Context context) {
        Log.i(TAG, "init():");
        try {
            usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
            IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            context.registerReceiver(usbReceiver, filter);
            filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
            context.registerReceiver(usbReceiver, filter);
            // The intent carries only the custom action. The USB service adds EXTRA_DEVICE and
            // EXTRA_PERMISSION_GRANTED when it broadcasts the reply, and those are what the
            // permission branch of usbReceiver reads.
            permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
            filter = new IntentFilter(ACTION_USB_PERMISSION);
            context.registerReceiver(usbReceiver, filter);
            // Each accepted device gets its own permission request, and the answers arrive one at
            // a time through the permission branch of usbReceiver.
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            for (Iterator<UsbDevice> deviceIterator = deviceList.values().iterator(); deviceIterator.hasNext(); ) {
                UsbDevice device = deviceIterator.next();
                if (!wantUsbDevice(device))
                    continue;
                Log.i(TAG, "init(): requesting permission for device " + device);
                usbManager.requestPermission(device, permissionIntent);
            }
        }
        catch(Exception e) {
            Log.w(TAG, "init(): " + e);
        }
    }

    /**
     * Accepts a device if any of three tests passes. The first is that its device descriptor
     * reports printer class, subclass 1, protocol 2. The second is that its vendor/product pair is
     * one of the three listed. The third is that any interface has that same printer triple. Every
     * interface and endpoint is logged whether or not the device is wanted, so the loop always
     * runs to the end, even after a match.
     */
    private static boolean wantUsbDevice(UsbDevice device) {
        boolean wantDevice = false; // assume not interested
        int deviceId = device.getDeviceId();
        int vendorId = device.getVendorId();
        int productId = device.getProductId();
        int deviceClass = device.getDeviceClass();
        int deviceSubclass = device.getDeviceSubclass();
        int deviceProtocol = device.getDeviceProtocol();
        int interfaceCount = device.getInterfaceCount();
        // Example: a device reporting USB_CLASS_PRINTER with subclass 1 but protocol 1 fails this
        // test, yet it can still be accepted through the id list or the interface loop.
        if (deviceClass == UsbConstants.USB_CLASS_PRINTER &&
            deviceSubclass == 1 && // printer
            deviceProtocol == 2) { // bi-directional
            // printers at the device level
            wantDevice = true;
        }
        // These three pairs must match the ones MyUsbDevice's constructor checks to choose
        // DeviceType.POWA_T25. A pair added here but not there would be accepted, then handled as
        // a raw printer.
        if ((vendorId == 0x04d8 && productId == 0x0204) || // POWA T25 (POS)
            (vendorId == 0x0483 && productId == 0x5731) ||
            (vendorId == 0x2ac0 && productId == 0x5425)) {
        	wantDevice = true; 
        }
        
        Log.i(TAG, "wantUsbDevice(): USB device: id=" + deviceId +
                ", name=" + device.getDeviceName() +
                ", vendor=" + Integer.toHexString(vendorId) +
                ", product=" + Integer.toHexString(productId) +
                ", class=" + Integer.toHexString(deviceClass) +
                ", subclass=" + Integer.toHexString(deviceSubclass) +
                ", protocol=" + Integer.toHexString(deviceProtocol) +
                ", " + interfaceCount + " interfaces");
        for (int interfaceIndex = 0; interfaceIndex < interfaceCount; ++interfaceIndex) {
            UsbInterface iface = device.getInterface(interfaceIndex);
            int ifaceId      = iface.getId();
            int ifaceClass   = iface.getInterfaceClass();
            int ifaceSubclass  = iface.getInterfaceSubclass();
            int ifaceProtocol  = iface.getInterfaceProtocol();
            int endpointCount = iface.getEndpointCount();
            // A match on any one interface is enough, and nothing resets wantDevice to false once
            // it is set.
            if (ifaceClass == UsbConstants.USB_CLASS_PRINTER &&
                ifaceSubclass == 1 && // printer
                ifaceProtocol == 2) { // bi-directional
                    // printers at the interface level
                    wantDevice = true;
            }

            Log.i(TAG, "init():     id=" + ifaceId +
                    ", class=" + Integer.toHexString(ifaceClass) +
                    ", subclass=" + Integer.toHexString(ifaceSubclass) +
                    ", protocol=" + Integer.toHexString(ifaceProtocol) +
                    ", " + endpointCount + " endpoints");
            for (int j = 0; j < endpointCount; ++j) {
                UsbEndpoint endpoint = iface.getEndpoint(j);
                Log.i(TAG, "init():         number=" + endpoint.getEndpointNumber() +
                        ", address=" + endpoint.getAddress() +
                        ", attributes=" + endpoint.getAttributes() +
                        ", direction=" + endpoint.getDirection() +
                        ", interval=" + endpoint.getInterval() +
                        ", maxPacketSize=" + endpoint.getMaxPacketSize() +
                        ", type=" + endpoint.getType());
           }
        }
        // This is false only when none of the three tests matched.
        return wantDevice;
    }

    /**
     * Entry point for native code. It returns the byte count from the device's printerWrite, or 0
     * when no device has id num. A failed raw transfer and a non-printer device also return 0, so
     * the result cannot tell those cases apart.
     */
    public static int printerWrite(int num, byte[] data) {
        MyUsbDevice d = usbDevices.get(num);
        if (d == null) {
            Log.w(TAG, "printerWrite(): not found: num=" + num);
            return 0;
        }
        return d.printerWrite(data);
    }

    /**
     * As in the other entry points, an unknown num is only logged. The receipt calls take effect
     * only on a POWA_T25 device.
     */
    public static void startReceipt(int num) {
        MyUsbDevice d = usbDevices.get(num);
        if (d == null) {
            Log.w(TAG, "startReceipt(): not found: num=" + num);
            return;
        }
        d.startReceipt();
    }

    /**
     * Hands the receipt built since startReceipt() to the SDK printer. For unknown ids or other
     * device types it only logs a warning.
     */
    public static void printReceipt(int num) {
        MyUsbDevice d = usbDevices.get(num);
        if (d == null) {
            Log.w(TAG, "printReceipt(): not found: num=" + num);
            return;
        }
        d.printReceipt();
    }

    /**
     * type is a code from 0 to 3, mapped by barcodeTypeToPowaType. false means no device, a
     * non-T25 device, an unmapped type or an exception from the SDK.
     */
    public static boolean printBarcode(int num, int type, String code) {
        MyUsbDevice d = usbDevices.get(num);
        if (d == null) {
            Log.w(TAG, "printBarcode(): not found: num=" + num);
            return false;
        }
        return d.printBarcode(type, code);
    }

    /**
     * path names a file that is decoded with BitmapFactory on the Java side. false covers the same
     * failure cases as printBarcode.
     */
    public static boolean printImage(int num, String path) {
        MyUsbDevice d = usbDevices.get(num);
        if (d == null) {
            Log.w(TAG, "printImage(): not found: num=" + num);
            return false;
        }
        return d.printImage(path);
    }

    /**
     * Returns nothing to the caller. Changes in the drawer reach native code only through the cash
     * drawer callbacks.
     */
    public static void openDrawer(int num) {
        Log.i(TAG, "openDrawer(" + num + "):");
        MyUsbDevice d = usbDevices.get(num);
        if (d == null) {
            Log.w(TAG, "openDrawer(): not found: num=" + num);
            return;
        }
        d.openDrawer();
    }

    /**
     * Despite returning void, this only sends a status request. The answer comes back later
     * through onCashDrawerStatus, as powa_t25_cash_drawer_status carrying the status ordinal.
     */
    public static void drawerIsOpen(int num) {
        MyUsbDevice d = usbDevices.get(num);
        if (d == null) {
            Log.w(TAG, "drawerIsOpen(): not found: num=" + num);
            return;
        }
        d.drawerIsOpen();
    }

    /**
     * port must be an ordinal of PowaFTDIPort, because the log line indexes values() with it
     * before any lookup. Returns data.length once the SDK accepts the write, and 0 otherwise.
     */
    public static int serialPortWrite(int num, int port, byte[] data) {
        Log.i(TAG, "serialPortWrite(num=" + num + ", port=" + port + "(" + PowaPOSEnums.PowaFTDIPort.values()[port] + ")):");
        MyUsbDevice d = usbDevices.get(num);
        if (d == null) {
            Log.w(TAG, "serialPortWrite(): not found: num=" + num);
            return 0;
        }
        return d.serialPortWrite(port, data);
    }

    public static boolean serialPortRequestStatus(int num, int port) {
        Log.i(TAG, "serialPortRequestStatus(num=" + num + ", port=" + port + "(" + PowaPOSEnums.PowaFTDIPort.values()[port] + ")):");
        MyUsbDevice d = usbDevices.get(num);
        if (d == null) {
            Log.w(TAG, "serialPortRequestStatus(): not found: num=" + num);
            return false;
        }
        return d.serialPortRequestStatus(port);
    }

    public static boolean serialPortSetControl(int num, int port, int control) {
        Log.i(TAG, "serialPortSetControl(num=" + num + ", port=" + port + "(" + PowaPOSEnums.PowaFTDIPort.values()[port] + ")):");
        MyUsbDevice d = usbDevices.get(num);
        if (d == null) {
            Log.w(TAG, "serialPortSetControl(): not found: num=" + num);
            return false;
        }
        return d.serialPortSetControl(port, control);
    }

    /**
     * The arguments are table indexes, not raw settings: baud 0..7, data 0..1, parity 0..2 and
     * stop 0..1, each looked up in MyUsbDevice.serialPortEnable. A control value of 0 selects
     * RTS/CTS flow control.
     */
    public static boolean serialPortEnable(int num, int port, int baud, int data,
            int parity, int stop, int control) {
        Log.i(TAG, "serialPortEnable(num=" + num + ", port=" + port + "(" + PowaPOSEnums.PowaFTDIPort.values()[port] + ")):");
        MyUsbDevice d = usbDevices.get(num);
        if (d == null) {
            Log.w(TAG, "serialPortEnable(): not found: num=" + num);
            return false;
        }
        return d.serialPortEnable(port, baud, data, parity, stop, control);
    }

    /**
     * Closes the FTDI port opened by serialPortEnable. It returns true only when the SDK call did
     * not throw.
     */
    public static boolean serialPortDisable(int num, int port) {
        Log.i(TAG, "serialPortDisable(num=" + num + ", port=" + port + "(" + PowaPOSEnums.PowaFTDIPort.values()[port] + ")):");
        MyUsbDevice d = usbDevices.get(num);
        if (d == null) {
            Log.w(TAG, "serialPortDisable(): not found: num=" + num);
            return false;
        }
        return d.serialPortDisable(port);
    }

    /**
     * Holds the state and operations for one Android UsbDevice. The constructor fixes deviceType,
     * start() brings the device up and cleanup() tears it down. Every operation switches on
     * deviceType and logs, returning 0 or false, for any type it does not handle.
     */
    static private class MyUsbDevice {
        /**
         * UNKNOWN stays in place when the constructor neither matches a PowaPOS id pair nor claims
         * a printer interface. In that case start() and cleanup() only log.
         */
        private enum DeviceType {
            UNKNOWN,
            POWA_T25,
            PRINTER
        }

        /**
         * Thrown by barcodeTypeToPowaType for type codes outside 0 to 3. printBarcode catches it
         * in its generic handler and returns false.
         */
        static private class InvalidBarcodeException extends Exception {
        }
        
        private DeviceType deviceType = DeviceType.UNKNOWN;
        /**
         * The Android device id. It is the key in usbDevices and the num argument of every native
         * callback made for this device.
         */
        private int id;
        /**
         * Written by cleanup() and read by the reader thread in its loop condition. It is volatile
         * so that thread sees the write.
         */
        private volatile boolean disconnected = false;
        /**
         * Created only for PRINTER devices that have a bulk-in endpoint. A null value means
         * start() launched no reader, which cleanup() checks before joining.
         */
        private Thread readThread = null;
        /**
         * Opened only for raw printers. PowaPOS devices are reached through the SDK and leave this
         * null.
         */
        private UsbDeviceConnection connection;
        /**
         * These are the first OUT and first IN endpoints of the claimed printer interface.
         * printerWrite sends on printerOut, and the reader thread receives on printerIn.
         */
        private UsbEndpoint printerOut = null;
        private UsbEndpoint printerIn = null;
        /**
         * Created in start() for POWA_T25 devices. The T25 branches of every operation dereference
         * it, so they rely on start() having created it.
         */
        private PowaPOS powaPOS = null;
        /**
         * These three fields form the port scan's bounds and cursor. firstUsbPort and lastUsbPort
         * are the first and last PowaPort constants, set in start(). usbPortNum is the port whose
         * information reply is expected next.
         */
        private PowaPort firstUsbPort;
        private PowaPort lastUsbPort;
        private PowaPort usbPortNum;
        private boolean requestInProgress = false;

        /**
         * Receives all PowaPOS SDK events for this device and forwards the relevant ones to native
         * code, tagged with id. Events typed by an SDK port are translated to the PowaPort of the
         * same constant name and passed as its ordinal, so native code sees a single port
         * numbering. Events with no native counterpart are only logged.
         */
        private PowaPOSCallback powaPOSCallback = new PowaPOSCallback() {

            @Override
            public void onPrintJobResult(PrintJobResult result) {
                Log.i(TAG, "PowaPOSCallback.onPrintJobResult(): " + "result=" + result);
                // Each listed PrintJobResult value maps to one native function. Any value not
                // listed only produces a warning.
                switch (result) {
                case ERROR_HARDWARE:
                    powa_t25_printer_error_hardware(id);
                    break;
                case ERROR_HEAD_UP:
                    powa_t25_printer_error_head_up(id);
                    break;
                case ERROR_OUT_OF_PAPER:
                    powa_t25_printer_error_out_of_paper(id);
                    break;
                case ERROR_RECEIVING_DATA:
                    powa_t25_printer_error_receiving_data(id);
                    break;
                case ERROR_THERMAL_MOTOR:
                    powa_t25_printer_error_thermal_motor(id);
                    break;
                case ERROR_VOLTAGE:
                    powa_t25_printer_error_voltage(id);
                    break;
                case READY:
                    powa_t25_printer_ready(id);
                    break;
                case SUCCESSFUL:
                    powa_t25_printer_successful(id);
                    break;
                default:
                    Log.w(TAG, "PowaPOSCallback.onPrintJobResult(): unexpected result: " + result);
                }
            }

            // This reuses the native function of the ERROR_OUT_OF_PAPER print result, so native
            // code gets one signal for both paths.
            @Override
            public void onPrinterOutOfPaper() {
                Log.i(TAG, "PowaPOSCallback.onPrinterOutOfPaper():");
                requestInProgress = false;
                powa_t25_printer_error_out_of_paper(id);
            }

            @Override
            public void onAlert(String type, String message) {
                Log.i(TAG, "PowaPOSCallback.onAlert(): " + "id=" + type + ", data=" + message);
                requestInProgress = false;
            }

            @Override
            public void onMCUBootloaderUpdateFailed(BootloaderUpdateError error) {
                Log.i(TAG, "PowaPOSCallback.onMCUBootloaderUpdateFailed(): " + "error=" + error);
                requestInProgress = false;
            }

            @Override
            public void onCashDrawerAttached() {
                Log.i(TAG, "PowaPOSCallback.onCashDrawerAttached():");
                requestInProgress = false;
                powa_t25_cash_drawer_attached(id);
            }

            @Override
            public void onCashDrawerDetached() {
                Log.i(TAG, "PowaPOSCallback.onCashDrawerDetached():");
                requestInProgress = false;
                powa_t25_cash_drawer_detached(id);
            }

            @Override
            public void onMCUBootloaderUpdateStarted() {
                Log.i(TAG, "PowaPOSCallback.onMCUBootloaderUpdateStarted():");
                requestInProgress = false;
            }

            @Override
            public void onMCUBootloaderUpdateProgress(int progress) {
                Log.i(TAG, "PowaPOSCallback.onMCUBootloaderUpdateProgress(): " + "progress=" + progress);
                requestInProgress = false;
            }

            @Override
            public void onMCUBootloaderUpdateFinished() {
                Log.i(TAG, "PowaPOSCallback.onMCUBootloaderUpdateFinished():");
                requestInProgress = false;
            }

            @Override
            public void onUSBReceivedData(PowaUSBCOMPort usbComport, byte[] data) {
                Log.i(TAG, "PowaPOSCallback.onUSBReceivedData(): " + "port=" + usbComport + ", data=" + data);
                requestInProgress = false;
            }

            @Override
            public void onMCUFirmwareHistoryResult(PowaFirmwareHistoryResult result,
                    ArrayList<PowaFirmwareInfo> firmwareList) {
                Log.i(TAG, "PowaPOSCallback.onMCUFirmwareHistoryResult(): " + "result=" + result + ", history="
                        + firmwareList);
                requestInProgress = false;
            }

            @Override
            public void onMCUAvailableFirmwareResult(PowaFirmwareAvailableResult result,
                    PowaFirmwareInfo powaFirmwareObject) {
                Log.i(TAG, "PowaPOSCallback.onMCUAvailableFirmwareResult(): " + "result=" + result
                        + ", lastFirmware=" + powaFirmwareObject);
                requestInProgress = false;
            }

            @Override
            public void onMCUFirmwareDownloaded(PowaFirmwareDownloadResult result, PowaFirmwareInfo firmwareInfo,
                    byte[] fileData) {
                Log.i(TAG, "PowaPOSCallback.onMCUFirmwareDownloaded(): " + "result=" + result + ", firmware="
                        + firmwareInfo + ", bytes=" + fileData);
                requestInProgress = false;
            }

            // Only a SUCCESSFUL result reaches native code, so the ordinal passed is always that
            // of SUCCESSFUL. Other results are only logged.
            @Override
            public void onMCUInitialized(InitializedResult result) {
                Log.i(TAG, "PowaPOSCallback.onMCUInitialized(): " + "result=" + result);
                requestInProgress = false;
                if (result == PowaPOSEnums.InitializedResult.SUCCESSFUL) {
                    powa_t25_mcu_initialized(id, result.ordinal());
                    // new Handler() binds to the looper of the thread delivering this callback.
                    // The scan therefore starts on that thread 1000 ms later, beginning from
                    // firstUsbPort.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {

                        public void run() {
                            requestUSBPortInfo();
                        }
                    }, 1000);
                }
              
            }

            @Override
            public void onMCUConnectionStateChanged(ConnectionState connectionState) {
                Log.i(TAG, "PowaPOSCallback.onMCUConnectionStateChanged(): " + "newState=" + connectionState);
                requestInProgress = false;
                // CONNECTED, CONNECTING and DISCONNECTED each map to one native call, and any
                // other state is logged as unexpected.
                switch(connectionState) {
                case CONNECTED:
                    powa_t25_mcu_connected(id);
                    break;
                case CONNECTING:
                    powa_t25_mcu_connecting(id);
                    break;
                case DISCONNECTED:
                    powa_t25_mcu_disconnected(id);
                    break;
                default:
                    Log.w(TAG, "PowaPOSCallback.onMCUConnectionStateChanged(): unexpected newState: " + connectionState);
                }

            }

            @Override
            public void onScannerConnectionStateChanged(ConnectionState connectionState) {
                Log.i(TAG, "PowaPOSCallback.onScannerConnectionStateChanged(): " + "newState=" + connectionState);
                requestInProgress = false;
                // Uses the same mapping as the MCU state handler above, but calls the scanner
                // functions.
                switch(connectionState) {
                case CONNECTED:
                    powa_t25_scanner_connected(id);
                    break;
                case CONNECTING:
                    powa_t25_scanner_connecting(id);
                    break;
                case DISCONNECTED:
                    powa_t25_scanner_disconnected(id);
                    break;
                default:
                    Log.w(TAG, "PowaPOSCallback.onScannerConnectionStateChanged(): unexpected newState: " + connectionState);
                }

            }

            @Override
            public void onMCUFirmwareUpdateStarted() {
                Log.i(TAG, "PowaPOSCallback.onMCUFirmwareUpdateStarted():");
                requestInProgress = false;
            }

            @Override
            public void onMCUFirmwareUpdateProgress(int progress) {
                Log.i(TAG, "PowaPOSCallback.onMCUFirmwareUpdateProgress(): " + "progress=" + progress);
                requestInProgress = false;
            }

            @Override
            public void onMCUFirmwareUpdateFinished() {
                Log.i(TAG, "PowaPOSCallback.onMCUFirmwareUpdateFinished():");
                requestInProgress = false;
            }

            // Answers the requestCashDrawerStatus sent by drawerIsOpen(). Native code receives the
            // enum's ordinal, not its name.
            @Override
            public void onCashDrawerStatus(CashDrawerStatus status) {
                Log.i(TAG, "PowaPOSCallback.onCashDrawerStatus(): " + "status=" + status);
                requestInProgress = false;
                powa_t25_cash_drawer_status(id, status.ordinal());
            }

            @Override
            public void onRotationSensorStatus(RotationSensorStatus status) {
                Log.i(TAG, "PowaPOSCallback.onRotationSensorStatus(): " + "status=" + status);
                requestInProgress = false;
            }

            @Override
            public void onScannerInitialized(InitializedResult result) {
                Log.i(TAG, "PowaPOSCallback.onScannerInitialized(): " + "result=" + result);
                requestInProgress = false;
                // As with the MCU, only a SUCCESSFUL result is forwarded, and other results are
                // only logged.
                if (result == PowaPOSEnums.InitializedResult.SUCCESSFUL) {
                    powa_t25_scanner_initialized(id, result.ordinal());
                }
            }

            // The String overload is only logged. Native code gets scanner input through the
            // byte[] overload below.
            @Override
            public void onScannerRead(String data) {
                Log.i(TAG, "PowaPOSCallback.onScannerRead(): " + "data=" + data);
                requestInProgress = false;
            }

            @Override
            public void onScannerRead(byte[] data) {
                Log.i(TAG, "PowaPOSCallback.onScannerRead(): " + "data=" + data);
                requestInProgress = false;
                powa_t25_scanner_input(id, data);
            }

            @Override
            public void onMCUSystemConfiguration(Map<String, String> systemConfigurationValue) {
                Log.i(TAG, "PowaPOSCallback.onMCUSystemConfiguration(): " + "configuration=" + systemConfigurationValue);
                requestInProgress = false;
            }

            @Override
            public void onUSBDeviceAttached(PowaUSBCOMPort type) {
                Log.i(TAG, "PowaPOSCallback.onUSBDeviceAttached(): " + "type=" + type);
                requestInProgress = false;
                // Converts the SDK's USB COM port to the PowaPort with the same name. valueOf
                // throws IllegalArgumentException when no such constant exists, and that exception
                // passes back to the SDK caller.
                PowaPort infPort = PowaPOSEnums.PowaPort.valueOf(type.toString());
                powaPOS.getMCU().requestUSBDeviceInformation(infPort);

            }

            @Override
            public void onUSBDeviceDetached(PowaUSBCOMPort type) {
                Log.i(TAG, "PowaPOSCallback.onUSBDeviceDetached(): " + "type=" + type);
                requestInProgress = false;
                PowaPort infPort = PowaPOSEnums.PowaPort.valueOf(type.toString());
                powaPOS.getMCU().requestUSBDeviceInformation(infPort);
            }

            // Handles one step of the port scan started by requestUSBPortInfo(). The reply is
            // credited to usbPortNum, not to anything inside powaUSBDeviceInfo, so replies must
            // arrive in the order the requests were made. FTDI and HID ports lead to attach or
            // detach calls carrying usbPortNum's ordinal, and other ports are only logged.
            @Override
            public void onUSBDeviceInformation(boolean attached, PowaUSBDeviceInfo powaUSBDeviceInfo) {
                try {
                    Log.i(TAG, "PowaPOSCallback.onUSBDeviceInformation(" +
                            "deviceIsAttached=" + attached + ", " +
                            "info=" + (powaUSBDeviceInfo != null ?
                                    "{vid=" + String.format("%04x", powaUSBDeviceInfo.vid) +
                                    ", pid=" + String.format("%04x", powaUSBDeviceInfo.pid) +
                                    "}"
                                    :
                                    "null") +
                            "): usbPortNum=" + usbPortNum);
                    requestInProgress = false;
                    switch (usbPortNum){
                    case FTDI_1:
                    case FTDI_2:
                        if (attached) {
                            powa_t25_ftdi_attach(id, usbPortNum.ordinal());
                        }
                        else {
                            powa_t25_ftdi_detach(id, usbPortNum.ordinal());
                        }
                        break;
                    case HID_1:
                    case HID_2:
                        if (attached) {
                            powa_t25_hid_attach(id, usbPortNum.ordinal());
                        }
                        else {
                            powa_t25_hid_detach(id, usbPortNum.ordinal());
                        }
                        break;
                    default:
                    }

                    // walk on to the next port until the last one has been queried
                    if (usbPortNum != lastUsbPort) {
                        // The cursor advances by ordinal. After the reply for the constant at
                        // ordinal 1, the next request is for ordinal 2. The chain stops once the
                        // reply for lastUsbPort is handled, giving one request per PowaPort
                        // constant in each scan.
                        PowaPort[] powaPortNums = PowaPort.values();
                        usbPortNum = powaPortNums[usbPortNum.ordinal() + 1];
                        requestUSBPortInfo(usbPortNum);
                    }
                }
                catch (Exception e) {
                    // Any exception ends the current scan, since no further request is sent.
                    Log.w(TAG, "PowaPOSCallback.onUSBDeviceInformation(): " + e);
                }
            }

            @Override
            public void onHIDDeviceAttached(PowaHIDPort port, PowaHIDType type) {
                Log.i(TAG, "PowaPOSCallback.onHIDDeviceAttached(): " + "port=" + port + ", type=" + type);
                requestInProgress = false;
                // HID and FTDI attach and detach events restart the whole scan from firstUsbPort
                // instead of querying only the affected port, so every port's state is reported
                // again.
                requestUSBPortInfo();
            }

            @Override
            public void onHIDDeviceDetached(PowaHIDPort port, PowaHIDType type) {
                Log.i(TAG, "PowaPOSCallback.onHIDDeviceDetached(): " + "port=" + port + ", type=" + type);
                requestInProgress = false;
                requestUSBPortInfo();
            }

            @Override
            public void onHIDReceivedData(PowaHIDPort port, PowaHIDType type, byte[] data) {
                Log.i(TAG, "PowaPOSCallback.onHIDReceivedData(): " + "port=" + port + ", type=" + type
                        + ", data=" + data);
                requestInProgress = false;
                // port is converted through PowaPort by name, so its number matches the one used
                // by powa_t25_hid_attach and powa_t25_hid_detach.
                powa_t25_hid_input(id, PowaPOSEnums.PowaPort.valueOf(port.toString()).ordinal(), data);
            }

            @Override
            public void onFTDIPortControlLineState(PowaFTDIPort port, boolean isRTSActive, boolean isDTRActive,
                    boolean isRTSCTS, boolean isXONXOFF) {
                Log.i(TAG, "PowaPOSCallback.onFTDIPortControlLineState(): " + "ftdiPort=" + port + ", rtsState=" + isRTSActive
                        + ", dtrState=" + isDTRActive + ", rtsUsage=" + isRTSCTS + ", dtrUsage=" + isXONXOFF);
                requestInProgress = false;
                // The four SDK flags are passed in the same order as the native signature: RTS
                // state, DTR state, RTS/CTS usage, then XON/XOFF usage.
                powa_t25_ftdi_status(id, PowaPOSEnums.PowaPort.valueOf(port.toString()).ordinal(), isRTSActive, isDTRActive,
                        isRTSCTS, isXONXOFF);
            }

            @Override
            public void onFTDIReceivedData(PowaFTDIPort port, byte[] data) {
                Log.i(TAG, "PowaPOSCallback.onFTDIReceivedData(): " + "ftdiPort=" + port + ", data=" + data);
                requestInProgress = false;
                powa_t25_ftdi_input(id, PowaPOSEnums.PowaPort.valueOf(port.toString()).ordinal(), data);
            }

            @Override
            public void onFTDIDeviceAttached(PowaFTDIPort port) {
                Log.i(TAG, "PowaPOSCallback.onFTDIDeviceAttached(): " + "ftdiPort=" + port);
                requestInProgress = false;
                requestUSBPortInfo();
            }

            @Override
            public void onFTDIDeviceOpened(PowaFTDIPort port) {
                Log.i(TAG, "PowaPOSCallback.onFTDIDeviceOpened(): " + "ftdiPort=" + port);
                // Only logged. Nothing is forwarded to native code for an opened port.
                requestInProgress = false;
            }

            @Override
            public void onFTDIPortConfiguration(PowaFTDIPort port, PowaFTDIBaud baudRate, PowaFTDIDataBits dataBits,
                    PowaFTDIParity parity, PowaFTDIStopBits stopBits) {
                Log.i(TAG, "PowaPOSCallback.onFTDIPortConfiguration(): " + "ftdiPort=" + port + ", baud=" + baudRate
                        + ", dataBits=" + dataBits + ", parity=" + parity + ", stopBits=" + stopBits);
                requestInProgress = false;

            }

            @Override
            public void onFTDIDeviceDetached(PowaFTDIPort port) {
                Log.i(TAG, "PowaPOSCallback.onFTDIDeviceDetached(): " + "ftdiPort=" + port);
                requestInProgress = false;
                requestUSBPortInfo();
            }

        };

        /**
         * Classifies the device. Any device other than the three PowaPOS id pairs is opened, and
         * the first interface with the printer triple used by wantUsbDevice is claimed. The early
         * returns keep whatever endpoints were found so far. deviceType becomes PRINTER only after
         * the claim succeeds, so a failed claim leaves it UNKNOWN.
         */
        public MyUsbDevice(UsbDevice device) {
            Log.i(TAG, "MyUsbDevice(): device=" + device);
            id = device.getDeviceId();
            int vendorId = device.getVendorId();
            int productId = device.getProductId();
            // Must list the same pairs as wantUsbDevice. The SDK opens these devices itself, so no
            // connection is opened here.
            if ((vendorId == 0x04d8 && productId == 0x0204) || // POWA T25 (POS)
                    (vendorId == 0x0483 && productId == 0x5731) ||
            	(vendorId == 0x2ac0 && productId == 0x5425)) {
            	deviceType = DeviceType.POWA_T25;
            }
            else {
                connection = usbManager.openDevice(device);
                int interfaceCount = device.getInterfaceCount();
                for (int interfaceIndex = 0; interfaceIndex < interfaceCount; ++interfaceIndex) {
                    UsbInterface iface = device.getInterface(interfaceIndex);
                    int ifaceId      = iface.getId();
                    int ifaceClass   = iface.getInterfaceClass();
                    int ifaceSubclass  = iface.getInterfaceSubclass();
                    int ifaceProtocol  = iface.getInterfaceProtocol();
                    int endpointCount = iface.getEndpointCount();

                    if (ifaceClass == UsbConstants.USB_CLASS_PRINTER &&
                        ifaceSubclass == 1 && // printer
                        ifaceProtocol == 2) { // bi-directional

                        Log.i(TAG, "MyUsbDevice(): claiming printer interface " + iface);

                        // Passing true for force asks Android to detach any kernel driver bound to
                        // the interface before claiming it.
                        if (!connection.claimInterface(iface, true)) {
                        	Log.w(TAG, "MyUsbDevice(): failed to claim interface");
                        	return;
                        }
                        
                        deviceType = DeviceType.PRINTER;

                        // Keeps the first OUT and first IN endpoint found. A second endpoint in a
                        // direction already filled ends the constructor at once, with the first
                        // endpoint kept.
                        for (int j = 0; j < endpointCount; ++j) {
                            UsbEndpoint endpoint = iface.getEndpoint(j);
                            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                                if (printerOut != null) {
                                    Log.w(TAG, "MyUsbDevice(): printer bulk out endpoint already initialized");
                                    return;
                                }
                                printerOut = endpoint; // bulk out
                            }
                            else if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                                if (printerIn != null) {
                                    Log.w(TAG, "MyUsbDevice(): printer bulk in endpoint already initialized");
                                    return;
                                }
                                printerIn = endpoint; // bulk in
                            }
                            if (printerOut != null && printerIn != null) {
                            	break;
                            }
                        }
                        // Only the first matching interface is used, even when the device exposes
                        // several.
                        break;
                    }
                }
            }
        }

        /**
         * Starts a scan by resetting the cursor to firstUsbPort and requesting that port.
         * onUSBDeviceInformation then chains the remaining requests, and any exception here is
         * only logged.
         */
        private void requestUSBPortInfo(){
            try{
                Log.i(TAG, "requestUSBPortInfo():");
                usbPortNum = firstUsbPort;
                requestUSBPortInfo(usbPortNum);
            } catch (Exception e) {
                Log.w(TAG, "requestUSBPortInfo(): " + e);
            }
        }

        /**
         * Issues one SDK request, whose answer arrives asynchronously in onUSBDeviceInformation.
         */
        private void requestUSBPortInfo(PowaPort usbPort) {
            try {
                Log.i(TAG, "requestUSBPortInfo(" + usbPort + "):");
                powaPOS.getMCU().requestUSBDeviceInformation(usbPort);
            }
            catch(Exception e) {
                Log.w(TAG, "requestUSBPortInfo(" + usbPort + "): " + e);
            }
        }

        /**
         * Brings a classified device into service. For POWA_T25 it creates the SDK object with
         * powaPOSCallback, initialises the MCU and scanner, and selects a scanner.
         * powa_t25_register sits after the try, so it runs even when an SDK call threw. For
         * PRINTER it registers with native code and starts the bulk-in reader, and other types are
         * only logged.
         */
        public void start(Context context) {
            Log.i(TAG, "start(): id=" + id);
            switch (deviceType) {
            case POWA_T25:
                try {
                    PowaPort[] powaPortNums = PowaPort.values();
                    // The scan bounds come from the enum's declaration order, so a scan covers
                    // every PowaPort constant.
                    firstUsbPort = powaPortNums[0];
                    lastUsbPort = powaPortNums[powaPortNums.length - 1];
                    powaPOS = new PowaPOS(context, powaPOSCallback);
                    powaPOS.initializeMCU();
                    powaPOS.initializeScanner();
                    // Only the first scanner in the list is selected, and the rest are just
                    // logged. An empty list selects none.
                    boolean connected = false;
                    List<PowaDeviceObject> scannerList = powaPOS.getScanner().getAvailableScanners();
                    for (PowaDeviceObject scanner : scannerList) {
                        Log.i(TAG, "start(): scanner: " +
                                "name=" + scanner.getName() + ", " +
                                "connectionState=" + scanner.getConnectionState() + ", " +
                                "macAddress=" + scanner.getMacAddress() + ", " +
                                "position=" + scanner.getPosition());
                        if (!connected) {
                            Log.i(TAG, "start(): scanner:     selecting");
                            powaPOS.getScanner().selectScanner(scanner);
                            connected = true;
                        }
                    }
                }
                catch(Exception e) {
                    Log.w(TAG, "start(): " + e);
                }
                powa_t25_register(id);
                break;
            case PRINTER:
            	// With no IN endpoint, no reader thread is made, and cleanup() later logs the
            	// printer as not registered.
            	if (printerIn == null) {
            		Log.w(TAG, "start(): printer missing bulk in endpoint: id=" + id);
            		break;
            	}
                readThread = new Thread(new Runnable() {
                    public void run() {
                        Log.i(TAG, "start(): reader started");
                        // One 256-byte buffer is reused for every read. usb_printer_data_input
                        // must therefore treat only the first rv bytes as valid and copy them
                        // before returning.
                        byte[] data = new byte[256];
                        while (!disconnected) {
                            // A timeout of 0 waits without limit for the next transfer. A result
                            // of 0 is ignored and a negative one is logged, and either way the
                            // loop continues until disconnected is set.
                            int rv = connection.bulkTransfer(printerIn, data, data.length, 0);
                            if (rv > 0) {
                                usb_printer_data_input(id, data, rv);
                            }
                            else if (rv < 0) {
                                Log.w(TAG, "start(): rv=" + rv);
                            }
                        }
                    }
                });
                // Registration happens before the thread starts, so native code knows the id
                // before the first usb_printer_data_input call for it.
                usb_printer_register(id);
                readThread.start();
                break;
            default:
                Log.w(TAG, "start(): unrecognized type " + deviceType + ": id=" + id);
                break;
            }
        }

        /**
         * Called by usbReceiver after the entry has been removed from usbDevices. The T25 path
         * unregisters, then disposes the SDK object. The printer path stops the reader,
         * unregisters and closes the connection, in that order, so no read runs on a closed
         * connection.
         */
        public void cleanup() {
            Log.i(TAG, "cleanup(): id=" + id);
            switch (deviceType) {
            case POWA_T25:
                if (powaPOS != null) {
                    powa_t25_unregister(id);
                    powaPOS.dispose();
                }
                break;
            case PRINTER:
                if (readThread == null) {
                    Log.w(TAG, "cleanup(): printer not registered: id=" + id);
                    break;
                }
                // The reader loop sees this volatile flag between transfers, which the join below
                // waits for.
                disconnected = true;
                try {
                    readThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Unregistering after the join means no data callback for this id can follow
                // usb_printer_unregister.
                usb_printer_unregister(id);
                connection.close();
                break;
            default:
                Log.w(TAG, "cleanup(): unrecognized type " + deviceType + ": id=" + id);
                break;
            }
        }

        /**
         * Returns the number of bytes taken. For POWA_T25 that is always data.length, since
         * printData returns no count. For PRINTER it is the bulkTransfer count with a 5000 ms
         * timeout, and a result of 0 or below becomes 0. Every other type returns 0.
         */
        public int printerWrite(byte[] data) {
            int rv;
            switch (deviceType) {
            case POWA_T25:
                powaPOS.getPrinter().printData(data);
                rv = data.length;
                break;
            case PRINTER:
                rv = connection.bulkTransfer(printerOut, data, data.length, 5000);
                if (rv <= 0) {
                    Log.w(TAG, "printerWrite(): rv=" + rv);
                    rv = 0;
                }
                break;
            default:
                Log.w(TAG, "printerWrite(): not a printer: id=" + id + ", deviceType=" + deviceType);
                rv = 0;
                break;
            }
            return rv;
        }

        public void startReceipt() {
            switch (deviceType) {
            case POWA_T25:
                powaPOS.getPrinter().startReceipt();
                break;
            default:
                Log.w(TAG, "startReceipt(): not a printer: id=" + id + ", deviceType=" + deviceType);
                break;
            }
        }

        public void printReceipt() {
            switch (deviceType) {
            case POWA_T25:
                powaPOS.getPrinter().printReceipt();
                break;
            default:
                Log.w(TAG, "printReceipt(): not a printer: id=" + id + ", deviceType=" + deviceType);
                break;
            }
        }

        /**
         * Maps the caller's barcode code to the SDK type. Any other value, such as 4 or -1, is
         * logged and raises InvalidBarcodeException, which printBarcode turns into false.
         */
        private PowaPrintBarCodeType barcodeTypeToPowaType(int type) throws InvalidBarcodeException {
        	PowaPrintBarCodeType powaType;
        	switch (type) {
        	case 0: // qbCODE39
        		powaType = PowaPrintBarCodeType.CODE_39;
        		break;
        	case 1: // qbCODE128
        		powaType = PowaPrintBarCodeType.CODE_128_CODE_A;
        		break;
        	case 2: // qbITF
        		powaType = PowaPrintBarCodeType.ITF;
        		break;
        	case 3: // qbUPCA
        		powaType = PowaPrintBarCodeType.UPC_A;
        		break;
        	default:
        		Log.w(TAG, "barcodeTypeToPowaType(): invalid type " + type);
        		throw new InvalidBarcodeException();
        	}
			return powaType;
        }
        
        /**
         * Returns true only when the type maps and printBarCode returns without throwing. data is
         * passed to the SDK unchanged.
         */
        public boolean printBarcode(int type, String data) {
            switch (deviceType) {
            case POWA_T25:
                Log.i(TAG, "printBarcode():");
                try {
                    powaPOS.getPrinter().printBarCode(barcodeTypeToPowaType(type), data);
                    return true;
                }
                catch (Exception e) {
                    Log.w(TAG, "printBarcode(): id=" + id + ", " + e);
                }
                break;
            default:
                Log.w(TAG, "printBarcode(): not a printer: id=" + id + ", deviceType=" + deviceType);
                break;
            }
            return false;
        }

        /**
         * The file is decoded again on every call. true means the SDK's printImage returned
         * without throwing.
         */
        public boolean printImage(String path) {
            switch (deviceType) {
            case POWA_T25:
            	Log.i(TAG, "printImage(): path=" + path);
            	try {
                	Bitmap bitmap = BitmapFactory.decodeFile(path);
                	powaPOS.getPrinter().printImage(bitmap);
                	return true;
                }
            	catch(Exception e) {
                	Log.w(TAG, "printImage(): id=" + id + ", " + e);
                }
            	break;
            default:
                Log.w(TAG, "printImage(): not a printer: id=" + id + ", deviceType=" + deviceType);
                break;
            }
            return false;
        }

        /**
         * SDK exceptions are only logged, and the caller gets no result either way.
         */
        public void openDrawer() {
            switch (deviceType) {
            case POWA_T25:
                Log.i(TAG, "openDrawer():");
                try {
                    powaPOS.getCashDrawer().openCashDrawer();
                }
                catch (Exception e) {
                    Log.w(TAG, "openDrawer(): id=" + id + ", " + e);
                }
                break;
            default:
                Log.w(TAG, "openDrawer(): not a cash drawer: id=" + id + ", deviceType=" + deviceType);
                break;
            }
        }

        /**
         * Only sends the status request. The drawer state arrives later through
         * onCashDrawerStatus.
         */
        public void drawerIsOpen() {
            switch (deviceType) {
            case POWA_T25:
                try {
                    powaPOS.getCashDrawer().requestCashDrawerStatus();
                }
                catch (Exception e) {
                    Log.w(TAG, "drawerIsOpen(): id=" + id + ", " + e);
                }
                break;
            default:
                Log.w(TAG, "drawerIsOpen(): not a cash drawer: id=" + id + ", deviceType=" + deviceType);
                break;
            }
        }

        /**
         * Returns data.length as soon as writeFTDIData returns. It returns 0 on any exception,
         * including a port index outside PowaFTDIPort.values().
         */
        public int serialPortWrite(int port, byte[] data) {
            switch (deviceType) {
            case POWA_T25:
                try {
                    powaPOS.writeFTDIData(PowaPOSEnums.PowaFTDIPort.values()[port], data);
                    return data.length;
                }
                catch (Exception e) {
                    Log.w(TAG, "serialPortWrite(): id=" + id + ", " + e);
                }
                break;
            default:
                Log.w(TAG, "serialPortWrite(): not a serial port: id=" + id + ", deviceType=" + deviceType);
                break;
            }
            return 0;
        }

        public boolean serialPortRequestStatus(int port) {
            // port RTS/DTR states are delivered to onFTDIPortControlLineState
            switch (deviceType) {
            case POWA_T25:
                break;
            default:
                Log.w(TAG, "serialPortRequestStatus(): not a serial port: id=" + id + ", deviceType=" + deviceType);
                break;
            }
            return false;
        }

        public boolean serialPortSetControl(int port, int control) {
            switch (deviceType) {
            case POWA_T25:
                break;
            default:
                Log.w(TAG, "serialPortSetControl(): not a serial port: id=" + id + ", deviceType=" + deviceType);
                break;
            }
            return false;
        }

        /**
         * Opens the port, applies the configuration from the index tables, then sets the
         * flow-control line state. The first step that throws skips the rest and yields false.
         * Worked example: baud 3, data 1, parity 1 and stop 0 select BAUD_9600, DATA_BITS_8,
         * PARITY_NONE and STOP_BIT_1.
         */
        public boolean serialPortEnable(int port, int baud, int data, int parity, int stop,
                int control) {
            switch (deviceType) {
            case POWA_T25:
                try {
                    powaPOS.openFTDIPort(PowaPOSEnums.PowaFTDIPort.values()[port]);
                    // The index order is the contract with the caller: 0 is 1200 baud, rising to 7
                    // for 115200. An index outside any table throws inside the try, so the method
                    // returns false.
                    PowaFTDIBaud[] bauds = {
                            PowaFTDIBaud.BAUD_1200,
                            PowaFTDIBaud.BAUD_2400,
                            PowaFTDIBaud.BAUD_4800,
                            PowaFTDIBaud.BAUD_9600,
                            PowaFTDIBaud.BAUD_19200,
                            PowaFTDIBaud.BAUD_38400,
                            PowaFTDIBaud.BAUD_57600,
                            PowaFTDIBaud.BAUD_115200
                    };
                    PowaFTDIDataBits[] dataBits = {
                            PowaFTDIDataBits.DATA_BITS_7,
                            PowaFTDIDataBits.DATA_BITS_8
                    };
                    // Parity indexes follow this order, so 0 is even, 1 is none and 2 is odd.
                    PowaFTDIParity[] parities = {
                            PowaFTDIParity.PARITY_EVEN,
                            PowaFTDIParity.PARITY_NONE,
                            PowaFTDIParity.PARITY_ODD
                    };
                    PowaFTDIStopBits[] stopBits = {
                            PowaFTDIStopBits.STOP_BIT_1,
                            PowaFTDIStopBits.STOP_BIT_2
                    };
                    // The SDK call takes parity before stop bits and data bits last, which differs
                    // from this method's parameter order.
                    powaPOS.setFTDIPortConfiguration(PowaPOSEnums.PowaFTDIPort.values()[port],
                            bauds[baud], parities[parity], stopBits[stop], dataBits[data]);
                    // A control value of 0 turns RTS/CTS flow control on, and any other value
                    // turns it off. XON/XOFF is never enabled, and RTS and DTR are both set
                    // inactive.
                    boolean isRTSCTS = (control == 0);
                    boolean isXONXOFF = false; // XON/XOFF
                    powaPOS.setFTDIPortControlLineState(PowaPOSEnums.PowaFTDIPort.values()[port],
                            false, false, isRTSCTS, isXONXOFF);
                    return true;
                }
                catch (Exception e) {
                    Log.w(TAG, "serialPortEnable(): id=" + id + ", " + e);
                }
                break;
            default:
                Log.w(TAG, "serialPortEnable(): not a serial port: id=" + id + ", deviceType=" + deviceType);
                break;
            }
            return false;
        }

        /**
         * Returns true once closeFTDIPort returns. An invalid port index or an SDK exception gives
         * false.
         */
        public boolean serialPortDisable(int port) {
            switch (deviceType) {
            case POWA_T25:
                try {
                    powaPOS.closeFTDIPort(PowaPOSEnums.PowaFTDIPort.values()[port]);
                    return true;
                }
                catch (Exception e) {
                    Log.w(TAG, "serialPortDisable(): id=" + id + ", " + e);
                }
                break;
            default:
                Log.w(TAG, "serialPortDisable(): not a serial port: id=" + id + ", deviceType=" + deviceType);
                break;
            }
            return false;
        }

    };

    /**
     * JNI entry points into native code for raw printers, each taking the Android device id as
     * num. register and unregister bracket every data_input call made for that id.
     */
    public static native void usb_printer_register(int num);
    public static native void usb_printer_data_input(int num, byte[] data, int size);
    public static native void usb_printer_unregister(int num);

    /**
     * JNI entry points for PowaPOS devices, called from start(), cleanup() or powaPOSCallback with
     * the device id as num. Port arguments are PowaPort ordinals, and status and result arguments
     * are enum ordinals.
     */
    public static native void powa_t25_register(int num);
    public static native void powa_t25_unregister(int num);
    public static native void powa_t25_mcu_initialized(int num, int result);
    public static native void powa_t25_mcu_connecting(int num);
    public static native void powa_t25_mcu_connected(int num);
    public static native void powa_t25_mcu_disconnected(int num);
    public static native void powa_t25_hid_attach(int num, int port);
    public static native void powa_t25_hid_detach(int num, int port);
    public static native void powa_t25_hid_input(int num, int port, byte[] data);
    public static native void powa_t25_ftdi_attach(int num, int port);
    public static native void powa_t25_ftdi_detach(int num, int port);
    public static native void powa_t25_ftdi_status(int num, int port, boolean isRTSActive, boolean isDTRActive, boolean isRTSCTS, boolean isXONXOFF);
    public static native void powa_t25_ftdi_input(int num, int port, byte[] data);
    public static native void powa_t25_printer_ready(int num);
    public static native void powa_t25_printer_successful(int num);
    public static native void powa_t25_printer_error_hardware(int num);
    public static native void powa_t25_printer_error_receiving_data(int num);
    public static native void powa_t25_printer_error_head_up(int num);
    public static native void powa_t25_printer_error_out_of_paper(int num);
    public static native void powa_t25_printer_error_voltage(int num);
    public static native void powa_t25_printer_error_thermal_motor(int num);
    public static native void powa_t25_cash_drawer_attached(int num);
    public static native void powa_t25_cash_drawer_detached(int num);
    public static native void powa_t25_cash_drawer_status(int num, int status);
    public static native void powa_t25_scanner_input(int num, byte[] data);
    public static native void powa_t25_scanner_initialized(int num, int result);
    public static native void powa_t25_scanner_connecting(int num);
    public static native void powa_t25_scanner_connected(int num);
    public static native void powa_t25_scanner_disconnected(int num);

}
