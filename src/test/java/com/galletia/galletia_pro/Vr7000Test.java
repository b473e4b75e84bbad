package com.galletia.galletia_pro;

import com.galletia.galletia_pro.nativeside.NativeSide;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.bindings.QtActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.util.Arrays;
import java.util.List;

import jp.co.dradania.vx.framework.device.DeviceCommon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The VR-7000's drawers, card reader and serial ports. */
@RunWith(RobolectricTestRunner.class)
public class Vr7000Test {
    @Before
    public void setUp() {
        NativeSide.clear();
    }

    @After
    public void shutDown() {
        if (Vr7000Peripherals.isVr7000()) Vr7000Peripherals.shutdown();
    }

    private static void startAsVr7000() {
        ShadowBuild.setManufacturer("Casio");
        ShadowBuild.setModel("V-R7000");
        Robolectric.buildActivity(QtActivity.class).setup();
    }

    private List<String> calls(String name) {
        return NativeSide.calls(name).stream().map(NativeSide.Call::toString).toList();
    }

    private static byte[] filled(int length, char c) {
        byte[] bytes = new byte[length];
        Arrays.fill(bytes, (byte) c);
        return bytes;
    }

    @Test
    public void vr7000RegistersDrawersCardReaderAndPortsThenShutsDown() {
        startAsVr7000();
        assertEquals(List.of("drawer_register(1)", "drawer_register(2)"), calls("drawer_register"));
        assertEquals(List.of("msr_register()"), calls("msr_register"));
        assertEquals(6, calls("serial_port_register").size());

        assertEquals(0, Vr7000Peripherals.drawerSetOpen(1));
        assertEquals(1, Vr7000Peripherals.drawerGetStatus(1));
        DeviceCommon.closeDrawer(1);
        assertEquals(0, Vr7000Peripherals.drawerGetStatus(1));

        DeviceCommon.swipeCard(filled(78, '1'), filled(39, '2'), filled(71, '3'));
        NativeSide.Call swipe = NativeSide.calls("msr_data_received").get(0);
        assertEquals("31,".repeat(78), swipe.args[0]);
        assertEquals("32,".repeat(39), swipe.args[1]);
        assertEquals("33,".repeat(71), swipe.args[2]);

        Vr7000Peripherals.shutdown();
        assertEquals(List.of("drawer_unregister(1)", "drawer_unregister(2)"), calls("drawer_unregister"));
        assertEquals(List.of("msr_unregister()"), calls("msr_unregister"));
        assertEquals(6, calls("serial_port_unregister").size());
    }

    @Test
    public void vr7000SerialPortWritesReadsClearsAndDisables() throws Exception {
        startAsVr7000();
        DeviceCommon.takeSerialOutput(3); // what earlier tests left on the port
        // 19200 8N1, in the SerialPort codes that the native side passes
        assertEquals(0, Vr7000Peripherals.serialListenerEnable(3, SerialPort.baud_19200, SerialPort.data_8,
                SerialPort.parity_none, SerialPort.stop_1, SerialPort.manual));
        byte[] out = "PRICE 1.00\r".getBytes();
        assertEquals(0, Vr7000Peripherals.serialListenerWrite(3, out, out.length));
        assertArrayEquals(out, DeviceCommon.takeSerialOutput(3));

        DeviceCommon.feedSerial(3, new byte[] {'A', 'B', 'C', 'D'});
        assertNotNull(NativeSide.await("serial_port_data_ready", 5000));
        byte[] in = new byte[3];
        assertEquals(3, Vr7000Peripherals.serialListenerRead(3, in, 3));
        assertArrayEquals(new byte[] {'A', 'B', 'C'}, in);
        assertEquals(1, Vr7000Peripherals.serialListenerRead(3, in, 3));
        assertEquals(0, Vr7000Peripherals.serialListenerClear(3));
        assertEquals(0, Vr7000Peripherals.serialListenerRead(3, in, 3));
        assertEquals(0, Vr7000Peripherals.serialListenerSetControl(3, 9));
        assertEquals(0, Vr7000Peripherals.serialListenerDisable(3));

        assertEquals(-1, Vr7000Peripherals.serialListenerEnable(4, SerialPort.baud_57600, SerialPort.data_8,
                SerialPort.parity_none, SerialPort.stop_1, SerialPort.manual));
        assertEquals(-5, Vr7000Peripherals.serialListenerEnable(4, SerialPort.baud_19200, SerialPort.data_8,
                SerialPort.parity_none, SerialPort.stop_1, 3));
    }

    @Test
    public void initDoesNothingOnAnotherDevice() {
        Robolectric.buildActivity(QtActivity.class).setup();
        assertTrue(NativeSide.calls().stream().noneMatch(c -> c.name.startsWith("drawer_") || c.name.startsWith("msr_")));
    }
}
