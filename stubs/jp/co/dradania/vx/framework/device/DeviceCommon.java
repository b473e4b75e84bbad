/*
 * Stand-in for the VX terminal's device service and its boards (a device; not part of this
 * project). It answers what the device library calls: open/close/ioctl/event callback per device
 * (drawers, card reader, iButton, serial ports), each host having devices of its own (null is this
 * terminal, "localhost"). Its static device side lets tests and the start act as this terminal's
 * hardware: swipe a card, touch an iButton, feed bytes a port receives and read the bytes a port
 * sent, take a drawer off its board.
 */
package jp.co.dradania.vx.framework.device;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceCommon {
    public interface DeviceCommonCallback {
        void onDeviceCommonEvent(DeviceCommon dc, byte[] res);
    }

    private static final int SUCCESS = 0;
    private static final int ERR_NOTOPEN = -2;
    private static final int ERR_OPENCONFLICT = -3;
    private static final int ERR_BOARD_CONNECTION = -7;
    private static final int OPENMODE_EXCLUSIVE = 2;

    private static final int KIND_DRAWER = 3;
    private static final int KIND_READER = 4;
    private static final int KIND_SERIAL = 10;
    private static final int UNIT_MCR = 2;

    /** Serial port commands, as SerialCom numbers them. */
    private static final int COM_CONNECT = 3, COM_DISCONNECT = 4, COM_WRITE = 5, COM_READ = 6,
            COM_STATUS = 7, COM_SETCONTROL = 9, COM_SETEVENTCONTROL = 11;
    private static final int COM_BUFFER_SIZE = 1280;

    /** One device on a board, shared by every DeviceCommon that has it open. */
    private static final class Device {
        final int kind;
        final List<DeviceCommon> openers = new ArrayList<>();
        boolean exclusive;
        // drawer
        boolean drawerOpen;
        boolean offBoard;
        // card reader and iButton: the last reply to a read
        byte[] data = new byte[0];
        // serial port
        boolean connected;
        int control;
        final ByteArrayOutputStream sent = new ByteArrayOutputStream();
        final ByteArrayOutputStream received = new ByteArrayOutputStream();

        Device(int kind) {
            this.kind = kind;
        }
    }

    private static final Map<String, Device> devices = new HashMap<>();

    private Device device;
    private DeviceCommonCallback callback;
    private int responseLen;

    private static synchronized Device device(String host, int kind, int unit, int type) {
        String where = host == null ? "localhost" : host;
        return devices.computeIfAbsent(where + "/" + kind + "/" + unit + "/" + type, k -> new Device(kind));
    }

    private static Device device(int kind, int unit, int type) {
        return device(null, kind, unit, type);
    }

    public int open(int cmd, int kind, int unit, int mode, String host) {
        return open(cmd, kind, unit, 0, mode, host);
    }

    public int open(int cmd, int kind, int unit, int type, int mode, String host) {
        Device d = device(host, kind, unit, type);
        synchronized (d) {
            if (d.offBoard) return ERR_BOARD_CONNECTION;
            if (device != null || (!d.openers.isEmpty() && (d.exclusive || mode == OPENMODE_EXCLUSIVE))) {
                return ERR_OPENCONFLICT;
            }
            d.openers.add(this);
            d.exclusive = mode == OPENMODE_EXCLUSIVE;
            device = d;
        }
        return SUCCESS;
    }

    public int close(int cmd) {
        Device d = device;
        if (d == null) return ERR_NOTOPEN;
        synchronized (d) {
            d.openers.remove(this);
            if (d.openers.isEmpty()) d.connected = false;
        }
        device = null;
        callback = null;
        return SUCCESS;
    }

    public int setEventCallback(DeviceCommonCallback cb) {
        callback = cb;
        return SUCCESS;
    }

    public int getresponseLen() {
        return responseLen;
    }

    public int ioctl(int cmd, byte[] cmdData, int len, byte[] resData) {
        Device d = device;
        if (d == null) return ERR_NOTOPEN;
        synchronized (d) {
            if (d.kind == KIND_DRAWER) {
                // 3: open the drawer; 4: status, bit 0 set while it is open
                if (cmd == 3) d.drawerOpen = true;
                resData[0] = (byte) (d.drawerOpen ? 1 : 0);
                responseLen = 1;
                return SUCCESS;
            }
            if (d.kind == KIND_READER) {
                // 3: read what was last swiped or touched
                System.arraycopy(d.data, 0, resData, 0, Math.min(d.data.length, resData.length));
                responseLen = d.data.length;
                return SUCCESS;
            }
            return serialIoctl(d, cmd, cmdData, len, resData);
        }
    }

    private int serialIoctl(Device d, int cmd, byte[] cmdData, int len, byte[] resData) {
        if (cmd == COM_SETEVENTCONTROL) return SUCCESS;
        if (cmd == COM_CONNECT) {
            d.connected = true;
            ByteBuffer.wrap(resData).order(ByteOrder.LITTLE_ENDIAN)
                    .putInt(COM_BUFFER_SIZE).putInt(COM_BUFFER_SIZE);
            responseLen = 8;
            return SUCCESS;
        }
        // a port that is not connected answers as one that is not open
        if (!d.connected) return ERR_NOTOPEN;
        switch (cmd) {
        case COM_DISCONNECT:
            d.connected = false;
            responseLen = 0;
            return SUCCESS;
        case COM_WRITE:
            d.sent.write(cmdData, 0, len);
            responseLen = 0;
            return SUCCESS;
        case COM_READ: {
            byte[] pending = d.received.toByteArray();
            int n = Math.min(pending.length, resData.length);
            System.arraycopy(pending, 0, resData, 0, n);
            d.received.reset();
            d.received.write(pending, n, pending.length - n);
            responseLen = n;
            return SUCCESS;
        }
        case COM_STATUS: {
            int recvFree = COM_BUFFER_SIZE - d.received.size();
            resData[0] = (byte) COM_BUFFER_SIZE;
            resData[1] = (byte) (COM_BUFFER_SIZE >> 8);
            resData[2] = (byte) recvFree;
            resData[3] = (byte) (recvFree >> 8);
            resData[4] = (byte) d.control;
            resData[5] = 0;
            responseLen = 6;
            return SUCCESS;
        }
        case COM_SETCONTROL:
            d.control = cmdData[0] & 0xff;
            responseLen = 0;
            return SUCCESS;
        default:
            return -1;
        }
    }

    private static void raise(Device d, byte[] event) {
        List<DeviceCommon> openers;
        synchronized (d) {
            openers = new ArrayList<>(d.openers);
        }
        for (DeviceCommon dc : openers) {
            DeviceCommonCallback cb = dc.callback;
            if (cb != null) cb.onDeviceCommonEvent(dc, event.clone());
        }
    }

    // ---------- device side, for tests and the start

    /** Swipes a card: the three tracks are kept back to back (78, 39, 71 bytes) and the reader raises its data event. */
    public static void swipeCard(byte[] track1, byte[] track2, byte[] track3) {
        Device d = device(KIND_READER, UNIT_MCR, 1);
        byte[] data = new byte[78 + 39 + 71];
        System.arraycopy(track1, 0, data, 0, Math.min(track1.length, 78));
        System.arraycopy(track2, 0, data, 78, Math.min(track2.length, 39));
        System.arraycopy(track3, 0, data, 117, Math.min(track3.length, 71));
        synchronized (d) {
            d.data = data;
        }
        raise(d, new byte[] {1});
    }

    /** Touches (id of 8 bytes) or removes (null) an iButton; the reply is a presence byte, then the id. */
    public static void touchIButton(byte[] id) {
        Device d = device(KIND_READER, 4, 1);
        byte[] data = new byte[9];
        if (id != null) {
            data[0] = 1;
            System.arraycopy(id, 0, data, 1, Math.min(id.length, 8));
        }
        synchronized (d) {
            d.data = data;
        }
        raise(d, data);
    }

    /** Closes drawer drawerNo (1-4) by hand. */
    public static void closeDrawer(int drawerNo) {
        Device d = device(KIND_DRAWER, drawerNo, 0);
        synchronized (d) {
            d.drawerOpen = false;
        }
    }

    /** Puts drawer drawerNo (1-4) on its board, or takes it off: opening it then fails. */
    public static void connectDrawer(int drawerNo, boolean connected) {
        Device d = device(KIND_DRAWER, drawerNo, 0);
        synchronized (d) {
            d.offBoard = !connected;
        }
    }

    /** Bytes that serial port comNo (1-6) receives from its device. */
    public static void feedSerial(int comNo, byte[] bytes) {
        Device d = device(KIND_SERIAL, 5, comNo);
        synchronized (d) {
            d.received.write(bytes, 0, bytes.length);
        }
    }

    /** Bytes that serial port comNo (1-6) has sent to its device, taken. */
    public static byte[] takeSerialOutput(int comNo) {
        Device d = device(KIND_SERIAL, 5, comNo);
        synchronized (d) {
            byte[] out = d.sent.toByteArray();
            d.sent.reset();
            return out;
        }
    }
}
