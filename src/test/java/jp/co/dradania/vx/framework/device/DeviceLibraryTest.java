package jp.co.dradania.vx.framework.device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Drawer, Mcr, IButton, SerialCom and LineDisplay against the device service. */
@RunWith(RobolectricTestRunner.class)
public class DeviceLibraryTest {
    private static final String HOST = "localhost";

    @Test
    public void drawerOpensReportsAndCloses() {
        Drawer drawer = new Drawer();
        assertEquals(Drawer.Response.ERR_NOTOPEN, drawer.setOpen(1));
        assertEquals(Drawer.Response.SUCCESS, drawer.open(Drawer.OPENMODE_COMMON, HOST));
        assertEquals(Drawer.Response.SUCCESS, drawer.setOpen(3));
        boolean[] open = {false};
        assertEquals(Drawer.Response.SUCCESS, drawer.getStatus(3, open));
        assertTrue(open[0]);
        DeviceCommon.closeDrawer(3);
        drawer.getStatus(3, open);
        assertFalse(open[0]);
        assertEquals(Drawer.Response.ERR_PARAMETER, drawer.setOpen(5));
        assertEquals(Drawer.Response.ERR_PARAMETER, drawer.getStatus(0, open));

        Drawer other = new Drawer();
        assertEquals(Drawer.Response.ERR_OPENCONFLICT, other.open(Drawer.OPENMODE_EXCLUSIVE, HOST));
        assertEquals(Drawer.Response.SUCCESS, drawer.close());
        assertEquals(Drawer.Response.ERR_NOTOPEN, drawer.close());

        // drawer 2 held by another application: the open fails and lets go of the drawers it opened
        DeviceCommon otherApp = new DeviceCommon();
        assertEquals(Drawer.Response.SUCCESS, otherApp.open(1, 3, 2, Drawer.OPENMODE_EXCLUSIVE, HOST));
        assertEquals(Drawer.Response.ERR_OPENCONFLICT, drawer.open(Drawer.OPENMODE_COMMON, HOST));
        otherApp.close(2);
        assertEquals(Drawer.Response.SUCCESS, other.open(Drawer.OPENMODE_EXCLUSIVE, HOST));
        assertEquals(Drawer.Response.SUCCESS, other.close());

        // drawer 4 not on its board: the others open, drawer 4 answers that it is not open
        DeviceCommon.connectDrawer(4, false);
        try {
            assertEquals(Drawer.Response.SUCCESS, drawer.open(Drawer.OPENMODE_COMMON, HOST));
            assertEquals(Drawer.Response.ERR_NOTOPEN, drawer.setOpen(4));
            assertEquals(Drawer.Response.ERR_NOTOPEN, drawer.getStatus(4, open));
            assertEquals(Drawer.Response.SUCCESS, drawer.close());
        } finally {
            DeviceCommon.connectDrawer(4, true);
        }
    }

    @Test
    public void cardReaderCallsBackOnSwipeAndReadsTheTracks() {
        Mcr mcr = new Mcr();
        assertEquals(Mcr.Response.SUCCESS, mcr.open(Mcr.OPENMODE_EXCLUSIVE, HOST));
        assertEquals(Mcr.Response.ERR_OPENCONFLICT, new Mcr().open(Mcr.OPENMODE_COMMON, HOST));
        Mcr remote = new Mcr(); // another terminal's reader
        assertEquals(Mcr.Response.SUCCESS, remote.open(Mcr.OPENMODE_EXCLUSIVE, "pos2"));
        remote.close();
        int[] notified = {0};
        mcr.setCallback(() -> notified[0]++);
        DeviceCommon.swipeCard("%B4111^DOE/J?".getBytes(), ";4111=2512?".getBytes(), new byte[0]);
        assertEquals(1, notified[0]);

        byte[] t1 = new byte[Mcr.MCR_LEN_TRACK1], t2 = new byte[Mcr.MCR_LEN_TRACK2], t3 = new byte[Mcr.MCR_LEN_TRACK3];
        assertEquals(Mcr.Response.SUCCESS, mcr.readData(t1, t2, t3));
        assertEquals("%B4111^DOE/J?", new String(t1, 0, 13));
        assertEquals(";4111=2512?", new String(t2, 0, 11));
        assertEquals(0, t3[0]);
        assertEquals(Mcr.Response.SUCCESS, mcr.close());
        assertEquals(Mcr.Response.ERR_NOTOPEN, mcr.readData(t1, t2, t3));
    }

    @Test
    public void iButtonCallsBackOnTouchAndReadsPresentAndAbsent() {
        IButton button = new IButton();
        assertEquals(IButton.Response.SUCCESS, button.open(IButton.OPENMODE_COMMON, HOST));
        IButton remote = new IButton(); // another terminal's reader
        assertEquals(IButton.Response.SUCCESS, remote.open(IButton.OPENMODE_EXCLUSIVE, "pos2"));
        assertEquals(IButton.Response.ERR_OPENCONFLICT, new IButton().open(IButton.OPENMODE_COMMON, "pos2"));
        remote.close();
        List<Boolean> events = new ArrayList<>();
        button.setCallback((exist, data) -> events.add(exist));
        byte[] id = {1, 2, 3, 4, 5, 6, 7, 8};
        DeviceCommon.touchIButton(id);

        byte[] data = new byte[IButton.IBUTTON_LEN_DATA];
        boolean[] exist = {false};
        assertEquals(IButton.Response.SUCCESS, button.readData(data, exist));
        assertTrue(exist[0]);
        assertArrayEquals(id, Arrays.copyOfRange(data, 1, 9));

        DeviceCommon.touchIButton(null);
        button.readData(data, exist);
        assertFalse(exist[0]);
        assertEquals(List.of(true, false), events);
        assertEquals(IButton.Response.SUCCESS, button.close());
        assertEquals(IButton.Response.ERR_NOTOPEN, button.readData(data, exist));
    }

    @Test
    public void serialPortConnectsWritesReadsAndReportsItsLines() {
        DeviceCommon.takeSerialOutput(4); // what earlier tests left on the port
        SerialCom com = new SerialCom();
        assertEquals(-1, com.open(7, SerialCom.OPENMODE_EXCLUSIVE, null));
        assertEquals(SerialCom.Response.SUCCESS, com.open(SerialCom.SERIAL_TYPE_COM4, SerialCom.OPENMODE_EXCLUSIVE, null));
        assertEquals(SerialCom.Response.ERR_OPENCONFLICT, new SerialCom().open(SerialCom.SERIAL_TYPE_COM4, SerialCom.OPENMODE_COMMON, null));
        SerialCom remote = new SerialCom(); // another terminal's port
        assertEquals(SerialCom.Response.SUCCESS, remote.open(SerialCom.SERIAL_TYPE_COM4, SerialCom.OPENMODE_EXCLUSIVE, "pos2"));
        remote.close();
        assertEquals(SerialCom.Response.SUCCESS, com.connectCom(SerialCom.SERIAL_BAUDRATE_9600, SerialCom.SERIAL_BITLEN_8,
                SerialCom.SERIAL_PARITY_NON, SerialCom.SERIAL_STOP_1, SerialCom.SERIAL_FLOW_NON));
        int[] size = {0};
        com.getSendBufferSize(size);
        assertEquals(SerialCom.Response.ERR_PARAMETER, com.writeData(new byte[size[0] + 1], size[0] + 1));
        byte[] big = new byte[size[0]];
        Arrays.fill(big, (byte) 'x');
        assertEquals(SerialCom.Response.SUCCESS, com.writeData(big, big.length));
        assertArrayEquals(big, DeviceCommon.takeSerialOutput(4));
        assertEquals(SerialCom.Response.SUCCESS, com.getEndStatus());

        DeviceCommon.feedSerial(4, new byte[] {0x06, 0x15});
        byte[] status = new byte[6];
        assertEquals(SerialCom.Response.SUCCESS, com.getStatus(status));
        int recvFree = (status[2] & 0xff) + (status[3] & 0xff) * 256;
        int[] recvSize = {0};
        com.getRecvBufferSize(recvSize);
        assertEquals(recvSize[0] - 2, recvFree);
        byte[] in = new byte[16];
        assertEquals(2, com.readData(in));
        assertArrayEquals(new byte[] {0x06, 0x15}, Arrays.copyOf(in, 2));

        assertEquals(SerialCom.Response.SUCCESS, com.setControl(SerialCom.SERIAL_IO_DTR | SerialCom.SERIAL_IO_RTS | SerialCom.SERIAL_IO_CTS));
        int[] control = {0};
        assertEquals(SerialCom.Response.SUCCESS, com.getControl(control));
        assertEquals(SerialCom.SERIAL_IO_DTR | SerialCom.SERIAL_IO_RTS, control[0]);

        assertEquals(SerialCom.Response.SUCCESS, com.disconnectCom());
        assertEquals(SerialCom.Response.SUCCESS, com.close());
        assertEquals(SerialCom.Response.ERR_NOTOPEN, com.readData(in));
    }

    @Test
    public void lineDisplayShowsTextBacklightAndSleep() {
        DeviceCommon.takeSerialOutput(5); // what earlier tests left on the port
        LineDisplay display = new LineDisplay();
        assertEquals(LineDisplay.Response.ERR_PARAMETER, display.open(9, LineDisplay.OPENMODE_EXCLUSIVE, HOST));
        assertEquals(LineDisplay.Response.SUCCESS, display.open(LineDisplay.SERIAL_TYPE_COM5, LineDisplay.OPENMODE_EXCLUSIVE, HOST));
        assertEquals(0, display.setText("TOTAL".getBytes(), "1.00".getBytes(), null, 0, LineDisplay.LCD_CONTROL_SCROLL));
        assertEquals(0, display.setBacklight(LineDisplay.LCD_BACKLIGHT_WHITE));
        assertEquals(LineDisplay.Response.ERR_PARAMETER, display.setBacklight(9));
        assertEquals(0, display.setSleep(LineDisplay.LCD_SLEEP_OFF));
        assertEquals(0, display.setSleep(LineDisplay.LCD_SLEEP_ON));
        assertEquals(0, display.clear());
        assertEquals(LineDisplay.Response.SUCCESS, display.close());

        String text = new String(DeviceCommon.takeSerialOutput(5), StandardCharsets.ISO_8859_1);
        assertTrue(text, text.startsWith("\u001bQATOTAL\r\u001bQE1.00\r\u001bQC\r"));
        assertTrue(text, text.endsWith("\u001bQA\r\u001bQB\r\u001bQC\r"));
        assertEquals(3, text.split("\u001b'", -1).length - 1);
    }
}
