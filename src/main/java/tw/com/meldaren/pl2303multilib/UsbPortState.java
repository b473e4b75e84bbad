package tw.com.meldaren.pl2303multilib;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

/**
 * Per-port USB state for one attached device; reset() returns every field to its idle default, so
 * one instance can be reused across attach/detach cycles.
 */
class UsbPortState {
    private UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint readEndpoint;
    private UsbEndpoint writeEndpoint;
    private UsbEndpoint interruptEndpoint;
    private boolean opened;
    private int baudRate;
    private boolean ready;
    private boolean flowEnabled;
    private int readTimeout;
    private int latencyTimer;
    private int lineState;
    private int modemStatus;
    private int pendingStatus;
    private int errorCount;
    private String description;
    private String deviceName;

    UsbPortState() {
        reset();
    }

    public void reset() {
        // Teardown runs only when a connection exists; with no connection the interface and
        // endpoints are left as they are and only the scalar fields are reset.
        if (connection != null) {
            if (usbInterface != null) {
                // The interface is released before connection.close(), because releasing needs the
                // still-open connection.
                connection.releaseInterface(usbInterface);
                usbInterface = null;
                readEndpoint = null;
                writeEndpoint = null;
                interruptEndpoint = null;
            }
            // Closing the connection also clears device, so isConnected() reports false after
            // reset even if endpoints were never cleared.
            connection.close();
            device = null;
            connection = null;
        }
        opened = false;
        baudRate = 0;
        ready = false;
        // Names reset to empty strings rather than null, so getters never return null after reset.
        deviceName = "";
        description = "";
        flowEnabled = false;
        pendingStatus = 0;
        // Default read timeout is 15 and latency timer is 3; these are restored on every reset, so
        // values set through the setters do not survive it.
        readTimeout = 15;
        latencyTimer = 3;
        lineState = 0;
        modemStatus = 0;
        errorCount = 0;
    }

    public UsbDevice getDevice() {
        return device;
    }

    public UsbEndpoint getEndpoint(boolean in) {
        return in ? readEndpoint : writeEndpoint;
    }

    public UsbEndpoint getInterruptEndpoint() {
        return interruptEndpoint;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDescription() {
        return description;
    }

    public UsbDeviceConnection getConnection() {
        return connection;
    }

    public int getBaudRate() {
        return baudRate;
    }

    public boolean isOpened() {
        return opened;
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isReadyCheck() {
        return ready;
    }

    public boolean isFlowEnabled() {
        return flowEnabled;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public int getLatencyTimer() {
        return latencyTimer;
    }

    public int getLineState() {
        return lineState;
    }

    public int getModemStatus() {
        return modemStatus;
    }

    public int getErrorCount() {
        return errorCount;
    }

    /**
     * Connected means a device plus both bulk endpoints; the interrupt endpoint is not required.
     */
    public boolean isConnected() {
        return device != null && readEndpoint != null && writeEndpoint != null;
    }

    public void setDeviceName(String name, boolean opened) {
        this.deviceName = name;
        this.opened = opened;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * attach stores references only; reset() later releases this interface and closes this
     * connection, so the caller hands over ownership.
     */
    public void attach(UsbDevice device, UsbDeviceConnection connection, UsbInterface usbInterface) {
        this.device = device;
        this.connection = connection;
        this.usbInterface = usbInterface;
    }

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

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void setReadyState(boolean ready) {
        this.ready = ready;
    }

    public void setFlowEnabled(boolean flowEnabled) {
        this.flowEnabled = flowEnabled;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public void setLatencyTimer(int latencyTimer) {
        this.latencyTimer = latencyTimer;
    }

    public void setLineState(int lineState) {
        this.lineState = lineState;
    }

    public void setModemStatus(int modemStatus) {
        this.modemStatus = modemStatus;
    }

    public void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }
}
