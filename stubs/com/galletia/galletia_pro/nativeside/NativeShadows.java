/*
 * Stand-in for the app's native (C++) side: a Robolectric shadow of each bridge class answers its
 * native methods; every call goes to NativeSide, which logs and keeps it. Methods that return a
 * boolean answer true, as the native side does when it takes the device.
 */
package com.galletia.galletia_pro.nativeside;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class NativeShadows {
    @Implements(className = "com.galletia.galletia_pro.ExternalDisplay")
    public static class ShadowExternalDisplay {
        @Implementation
        protected static void display_register(int displayId) {
            NativeSide.call("display_register", displayId);
        }
        @Implementation
        protected static void display_unregister(int displayId) {
            NativeSide.call("display_unregister", displayId);
        }
    }

    @Implements(className = "com.galletia.galletia_pro.ExternalStorage")
    public static class ShadowExternalStorage {
        @Implementation
        protected static void update_state(boolean available, boolean writeable) {
            NativeSide.call("update_state", available, writeable);
        }
    }

    @Implements(className = "com.galletia.galletia_pro.UserInputDevice")
    public static class ShadowUserInputDevice {
        @Implementation
        protected static boolean add_input_device(int device_id, String descriptor, String name) {
            NativeSide.call("add_input_device", device_id, descriptor, name);
            return true;
        }
        @Implementation
        protected static boolean add_touchscreen_input_device(int device_id) {
            NativeSide.call("add_touchscreen_input_device", device_id);
            return true;
        }
        @Implementation
        protected static boolean remove_input_device(int device_id) {
            NativeSide.call("remove_input_device", device_id);
            return true;
        }
        @Implementation
        protected static boolean key_down(int keycode, int device_id) {
            NativeSide.call("key_down", keycode, device_id);
            return true;
        }
        @Implementation
        protected static boolean key_up(int keycode, int device_id) {
            NativeSide.call("key_up", keycode, device_id);
            return true;
        }
        @Implementation
        protected static boolean key_multiple(int keycode, int count, int device_id) {
            NativeSide.call("key_multiple", keycode, count, device_id);
            return true;
        }
    }

    @Implements(className = "com.galletia.galletia_pro.BluetoothPosDevices")
    public static class ShadowBluetoothPosDevices {
        @Implementation
        protected static void bluetooth_printer_data_input(String address, byte[] data, int length) {
            NativeSide.call("bluetooth_printer_data_input", address, data, length);
        }
        @Implementation
        protected static void bluetooth_printer_register(String address, String name) {
            NativeSide.call("bluetooth_printer_register", address, name);
        }
        @Implementation
        protected static void bluetooth_printer_unregister(String address) {
            NativeSide.call("bluetooth_printer_unregister", address);
        }
    }

    @Implements(className = "com.galletia.galletia_pro.UsbPosDevices")
    public static class ShadowUsbPosDevices {
        @Implementation
        protected static void usb_printer_register(int num) {
            NativeSide.call("usb_printer_register", num);
        }
        @Implementation
        protected static void usb_printer_data_input(int num, byte[] data, int size) {
            NativeSide.call("usb_printer_data_input", num, data, size);
        }
        @Implementation
        protected static void usb_printer_unregister(int num) {
            NativeSide.call("usb_printer_unregister", num);
        }
        @Implementation
        protected static void powa_t25_register(int num) {
            NativeSide.call("powa_t25_register", num);
        }
        @Implementation
        protected static void powa_t25_unregister(int num) {
            NativeSide.call("powa_t25_unregister", num);
        }
        @Implementation
        protected static void powa_t25_mcu_initialized(int num, int result) {
            NativeSide.call("powa_t25_mcu_initialized", num, result);
        }
        @Implementation
        protected static void powa_t25_mcu_connecting(int num) {
            NativeSide.call("powa_t25_mcu_connecting", num);
        }
        @Implementation
        protected static void powa_t25_mcu_connected(int num) {
            NativeSide.call("powa_t25_mcu_connected", num);
        }
        @Implementation
        protected static void powa_t25_mcu_disconnected(int num) {
            NativeSide.call("powa_t25_mcu_disconnected", num);
        }
        @Implementation
        protected static void powa_t25_hid_attach(int num, int port) {
            NativeSide.call("powa_t25_hid_attach", num, port);
        }
        @Implementation
        protected static void powa_t25_hid_detach(int num, int port) {
            NativeSide.call("powa_t25_hid_detach", num, port);
        }
        @Implementation
        protected static void powa_t25_hid_input(int num, int port, byte[] data) {
            NativeSide.call("powa_t25_hid_input", num, port, data);
        }
        @Implementation
        protected static void powa_t25_ftdi_attach(int num, int port) {
            NativeSide.call("powa_t25_ftdi_attach", num, port);
        }
        @Implementation
        protected static void powa_t25_ftdi_detach(int num, int port) {
            NativeSide.call("powa_t25_ftdi_detach", num, port);
        }
        @Implementation
        protected static void powa_t25_ftdi_status(int num, int port, boolean isRTSActive, boolean isDTRActive, boolean isRTSCTS, boolean isXONXOFF) {
            NativeSide.call("powa_t25_ftdi_status", num, port, isRTSActive, isDTRActive, isRTSCTS, isXONXOFF);
        }
        @Implementation
        protected static void powa_t25_ftdi_input(int num, int port, byte[] data) {
            NativeSide.call("powa_t25_ftdi_input", num, port, data);
        }
        @Implementation
        protected static void powa_t25_printer_ready(int num) {
            NativeSide.call("powa_t25_printer_ready", num);
        }
        @Implementation
        protected static void powa_t25_printer_successful(int num) {
            NativeSide.call("powa_t25_printer_successful", num);
        }
        @Implementation
        protected static void powa_t25_printer_error_hardware(int num) {
            NativeSide.call("powa_t25_printer_error_hardware", num);
        }
        @Implementation
        protected static void powa_t25_printer_error_receiving_data(int num) {
            NativeSide.call("powa_t25_printer_error_receiving_data", num);
        }
        @Implementation
        protected static void powa_t25_printer_error_head_up(int num) {
            NativeSide.call("powa_t25_printer_error_head_up", num);
        }
        @Implementation
        protected static void powa_t25_printer_error_out_of_paper(int num) {
            NativeSide.call("powa_t25_printer_error_out_of_paper", num);
        }
        @Implementation
        protected static void powa_t25_printer_error_voltage(int num) {
            NativeSide.call("powa_t25_printer_error_voltage", num);
        }
        @Implementation
        protected static void powa_t25_printer_error_thermal_motor(int num) {
            NativeSide.call("powa_t25_printer_error_thermal_motor", num);
        }
        @Implementation
        protected static void powa_t25_cash_drawer_attached(int num) {
            NativeSide.call("powa_t25_cash_drawer_attached", num);
        }
        @Implementation
        protected static void powa_t25_cash_drawer_detached(int num) {
            NativeSide.call("powa_t25_cash_drawer_detached", num);
        }
        @Implementation
        protected static void powa_t25_cash_drawer_status(int num, int status) {
            NativeSide.call("powa_t25_cash_drawer_status", num, status);
        }
        @Implementation
        protected static void powa_t25_scanner_input(int num, byte[] data) {
            NativeSide.call("powa_t25_scanner_input", num, data);
        }
        @Implementation
        protected static void powa_t25_scanner_initialized(int num, int result) {
            NativeSide.call("powa_t25_scanner_initialized", num, result);
        }
        @Implementation
        protected static void powa_t25_scanner_connecting(int num) {
            NativeSide.call("powa_t25_scanner_connecting", num);
        }
        @Implementation
        protected static void powa_t25_scanner_connected(int num) {
            NativeSide.call("powa_t25_scanner_connected", num);
        }
        @Implementation
        protected static void powa_t25_scanner_disconnected(int num) {
            NativeSide.call("powa_t25_scanner_disconnected", num);
        }
    }

    @Implements(className = "com.galletia.galletia_pro.Sap4800Peripherals")
    public static class ShadowSap4800Peripherals {
        @Implementation
        protected static void drawer_register(int drawer_num) {
            NativeSide.call("drawer_register", drawer_num);
        }
        @Implementation
        protected static void drawer_unregister(int drawer_num) {
            NativeSide.call("drawer_unregister", drawer_num);
        }
    }

    @Implements(className = "com.galletia.galletia_pro.Sap4800Peripherals$SerialListener")
    public static class ShadowSap4800PeripheralsSerialListener {
        @Implementation
        protected void serial_port_register(int portnum) {
            NativeSide.call("serial_port_register", portnum);
        }
        @Implementation
        protected void serial_port_unregister(int portnum) {
            NativeSide.call("serial_port_unregister", portnum);
        }
        @Implementation
        protected void serial_port_status_change(int portnum, byte[] stat) {
            NativeSide.call("serial_port_status_change", portnum, stat);
        }
        @Implementation
        protected void serial_port_data_ready(int portnum) {
            NativeSide.call("serial_port_data_ready", portnum);
        }
    }

    @Implements(className = "com.galletia.galletia_pro.Vr7000Peripherals")
    public static class ShadowVr7000Peripherals {
        @Implementation
        protected static void drawer_register(int boardNo) {
            NativeSide.call("drawer_register", boardNo);
        }
        @Implementation
        protected static void drawer_unregister(int boardNo) {
            NativeSide.call("drawer_unregister", boardNo);
        }
    }

    @Implements(className = "com.galletia.galletia_pro.Vr7000Peripherals$MSRListener")
    public static class ShadowVr7000PeripheralsMSRListener {
        @Implementation
        protected void msr_register() {
            NativeSide.call("msr_register");
        }
        @Implementation
        protected void msr_unregister() {
            NativeSide.call("msr_unregister");
        }
        @Implementation
        protected void msr_data_received(String track1, String track2, String track3) {
            NativeSide.call("msr_data_received", track1, track2, track3);
        }
    }

    @Implements(className = "com.galletia.galletia_pro.Vr7000Peripherals$SerialListener")
    public static class ShadowVr7000PeripheralsSerialListener {
        @Implementation
        protected void serial_port_data_ready(int portNo) {
            NativeSide.call("serial_port_data_ready", portNo);
        }
        @Implementation
        protected void serial_port_register(int portNo) {
            NativeSide.call("serial_port_register", portNo);
        }
        @Implementation
        protected void serial_port_status_change(int portNo, byte[] stat) {
            NativeSide.call("serial_port_status_change", portNo, stat);
        }
        @Implementation
        protected void serial_port_unregister(int portNo) {
            NativeSide.call("serial_port_unregister", portNo);
        }
    }
}
