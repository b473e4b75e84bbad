package jp.co.dradania.vx.framework.device;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import jp.co.dradania.vx.framework.device.lineprintertools.LanUp400;
import jp.co.dradania.vx.framework.device.lineprintertools.NetworkPrinterInfo;
import jp.co.dradania.vx.framework.device.lineprintertools.PrinterInfo;
import jp.co.dradania.vx.framework.device.lineprintertools.QREncodeTest;
import lanprinter.Up400LanPrinter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** LinePrinter on the UP-400 LAN printer, and the printer search. */
@RunWith(RobolectricTestRunner.class)
public class LinePrinterTest {
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    @Test
    public void printsTextEscapeSequencesAndBitmapsAndCancels() throws Exception {
        try (Up400LanPrinter printer = new Up400LanPrinter(LOOPBACK, 0)) {
            LinePrinter linePrinter = new LinePrinter();
            assertEquals(LinePrinter.Response.ERR_NOTOPEN, linePrinter.printNormal("early\n"));
            assertEquals(LinePrinter.Response.SUCCESS, linePrinter.open(new LanUp400(LOOPBACK, printer.getPort())));
            assertEquals(LinePrinter.Response.ERR_PARAMETER, linePrinter.open(new LanUp400(LOOPBACK, printer.getPort())));

            assertEquals(LinePrinter.Response.SUCCESS, linePrinter.printNormal("Hello\n"));
            String pc858 = "m\u00b2 m\u00b3 \u00de\u00fe";
            assertEquals(LinePrinter.Response.SUCCESS, linePrinter.printNormal(pc858 + "\n"));
            String barcode = "s108h80w2a-2t-13d12345e";
            assertEquals(LinePrinter.Response.SUCCESS,
                    linePrinter.printNormal("\u001b|" + barcode.length() + "R" + barcode + "\u001b|3lF\u001b|P"));
            Bitmap logo = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888);
            logo.eraseColor(Color.WHITE);
            for (int x = 0; x < 8; x++) logo.setPixel(x, 0, Color.BLACK);
            assertEquals(LinePrinter.Response.SUCCESS, linePrinter.setBitmap(new Bitmap[] {logo}));
            assertEquals(LinePrinter.Response.SUCCESS, linePrinter.getStatus());

            linePrinter.cancel();
            assertEquals(LinePrinter.Response.CANCELED, linePrinter.printNormal("never\n"));
            assertEquals(LinePrinter.Response.SUCCESS, linePrinter.printNormal("tail"));
            assertEquals(LinePrinter.Response.SUCCESS, linePrinter.close());

            // the printer reads on its own thread: wait for the flushed tail to arrive
            String sent = "";
            long end = System.currentTimeMillis() + 5000;
            while (!sent.contains("tail") && System.currentTimeMillis() < end) {
                sent += new String(printer.takeReceived(), StandardCharsets.ISO_8859_1);
                Thread.sleep(10);
            }
            assertTrue(sent, sent.startsWith("\u001b@\u001da\u0000"));
            int hello = sent.indexOf("Hello"), code = sent.indexOf("12345"), feed = sent.indexOf("\u001bd\u0003");
            // one logo of 2 x 1 bytes, column by column: the top row's 8 black dots, then 8 white columns
            int logoAt = sent.indexOf("\u001cq\u0001\u0002\u0000\u0001\u0000" + "\u0080".repeat(8) + "\u0000".repeat(8));
            int tail = sent.indexOf("tail");
            assertTrue(sent, 0 < hello && hello < code && code < feed && feed < logoAt && logoAt < tail);
            assertFalse(sent.contains("never"));
            assertTrue(sent, sent.contains(new String(pc858.getBytes("IBM00858"), StandardCharsets.ISO_8859_1)));
        }
    }

    @Test
    public void qrEscapeIsDrawnAtItsVersionAndDecodes() throws Exception {
        String url = "https://galletia.example/receipt/000123"; // needs version 3
        String fields = "s201n4o1p3q0l0a-2d" + url;              // error level 1, version 3
        try (Up400LanPrinter printer = new Up400LanPrinter(LOOPBACK, 0)) {
            LinePrinter linePrinter = new LinePrinter();
            linePrinter.open(new LanUp400(LOOPBACK, printer.getPort()));
            assertEquals(LinePrinter.Response.SUCCESS, linePrinter.printNormal("\u001b|" + fields.length() + "Q" + fields + "tail"));
            linePrinter.close();

            ByteArrayOutputStream sent = new ByteArrayOutputStream();
            long end = System.currentTimeMillis() + 5000;
            while (!sent.toString(StandardCharsets.ISO_8859_1).contains("tail") && System.currentTimeMillis() < end) {
                sent.write(printer.takeReceived());
                Thread.sleep(10);
            }
            // stack the raster blocks (GS v 0 0 xL xH yL yH, then the dots) and read them
            byte[] bytes = sent.toByteArray();
            ByteArrayOutputStream raster = new ByteArrayOutputStream();
            int rowBytes = 0;
            for (int i = 0; i + 8 <= bytes.length; i++) {
                if (bytes[i] == 0x1d && bytes[i + 1] == 'v' && bytes[i + 2] == '0' && bytes[i + 3] == '0') {
                    rowBytes = (bytes[i + 4] & 0xff) | (bytes[i + 5] & 0xff) << 8;
                    int size = rowBytes * ((bytes[i + 6] & 0xff) | (bytes[i + 7] & 0xff) << 8);
                    raster.write(bytes, i + 8, size);
                    i += 7 + size;
                }
            }
            assertEquals(url, QREncodeTest.decode(raster.toByteArray(), rowBytes));
        }
    }

    @Test
    public void aDeviceWhoseSessionDoesNotOpenIsClosedAgain() throws Exception {
        try (Up400LanPrinter printer = new Up400LanPrinter(LOOPBACK, 0)) {
            LanUp400 device = new LanUp400(LOOPBACK, printer.getPort()) {
                @Override
                public int openPrinterSession() {
                    return Response.ERR_PRINTER_CONNECTION;
                }
            };
            assertEquals(LinePrinter.Response.ERR_PRINTER_CONNECTION, new LinePrinter().open(device));
            assertEquals(LanUp400.Response.ERR_NOTOPEN, device.close());
        }
    }

    @Test
    public void statusReportsPaperEmpty() throws Exception {
        try (Up400LanPrinter printer = new Up400LanPrinter(LOOPBACK, 0)) {
            LinePrinter linePrinter = new LinePrinter();
            linePrinter.open(new LanUp400(LOOPBACK, printer.getPort()));
            printer.setState(Up400LanPrinter.State.PAPER_EMPTY);
            assertEquals(LinePrinter.Response.ERR_PAPEREMPTY, linePrinter.getStatus());
            assertEquals(LinePrinter.Response.ERR_PAPEREMPTY, linePrinter.printNormal("Hello\n"));
            printer.setState(Up400LanPrinter.State.HEAD_OPEN);
            assertEquals(LinePrinter.Response.ERR_OFFLINE, linePrinter.getStatus());
            linePrinter.close();
        }
    }

    @Test
    public void printerInfoListsSerialThenAnsweringNetworkPrinters() throws Exception {
        InetAddress silentHost = InetAddress.getByName("127.0.0.2");
        try (Up400LanPrinter printer = new Up400LanPrinter(LOOPBACK, 0);
             ServerSocket silent = new ServerSocket(printer.getPort(), 1, silentHost)) {
            System.setProperty(NetworkPrinterInfo.HOSTS_PROPERTY, "127.0.0.1, 127.0.0.2,127.0.0.3");
            System.setProperty(NetworkPrinterInfo.PORT_PROPERTY, Integer.toString(printer.getPort()));
            DeviceCommon.feedSerial(2, new byte[] {0x12});

            List<PrinterInfo> found = LinePrinter.getPrinterInfo();
            assertEquals("[COM2, 127.0.0.1:" + printer.getPort() + "]", found.toString());
            assertArrayEquals(new byte[] {0x10, 0x04, 0x01}, DeviceCommon.takeSerialOutput(2));
        } finally {
            System.clearProperty(NetworkPrinterInfo.HOSTS_PROPERTY);
            System.clearProperty(NetworkPrinterInfo.PORT_PROPERTY);
        }
    }
}
