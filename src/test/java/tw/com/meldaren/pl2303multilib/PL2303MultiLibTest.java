/*
 * Drives PL2303MultiLib against Robolectric's UsbManager, with ShadowUsbDeviceConnection standing
 * in for each adapter's chip. Three devices are plugged in, and two of them carry vendor 0x067B.
 * The test checks that enumerate finds those two and that one opens with a given UART setting,
 * with the line coding read back from the chip. It then writes and reads data, sets DTR and RTS
 * separately on each adapter, and reads the modem status. It also covers the error codes for a
 * missing slot, surviving an unplug broadcast, and release leaving nothing to enumerate.
 */
package tw.com.meldaren.pl2303multilib;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Set;
import java.util.function.BooleanSupplier;

import tw.com.meldaren.pl2303multilib.PL2303MultiLib.BaudRate;
import tw.com.meldaren.pl2303multilib.PL2303MultiLib.DataBits;
import tw.com.meldaren.pl2303multilib.PL2303MultiLib.FlowControl;
import tw.com.meldaren.pl2303multilib.PL2303MultiLib.Parity;
import tw.com.meldaren.pl2303multilib.PL2303MultiLib.StopBits;
import usbdevice.Pl2303Chip;
import usbdevice.ShadowUsbDeviceConnection;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** PL2303 USB-serial adapters. */
@RunWith(RobolectricTestRunner.class)
public class PL2303MultiLibTest {
    /** An adapter whose device node exists: a file under this test's temporary folder. */
    private static UsbDevice adapter(String node, int vendorId, int productId) throws Exception {
        // The node is a nested path such as bus/usb/001/004, so its parent folders must be made
        // before the file can be created.
        File file = new File(RuntimeEnvironment.getTempDirectory().createIfNotExists("dev").toFile(), node);
        file.getParentFile().mkdirs();
        file.createNewFile();
        // The interface has one vendor-specific interface with three endpoints: interrupt IN 0x81,
        // bulk OUT 0x02 and bulk IN 0x83. The high address bit marks the IN direction.
        UsbInterface iface = new UsbInterface(0, 0, "serial", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        iface.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 10, 1),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "configuration", 0, 0);
        configuration.setInterfaces(new Parcelable[] {iface});
        // The device name is the file path. So getDeviceName, getDevicePathByIndex and the
        // ShadowUsbDeviceConnection lookups all use that same path as their key.
        return new UsbDevice.Builder(file.getPath(), vendorId, productId, 0, 0, 0, "maker", "serial", "1.0",
                new UsbConfiguration[] {configuration}, node, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return node;
                    }
                });
    }

    /**
     * Polls every 10 ms for up to 5 s and returns quietly on timeout. The assertion that follows
     * is what reports a failure.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(10);
    }

    @Test
    public void twoAdaptersAreFoundOpenedWrittenReadAndReleased() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        // The third device has vendor 0x1234, so enumerate is expected to count only the first
        // two.
        UsbDevice[] devices = {adapter("bus/usb/001/004", 0x067B, 0x2303), adapter("bus/usb/001/005", 0x067B, 0x2551),
                adapter("bus/usb/001/006", 0x1234, 0x5678)};
        for (UsbDevice d : devices) {
            shadowOf(usb).addOrUpdateUsbDevice(d, true);
            // Each path gets a chip before the library looks for it. The same call later returns
            // that path's chip.
            ShadowUsbDeviceConnection.pl2303(d.getDeviceName());
        }
        PL2303MultiLib lib = new PL2303MultiLib(usb, app, "com.galletia.galletia_pro.PL2303_PERMISSION");
        assertEquals(2, lib.enumerate());
        // The count can reach 2 after enumerate has returned, so the test waits before asserting.
        waitFor(() -> lib.getProlificUSBDeviceCount() == 2);
        assertEquals(2, lib.getProlificUSBDeviceCount());
        String first = lib.getDevicePathByIndex(0);
        // Which adapter lands in slot 0 is not fixed, so the two paths are compared as a set.
        assertTrue(Set.of(devices[0].getDeviceName(), devices[1].getDeviceName()).equals(
                Set.of(first, lib.getDevicePathByIndex(1))));

        // a rate above 1228800 before the chip is identified
        assertEquals(-3, lib.setup(0, BaudRate.B6000000, DataBits.D8, StopBits.S1, Parity.NONE, FlowControl.OFF));
        assertTrue(lib.OpenDevByUARTSetting(0, BaudRate.B9600, DataBits.D8, StopBits.S1, Parity.NONE, FlowControl.OFF));
        Pl2303Chip chip = ShadowUsbDeviceConnection.pl2303(first);
        // This is the 7-byte line coding in USB CDC order. 9600 is 0x2580, sent little-endian as
        // 0x80 0x25 0 0, followed by stop bits 0 (one bit), parity 0 (none) and 8 data bits.
        assertArrayEquals(new byte[] {(byte) 0x80, 0x25, 0, 0, 0, 0, 8}, chip.lineCoding());

        byte[] out = "AT\r".getBytes();
        assertEquals(out.length, lib.write(0, out));
        // takeReceived gives the bytes the chip got from the bulk OUT endpoint. They must equal
        // "AT\r" exactly.
        assertArrayEquals(out, ShadowUsbDeviceConnection.takeReceived(first));
        ShadowUsbDeviceConnection.send(first, "OK\r\n".getBytes());
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        byte[] chunk = new byte[16];
        long end = System.currentTimeMillis() + 5000;
        // read may return 0 or part of the reply. The loop gathers chunks until all 4 bytes of
        // "OK\r\n" arrive, sleeping only on an empty read, for up to 5 s.
        while (received.size() < 4 && System.currentTimeMillis() < end) {
            int n = lib.read(0, chunk);
            if (n > 0) received.write(chunk, 0, n); else Thread.sleep(10);
        }
        assertEquals("OK\r\n", received.toString());

        // each adapter keeps its own control lines
        Pl2303Chip secondChip = ShadowUsbDeviceConnection.pl2303(lib.getDevicePathByIndex(1));
        // The chip's controlLines holds DTR as 0x01 and RTS as 0x02. DTR on for slot 0 gives 0x01,
        // and RTS on for slot 1 gives 0x02 only on the second chip. RTS on for slot 0 then makes
        // 0x03, and DTR off leaves 0x02.
        assertEquals(0, lib.setDTR(0, true));
        assertEquals(0, lib.setRTS(1, true));
        assertEquals(0x01, chip.controlLines());
        assertEquals(0x02, secondChip.controlLines());
        assertEquals(0, lib.setRTS(0, true));
        assertEquals(0x03, chip.controlLines());
        lib.setDTR(0, false);
        assertEquals(0x02, chip.controlLines());
        chip.setModemStatus(0x03);
        // Element 0 holds a non-negative result and element 1 the status flags. With the chip
        // reporting 0x03, both DSR_ON and CTS_ON are expected.
        int[] modem = lib.PL2303HXD_GetCommModemStatus(0);
        assertTrue(modem[0] >= 0);
        assertEquals(PL2303MultiLib.PL2303HXD_DSR_ON | PL2303MultiLib.PL2303HXD_CTS_ON, modem[1]);

        // Only two adapters were found, so slot 2 fails to open and a write to it returns -1.
        // setup on slot 9 returns -2, unlike the -3 that an unsupported rate gave on slot 0.
        assertFalse(lib.OpenDevByUARTSetting(2, BaudRate.B9600, DataBits.D8, StopBits.S1, Parity.NONE, FlowControl.OFF));
        assertEquals(-1, lib.write(2, out));
        assertEquals(-2, lib.setup(9, BaudRate.B9600, DataBits.D8, StopBits.S1, Parity.NONE, FlowControl.OFF));

        // the adapter in slot 0 is unplugged: the one in slot 1 still opens
        UsbDevice unplugged = first.equals(devices[0].getDeviceName()) ? devices[0] : devices[1];
        ShadowUsbDeviceConnection.detach(first);
        // The chip is detached first, then the detach broadcast carries the UsbDevice. Idling the
        // main looper delivers it, so the count drops before the next assertion.
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, unplugged));
        shadowOf(getMainLooper()).idle();
        assertEquals(1, lib.getProlificUSBDeviceCount());
        // Slot 1 still opens while the count is 1, so the remaining adapter keeps its index.
        assertTrue(lib.OpenDevByUARTSetting(1, BaudRate.B9600, DataBits.D8, StopBits.S1, Parity.NONE, FlowControl.OFF));

        lib.release();
        assertEquals(0, lib.getProlificUSBDeviceCount());
        // After release, enumerate returns 0 even though the devices are still in the UsbManager.
        assertEquals(0, lib.enumerate()); // a released library has no adapters to look for
    }
}
