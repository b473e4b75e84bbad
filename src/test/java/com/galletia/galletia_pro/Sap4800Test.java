package com.galletia.galletia_pro;

import com.galletia.galletia_pro.nativeside.NativeSide;
import com.gigabyte.android.backlight.backlight;
import com.zzzapi.gpio.gpio;
import com.zzzapi.uart.uart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.bindings.QtActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** SAP-4800 and SAP-530 peripherals. */
@RunWith(RobolectricTestRunner.class)
public class Sap4800Test {
    private QtActivity activity;

    @Before
    public void start() {
        NativeSide.clear();
        activity = Robolectric.buildActivity(QtActivity.class).setup().get();
    }

    /** Runs init on a thread of its own, as the native side does (init prepares a Looper). */
    private void init() throws InterruptedException {
        Thread t = new Thread(() -> Sap4800Peripherals.init(activity));
        t.start();
        t.join();
    }

    private List<String> calls(String name) {
        return NativeSide.calls(name).stream().map(NativeSide.Call::toString).toList();
    }

    @Test
    public void platformFileTellsTheTwoApart() {
        assertFalse(Sap4800Peripherals.isSap4800() || Sap4800Peripherals.isSap530());
        Sap4800Peripherals.setSap4800();
        assertTrue(Sap4800Peripherals.isSap4800());
        assertFalse(Sap4800Peripherals.isSap530());
        Sap4800Peripherals.setSap530();
        assertTrue(Sap4800Peripherals.isSap530());
        assertFalse(Sap4800Peripherals.isSap4800());
        assertFalse(Sap4800Peripherals.isSam4());
        ShadowBuild.setManufacturer("Freescale");
        ShadowBuild.setModel("M2MX6OP");
        assertTrue(Sap4800Peripherals.isSam4());
    }

    @Test
    public void sap4800DrawersAndSerialPortsComeAndGo() throws Exception {
        Sap4800Peripherals.setSap4800();
        init();
        assertEquals(List.of("drawer_register(1)", "drawer_register(2)"), calls("drawer_register"));
        assertEquals(6, calls("serial_port_register").size());

        assertEquals(0, Sap4800Peripherals.drawerSetOpen(1));
        assertEquals(List.of(1, 0), gpio.takeWrites(gpio.PIN.DRAWER_1_OPEN));
        assertEquals(-1, Sap4800Peripherals.drawerSetOpen(3));
        new gpio().set(gpio.PIN.CHECK_VDRAWER_2_OPEN, 1);
        assertEquals(1, Sap4800Peripherals.drawerGetStatus(2));
        new gpio().set(gpio.PIN.CHECK_VDRAWER_2_OPEN, 0);
        assertEquals(0, Sap4800Peripherals.drawerGetStatus(2));
        assertEquals(-1, Sap4800Peripherals.drawerGetStatus(0));

        Sap4800Peripherals.shutdown();
        assertEquals(List.of("drawer_unregister(1)", "drawer_unregister(2)"), calls("drawer_unregister"));
        assertEquals(6, calls("serial_port_unregister").size());
    }

    @Test
    public void initDoesNothingOnAnotherDevice() throws Exception {
        init();
        Sap4800Peripherals.shutdown();
        assertTrue(NativeSide.calls().stream().noneMatch(c -> c.name.startsWith("drawer_") || c.name.startsWith("serial_")));
    }

    @Test
    public void shutdownSkipsPortsThatInitNeverMade() throws Exception {
        // a new process: init ran before the till was set up as a SAP-530
        ReflectionHelpers.setStaticField(Sap4800Peripherals.class, "serialListener",
                Array.newInstance(Class.forName("com.galletia.galletia_pro.Sap4800Peripherals$SerialListener"), 6));
        init();
        Sap4800Peripherals.setSap530();
        Sap4800Peripherals.shutdown();
        assertTrue(calls("serial_port_unregister").isEmpty());
    }

    @Test
    public void sap530DisplayGoesOffAndOn() throws Exception {
        Sap4800Peripherals.setSap530();
        init();
        assertTrue(calls("drawer_register").isEmpty());
        Sap4800Peripherals.sap530DisplayOff();
        assertEquals(0, new backlight().get());
        Sap4800Peripherals.sap530DisplayOn();
        assertEquals(99, new backlight().get());
    }

    @Test
    public void serialPortWritesReadsAndRejectsBadSettings() throws Exception {
        Sap4800Peripherals.setSap530();
        init();
        assertEquals(0, Sap4800Peripherals.serialListenerEnable(2, SerialPort.baud_9600, SerialPort.data_8,
                SerialPort.parity_none, SerialPort.stop_1, SerialPort.manual));
        assertEquals("9600 8 1 0 0", uart.settings("/dev/ttymxc1"));

        assertEquals(0, Sap4800Peripherals.serialListenerWrite(2, new byte[] {'O', 'K', 0x0d, 'x'}, 3));
        assertArrayEquals(new byte[] {'O', 'K', 0x0d}, uart.takeWritten("/dev/ttymxc1"));

        uart.feed("/dev/ttymxc1", new byte[] {1, 2, 3, 4, 5});
        assertNotNull(NativeSide.await("serial_port_data_ready", 5000));
        byte[] buffer = new byte[3];
        assertEquals(3, Sap4800Peripherals.serialListenerRead(2, buffer, 3));
        assertArrayEquals(new byte[] {1, 2, 3}, buffer);
        assertEquals(0, Sap4800Peripherals.serialListenerClear(2));
        assertEquals(0, Sap4800Peripherals.serialListenerRead(2, buffer, 3));
        assertEquals(-1, Sap4800Peripherals.serialListenerSetControl(2, 0));
        assertEquals(0, Sap4800Peripherals.serialListenerDisable(2));

        // enabled again some time after disable: a new reader picks up what arrives
        Thread.sleep(300);
        NativeSide.clear();
        assertEquals(0, Sap4800Peripherals.serialListenerEnable(2, SerialPort.baud_9600, SerialPort.data_8,
                SerialPort.parity_none, SerialPort.stop_1, SerialPort.manual));
        uart.feed("/dev/ttymxc1", new byte[] {6, 7});
        assertNotNull(NativeSide.await("serial_port_data_ready", 5000));
        assertEquals(2, Sap4800Peripherals.serialListenerRead(2, buffer, 3));
        assertArrayEquals(new byte[] {6, 7}, Arrays.copyOf(buffer, 2));
        assertEquals(0, Sap4800Peripherals.serialListenerDisable(2));

        int[] good = {SerialPort.baud_9600, SerialPort.data_8, SerialPort.parity_none, SerialPort.stop_1, SerialPort.manual};
        for (int arg = 0; arg < 5; arg++) {
            int[] bad = Arrays.copyOf(good, 5);
            bad[arg] = 9;
            assertEquals(-1 - arg, Sap4800Peripherals.serialListenerEnable(3, bad[0], bad[1], bad[2], bad[3], bad[4]));
        }
        Sap4800Peripherals.shutdown();
    }
}
