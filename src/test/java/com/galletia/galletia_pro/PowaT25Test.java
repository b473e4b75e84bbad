/*
 * Runs a T25 base through the app's USB attach and permission broadcasts against the PowaPOS SDK
 * as the test sees it. It then checks the native calls for registration, port changes, scanner and
 * HID input, printing, the cash drawer and an FTDI serial port. attachAndGrant brings the base up
 * before every test and detachAtTheEnd takes it down afterwards, so each test starts from a
 * registered base with one FTDI and one HID device attached.
 */
package com.galletia.galletia_pro;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.galletia.galletia_pro.nativeside.NativeSide;
import com.mpowa.android.sdk.powapos.PowaPOS;
import com.mpowa.android.sdk.powapos.core.PowaPOSEnums.PowaFTDIPort;
import com.mpowa.android.sdk.powapos.core.PowaPOSEnums.PowaHIDPort;
import com.mpowa.android.sdk.powapos.core.PowaPOSEnums.PowaPort;
import com.mpowa.android.sdk.powapos.core.PowaPOSEnums.PrintJobResult;
import com.mpowa.android.sdk.powapos.core.dataobjects.PowaUSBDeviceInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.bindings.QtActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The T25 POS base through the PowaPOS SDK. */
@RunWith(RobolectricTestRunner.class)
public class PowaT25Test {
    private Application app;
    /**
     * USB device id of the base, which every native call here carries as its first argument.
     */
    private int id;

    /**
     * Builds the base as a UsbDevice whose serial reader answers T25; a fresh instance is built
     * for each attach and detach.
     */
    private static UsbDevice t25() {
        return new UsbDevice.Builder("/dev/bus/usb/002/004", 0x04d8, 0x0204, 0, 0, 0, "Powa", "T25", "1.0",
                new UsbConfiguration[0], "T25", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "T25";
                    }
                });
    }

    private void idle() {
        shadowOf(getMainLooper()).idle();
    }

    private List<String> calls(String name) {
        return NativeSide.calls(name).stream().map(NativeSide.Call::toString).toList();
    }

    @Before
    public void attachAndGrant() {
        NativeSide.clear();
        // Drains anything an earlier test printed, so takePrinted later returns only this test's
        // output.
        PowaPOS.takePrinted();
        PowaPOS.setPrinterState(PrintJobResult.SUCCESSFUL);
        // The devices are attached to the SDK before the base is granted, so the port walk at
        // start-up sees FTDI_2 and HID_1 attached.
        PowaPOS.attachUSBDevice(PowaPort.FTDI_2, new PowaUSBDeviceInfo(0x0403, 0x6001));
        PowaPOS.attachUSBDevice(PowaPort.HID_1, new PowaUSBDeviceInfo(0x05e0, 0x1200));
        app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(QtActivity.class).setup();
        UsbDevice t25 = t25();
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(t25, true);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, t25));
        // The attach broadcast comes first, then a granted reply on the app's USB permission
        // action.
        app.sendBroadcast(new Intent("com.galletia.galletia_pro.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, t25).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        idle();
        // Idles, moves the clock one second so that delayed work runs, then idles again for
        // whatever that work posts.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        idle();
        id = t25.getDeviceId();
    }

    private void detach() {
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, t25()));
        idle();
    }

    @After
    public void detachAtTheEnd() {
        detach();
    }

    @Test
    public void baseRegistersReportsItsStateAndWalksItsPorts() {
        // Each event arrives once. The walk numbers ports 0 and 1 for FTDI and 2 and 3 for HID, so
        // the attached FTDI_2 shows as 1 and HID_1 as 2.
        assertEquals(List.of("powa_t25_register(" + id + ")"), calls("powa_t25_register"));
        assertEquals(List.of("powa_t25_mcu_connecting(" + id + ")"), calls("powa_t25_mcu_connecting"));
        assertEquals(List.of("powa_t25_mcu_initialized(" + id + ", 0)"), calls("powa_t25_mcu_initialized"));
        assertEquals(List.of("powa_t25_scanner_initialized(" + id + ", 0)"), calls("powa_t25_scanner_initialized"));
        assertEquals(List.of("powa_t25_ftdi_detach(" + id + ", 0)"), calls("powa_t25_ftdi_detach"));
        assertEquals(List.of("powa_t25_ftdi_attach(" + id + ", 1)"), calls("powa_t25_ftdi_attach"));
        assertEquals(List.of("powa_t25_hid_attach(" + id + ", 2)"), calls("powa_t25_hid_attach"));
        assertEquals(List.of("powa_t25_hid_detach(" + id + ", 3)"), calls("powa_t25_hid_detach"));

        PowaPOS.scan("4006381333931".getBytes());
        idle();
        // The scanned bytes arrive unchanged as the second argument.
        assertArrayEquals("4006381333931".getBytes(), (byte[]) NativeSide.calls("powa_t25_scanner_input").get(0).args[1]);
        PowaPOS.receiveHID(PowaHIDPort.HID_1, new byte[] {0x1e});
        idle();
        // HID input is rendered as hex, so the byte 0x1e appears as 1E.
        assertEquals(List.of("powa_t25_hid_input(" + id + ", 2, 1E)"), calls("powa_t25_hid_input"));

        detach();
        assertEquals(List.of("powa_t25_unregister(" + id + ")"), calls("powa_t25_unregister"));
        // After detach the id no longer prints, and the write returns 0.
        assertEquals(0, UsbPosDevices.printerWrite(id, new byte[] {1}));
    }

    @Test
    public void basePrints() throws Exception {
        // A plain write returns the number of bytes taken, six here.
        assertEquals(6, UsbPosDevices.printerWrite(id, "Hello\n".getBytes()));
        UsbPosDevices.startReceipt(id);
        UsbPosDevices.printerWrite(id, "Item 1.00\n".getBytes());
        // Barcode type 0 prints as CODE_39 and type 3 as UPC_A; type 4 is refused with false and
        // prints nothing.
        assertTrue(UsbPosDevices.printBarcode(id, 0, "12345"));
        assertTrue(UsbPosDevices.printBarcode(id, 3, "036000291452"));
        assertFalse(UsbPosDevices.printBarcode(id, 4, "12345"));
        UsbPosDevices.printReceipt(id);
        File png = new File(app.getCacheDir(), "logo.png");
        // A 16 × 8 bitmap is saved as a PNG for printImage to load.
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(UsbPosDevices.printImage(id, png.getPath()));
        idle();
        // Five printed entries appear in call order, yet only three success reports are made.
        assertEquals(List.of("data Hello\n", "data Item 1.00\n", "barcode CODE_39 12345",
                "barcode UPC_A 036000291452", "image 16x8"), PowaPOS.takePrinted());
        assertEquals(3, NativeSide.calls("powa_t25_printer_successful").size());

        // With the printer out of paper, nothing is printed and the error is reported once.
        PowaPOS.setPrinterState(PrintJobResult.ERROR_OUT_OF_PAPER);
        UsbPosDevices.printerWrite(id, "Hello\n".getBytes());
        idle();
        assertEquals(List.of(), PowaPOS.takePrinted());
        assertEquals(List.of("powa_t25_printer_error_out_of_paper(" + id + ")"), calls("powa_t25_printer_error_out_of_paper"));

        // An id with no base attached gives 0 or false from each print call.
        assertEquals(0, UsbPosDevices.printerWrite(id + 1, "Hello\n".getBytes()));
        assertFalse(UsbPosDevices.printBarcode(id + 1, 0, "12345"));
        assertFalse(UsbPosDevices.printImage(id + 1, png.getPath()));
    }

    @Test
    public void drawerOpensAndReportsItsStatus() {
        // Both changes are reported, detached before attached, in the order the SDK raised them.
        PowaPOS.attachCashDrawer(false);
        PowaPOS.attachCashDrawer(true);
        idle();
        assertEquals(List.of("powa_t25_cash_drawer_detached(" + id + ")", "powa_t25_cash_drawer_attached(" + id + ")"),
                NativeSide.calls().stream().filter(c -> c.name.matches("powa_t25_cash_drawer_(at|de)tached"))
                        .map(NativeSide.Call::toString).toList());
        // Each drawerIsOpen answer arrives as a status call: 1 while the drawer is open, 0 after
        // the SDK closes it.
        UsbPosDevices.openDrawer(id);
        UsbPosDevices.drawerIsOpen(id);
        idle();
        PowaPOS.closeCashDrawer();
        UsbPosDevices.drawerIsOpen(id);
        idle();
        assertEquals(List.of("powa_t25_cash_drawer_status(" + id + ", 1)", "powa_t25_cash_drawer_status(" + id + ", 0)"),
                calls("powa_t25_cash_drawer_status"));
    }

    @Test
    public void serialPortIsEnabledWrittenReadAndDisabled() {
        // Serial port 1 maps to FTDI_2, matching the port walk. The SDK state shows the line
        // settings, and a status call follows.
        assertTrue(UsbPosDevices.serialPortEnable(id, 1, SerialPort.baud_9600, SerialPort.data_8,
                SerialPort.parity_none, SerialPort.stop_1, SerialPort.autortscts));
        idle();
        assertEquals("open BAUD_9600 DATA_BITS_8 PARITY_NONE STOP_BIT_1", PowaPOS.ftdiState(PowaFTDIPort.FTDI_2));
        assertEquals(List.of("powa_t25_ftdi_status(" + id + ", 1, false, false, true, false)"), calls("powa_t25_ftdi_status"));

        // The write returns three, and the SDK receives the bytes unchanged; bytes received come
        // back to the native side as the third argument.
        assertEquals(3, UsbPosDevices.serialPortWrite(id, 1, new byte[] {1, 2, 3}));
        assertArrayEquals(new byte[] {1, 2, 3}, PowaPOS.takeFTDIWritten(PowaFTDIPort.FTDI_2));
        PowaPOS.receiveFTDI(PowaFTDIPort.FTDI_2, new byte[] {4, 5});
        idle();
        assertArrayEquals(new byte[] {4, 5}, (byte[]) NativeSide.calls("powa_t25_ftdi_input").get(0).args[2]);

        // Disabling the port leaves the FTDI port closed.
        assertTrue(UsbPosDevices.serialPortDisable(id, 1));
        assertEquals("closed", PowaPOS.ftdiState(PowaFTDIPort.FTDI_2));

        // Port 0, reported detached at start, is refused when given a raw baud argument of 8. Any
        // call for an unknown id is refused as well.
        assertFalse(UsbPosDevices.serialPortEnable(id, 0, 8, SerialPort.data_8, SerialPort.parity_none, SerialPort.stop_1, SerialPort.manual));
        assertFalse(UsbPosDevices.serialPortEnable(id + 1, 0, SerialPort.baud_9600, SerialPort.data_8, SerialPort.parity_none, SerialPort.stop_1, SerialPort.manual));
        assertEquals(0, UsbPosDevices.serialPortWrite(id + 1, 0, new byte[] {1}));
    }
}
