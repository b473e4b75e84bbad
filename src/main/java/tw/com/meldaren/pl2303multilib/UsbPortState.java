/*
 * Holds the state of one USB serial port: the Android device, its open connection, the claimed
 * interface and its read, write and interrupt endpoints, plus chip-type flags, a readiness flag
 * and cached GPIO, latency and modem-status values. Callers fill it through attach, setEndpoint
 * and setInterruptEndpoint, and isConnected turns true once the device and both data endpoints are
 * present. reset releases the interface, closes the connection and restores every field to its
 * default. The constructor calls reset, so a new instance starts in the same state as a reset one.
 */
package tw.com.meldaren.pl2303multilib;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

class UsbPortState {
    private UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint readEndpoint;
    private UsbEndpoint writeEndpoint;
    private UsbEndpoint interruptEndpoint;
    private boolean chipTypeKnown;
    private int chipType;
    private boolean ready;
    private boolean chipDetected;
    private int gpio2To3Enable;
    private int latencyTimer;
    private int gpio4To7Enable;
    private int modemStatus;
    private int pendingStatus;
    private int gpio4To7Output;
    private String devicePath;
    private String vidPid;

    UsbPortState() {
        reset();
    }

    /**
     * The interface is released through the connection, so it must come before close(). The USB
     * handles are cleared only when a connection exists, but the flags and cached values below are
     * reset every time.
     */
    public void reset() {
        if (connection != null) {
            if (usbInterface != null) {
                connection.releaseInterface(usbInterface);
                usbInterface = null;
                readEndpoint = null;
                writeEndpoint = null;
                interruptEndpoint = null;
            }
            connection.close();
            device = null;
            connection = null;
        }
        chipTypeKnown = false;
        chipType = 0;
        ready = false;
        vidPid = "";
        devicePath = "";
        chipDetected = false;
        pendingStatus = 0;
        // The GPIO 2 and 3 enable bits start at 15 (all set) and the latency timer at 3; these are
        // restored on every reset, so values set through the setters do not survive it.
        gpio2To3Enable = 15;
        latencyTimer = 3;
        gpio4To7Enable = 0;
        modemStatus = 0;
        gpio4To7Output = 0;
    }

    public UsbDevice getDevice() {
        return device;
    }

    /**
     * Passing true selects the read endpoint and false the write endpoint. Either one stays null
     * until setEndpoint has stored it.
     */
    public UsbEndpoint getEndpoint(boolean in) {
        return in ? readEndpoint : writeEndpoint;
    }

    public UsbEndpoint getInterruptEndpoint() {
        return interruptEndpoint;
    }

    public String getVidPid() {
        return vidPid;
    }

    public String getDevicePath() {
        return devicePath;
    }

    public UsbDeviceConnection getConnection() {
        return connection;
    }

    public int getChipType() {
        return chipType;
    }

    public boolean isChipTypeKnown() {
        return chipTypeKnown;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Returns the same flag as isReady. setReady and setReadyState both write that flag.
     */
    public boolean isReadyCheck() {
        return ready;
    }

    public boolean isChipDetected() {
        return chipDetected;
    }

    public int getGpio2To3Enable() {
        return gpio2To3Enable;
    }

    public int getLatencyTimer() {
        return latencyTimer;
    }

    public int getGpio4To7Enable() {
        return gpio4To7Enable;
    }

    public int getModemStatus() {
        return modemStatus;
    }

    public int getGpio4To7Output() {
        return gpio4To7Output;
    }

    /**
     * The interrupt endpoint and the connection are not checked. A port that has no interrupt
     * endpoint still counts as connected once it has a device and both data endpoints.
     */
    public boolean isConnected() {
        return device != null && readEndpoint != null && writeEndpoint != null;
    }

    /**
     * The VID/PID string and the chip-type-known flag are set together here. reset clears both of
     * them.
     */
    public void setVidPid(String vidPid, boolean chipTypeKnown) {
        this.vidPid = vidPid;
        this.chipTypeKnown = chipTypeKnown;
    }

    public void setDevicePath(String devicePath) {
        this.devicePath = devicePath;
    }

    /**
     * Stores the handles as given without opening or claiming anything. reset later releases this
     * interface and closes this connection, so the instance takes them over once attached.
     */
    public void attach(UsbDevice device, UsbDeviceConnection connection, UsbInterface usbInterface) {
        this.device = device;
        this.connection = connection;
        this.usbInterface = usbInterface;
    }

    /**
     * Uses the same flag convention as getEndpoint: true stores the read endpoint and false the
     * write endpoint.
     */
    public void setEndpoint(UsbEndpoint endpoint, boolean in) {
        if (in) {
            readEndpoint = endpoint;
        } else {
            writeEndpoint = endpoint;
        }
    }

    public void setInterruptEndpoint(UsbEndpoint endpoint) {
        this.interruptEndpoint = endpoint;
    }

    public void setChipType(int chipType) {
        this.chipType = chipType;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void setReadyState(boolean ready) {
        this.ready = ready;
    }

    public void setChipDetected(boolean chipDetected) {
        this.chipDetected = chipDetected;
    }

    public void setGpio2To3Enable(int gpio2To3Enable) {
        this.gpio2To3Enable = gpio2To3Enable;
    }

    public void setLatencyTimer(int latencyTimer) {
        this.latencyTimer = latencyTimer;
    }

    public void setGpio4To7Enable(int gpio4To7Enable) {
        this.gpio4To7Enable = gpio4To7Enable;
    }

    public void setModemStatus(int modemStatus) {
        this.modemStatus = modemStatus;
    }

    /**
     * Like the other int setters, this stores the value unmasked and unchecked. reset sets it back
     * to 0.
     */
    public void setGpio4To7Output(int gpio4To7Output) {
        this.gpio4To7Output = gpio4To7Output;
    }
}
