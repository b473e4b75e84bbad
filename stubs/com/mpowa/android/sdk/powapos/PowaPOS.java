/*
 * Stand-in for part of the PowaPOS SDK that drives the T25 POS base (a device SDK that no
 * registry serves; not part of this project): only the members UsbPosDevices uses. It answers
 * through the PowaPOSCallback on the main looper the way the base would. Its static device side
 * is the base itself, for tests and the start: what is attached on each USB port, the cash
 * drawer and whether it is plugged in, the printer's state and what it printed, each FTDI port's
 * state and bytes, scanner, HID and port input.
 */
package com.mpowa.android.sdk.powapos;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.mpowa.android.sdk.powapos.common.base.PowaEnums.ConnectionState;
import com.mpowa.android.sdk.powapos.common.dataobjects.PowaDeviceObject;
import com.mpowa.android.sdk.powapos.core.PowaPOSEnums.*;
import com.mpowa.android.sdk.powapos.core.callbacks.PowaPOSCallback;
import com.mpowa.android.sdk.powapos.core.dataobjects.PowaUSBDeviceInfo;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class PowaPOS {
    // the base: its state outlives the SDK object that drives it
    private static final Map<PowaPort, PowaUSBDeviceInfo> usbPorts = new EnumMap<>(PowaPort.class);
    private static final Map<PowaFTDIPort, String> ftdiState = new EnumMap<>(PowaFTDIPort.class);
    private static final Map<PowaFTDIPort, ByteArrayOutputStream> ftdiWritten = new EnumMap<>(PowaFTDIPort.class);
    private static final List<String> printed = new ArrayList<>();
    private static boolean drawerOpen = false;
    private static PrintJobResult printerState = PrintJobResult.SUCCESSFUL;
    private static PowaPOS current;

    private final PowaPOSCallback callback;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final PowaDeviceObject scanner =
            new PowaDeviceObject("T25 scanner", "00:00:00:00:00:00", 0, ConnectionState.CONNECTED);
    private List<String> receipt = null;
    private boolean disposed = false;

    public PowaPOS(Context context, PowaPOSCallback callback) {
        this.callback = callback;
        synchronized (PowaPOS.class) {
            current = this;
        }
    }

    private void post(Runnable r) {
        main.post(() -> {
            if (!disposed) r.run();
        });
    }

    public void initializeMCU() {
        post(() -> callback.onMCUConnectionStateChanged(ConnectionState.CONNECTING));
        post(() -> callback.onMCUConnectionStateChanged(ConnectionState.CONNECTED));
        post(() -> callback.onMCUInitialized(InitializedResult.SUCCESSFUL));
    }

    public void initializeScanner() {
        post(() -> callback.onScannerConnectionStateChanged(ConnectionState.CONNECTED));
        post(() -> callback.onScannerInitialized(InitializedResult.SUCCESSFUL));
    }

    public Scanner getScanner() {
        return new Scanner();
    }

    public MCU getMCU() {
        return new MCU();
    }

    public Printer getPrinter() {
        return new Printer();
    }

    public CashDrawer getCashDrawer() {
        return new CashDrawer();
    }

    public void openFTDIPort(PowaFTDIPort port) {
        synchronized (PowaPOS.class) {
            ftdiState.put(port, "open");
        }
        post(() -> callback.onFTDIDeviceOpened(port));
    }

    public void setFTDIPortConfiguration(PowaFTDIPort port, PowaFTDIBaud baud, PowaFTDIParity parity,
            PowaFTDIStopBits stopBits, PowaFTDIDataBits dataBits) {
        synchronized (PowaPOS.class) {
            ftdiState.put(port, "open " + baud + " " + dataBits + " " + parity + " " + stopBits);
        }
        post(() -> callback.onFTDIPortConfiguration(port, baud, dataBits, parity, stopBits));
    }

    public void setFTDIPortControlLineState(PowaFTDIPort port, boolean rts, boolean dtr,
            boolean rtsCts, boolean xonXoff) {
        post(() -> callback.onFTDIPortControlLineState(port, rts, dtr, rtsCts, xonXoff));
    }

    public void writeFTDIData(PowaFTDIPort port, byte[] data) {
        synchronized (PowaPOS.class) {
            ftdiWritten.computeIfAbsent(port, p -> new ByteArrayOutputStream()).write(data, 0, data.length);
        }
    }

    public void closeFTDIPort(PowaFTDIPort port) {
        synchronized (PowaPOS.class) {
            ftdiState.put(port, "closed");
        }
    }

    public void dispose() {
        disposed = true;
        synchronized (PowaPOS.class) {
            if (current == this) current = null;
        }
    }

    public class Scanner {
        public List<PowaDeviceObject> getAvailableScanners() {
            return Collections.singletonList(scanner);
        }

        public void selectScanner(PowaDeviceObject selected) {
        }
    }

    public class MCU {
        public void requestUSBDeviceInformation(PowaPort port) {
            PowaUSBDeviceInfo info;
            synchronized (PowaPOS.class) {
                info = usbPorts.get(port);
            }
            post(() -> callback.onUSBDeviceInformation(info != null, info));
        }
    }

    public class Printer {
        private void print(String job) {
            synchronized (PowaPOS.class) {
                if (receipt != null) {
                    receipt.add(job);
                    return;
                }
            }
            finish(Collections.singletonList(job));
        }

        /** Prints the jobs if the printer is ready; the result is the printer's state. */
        private void finish(List<String> jobs) {
            PrintJobResult result;
            synchronized (PowaPOS.class) {
                result = printerState;
                if (result == PrintJobResult.SUCCESSFUL) printed.addAll(jobs);
            }
            post(() -> callback.onPrintJobResult(result));
        }

        public void printData(byte[] data) {
            print("data " + new String(data, StandardCharsets.ISO_8859_1));
        }

        public void startReceipt() {
            synchronized (PowaPOS.class) {
                receipt = new ArrayList<>();
            }
        }

        public void printReceipt() {
            List<String> jobs;
            synchronized (PowaPOS.class) {
                jobs = receipt == null ? Collections.emptyList() : receipt;
                receipt = null;
            }
            finish(jobs);
        }

        public void printBarCode(PowaPrintBarCodeType type, String data) {
            print("barcode " + type + " " + data);
        }

        public void printImage(Bitmap image) {
            print("image " + image.getWidth() + "x" + image.getHeight());
        }
    }

    public class CashDrawer {
        public void openCashDrawer() {
            synchronized (PowaPOS.class) {
                drawerOpen = true;
            }
        }

        public void requestCashDrawerStatus() {
            boolean open;
            synchronized (PowaPOS.class) {
                open = drawerOpen;
            }
            post(() -> callback.onCashDrawerStatus(open ? CashDrawerStatus.OPENED : CashDrawerStatus.CLOSED));
        }
    }

    // ---------- device side, for tests and the start

    /** Reports an event of the base through the SDK object that drives it now, if any. */
    private static void report(Consumer<PowaPOSCallback> event) {
        PowaPOS pos;
        synchronized (PowaPOS.class) {
            pos = current;
        }
        if (pos != null) pos.post(() -> event.accept(pos.callback));
    }

    /** Attaches a device (vid, pid) on a port of the base, or detaches it with info null. */
    public static void attachUSBDevice(PowaPort port, PowaUSBDeviceInfo info) {
        synchronized (PowaPOS.class) {
            if (info == null) usbPorts.remove(port); else usbPorts.put(port, info);
        }
        if (port.name().startsWith("FTDI")) {
            PowaFTDIPort p = PowaFTDIPort.valueOf(port.name());
            report(callback -> {
                if (info == null) callback.onFTDIDeviceDetached(p); else callback.onFTDIDeviceAttached(p);
            });
        } else {
            PowaHIDPort p = PowaHIDPort.valueOf(port.name());
            report(callback -> {
                if (info == null) callback.onHIDDeviceDetached(p, PowaHIDType.KEYBOARD);
                else callback.onHIDDeviceAttached(p, PowaHIDType.KEYBOARD);
            });
        }
    }

    /** The scanner reads a code. */
    public static void scan(byte[] data) {
        report(callback -> callback.onScannerRead(data));
    }

    /** The HID device on a port (a keyboard, as attachUSBDevice reports it) sends input. */
    public static void receiveHID(PowaHIDPort port, byte[] data) {
        report(callback -> callback.onHIDReceivedData(port, PowaHIDType.KEYBOARD, data));
    }

    /** An FTDI port receives bytes from its device. */
    public static void receiveFTDI(PowaFTDIPort port, byte[] data) {
        report(callback -> callback.onFTDIReceivedData(port, data));
    }

    public static synchronized void closeCashDrawer() {
        drawerOpen = false;
    }

    /** The cash drawer is plugged into the base, or unplugged. */
    public static void attachCashDrawer(boolean attached) {
        report(callback -> {
            if (attached) callback.onCashDrawerAttached(); else callback.onCashDrawerDetached();
        });
    }

    /** The printer's state: SUCCESSFUL when ready (at start), else the ERROR_* that it reports. */
    public static synchronized void setPrinterState(PrintJobResult state) {
        printerState = state;
    }

    public static synchronized List<String> takePrinted() {
        List<String> out = new ArrayList<>(printed);
        printed.clear();
        return out;
    }

    public static synchronized String ftdiState(PowaFTDIPort port) {
        return ftdiState.get(port);
    }

    public static synchronized byte[] takeFTDIWritten(PowaFTDIPort port) {
        ByteArrayOutputStream out = ftdiWritten.remove(port);
        return out == null ? new byte[0] : out.toByteArray();
    }
}
