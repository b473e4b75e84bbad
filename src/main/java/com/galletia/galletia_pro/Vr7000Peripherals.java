/*
 * Connects the device's drawers, magnetic card reader and six serial ports to native code, through
 * public static methods here and native callbacks declared here. init() opens the drawer,
 * registers boards 1 and 2, starts the card reader listener, and creates and opens one
 * SerialListener for each of ports 1 to 6. shutdown() undoes those steps, and both return early
 * unless isVr7000() matches. The serialListener* methods forward to the listener at index portNo -
 * 1, so init() must already have run. On a port, enable() must come before read, write and clear:
 * it sets the send size, allocates the receive buffer and starts a polling thread that calls
 * serial_port_data_ready, and disable() stops that thread.
 */
package com.galletia.galletia_pro;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;

import jp.co.dradania.vx.framework.device.Drawer;
import jp.co.dradania.vx.framework.device.Mcr;
import jp.co.dradania.vx.framework.device.SerialCom;

import org.qtproject.qt5.android.bindings.QtActivity;

public class Vr7000Peripherals extends QtActivity
{
    private static final String TAG = "Vr7000Peripherals";

    /**
     * One listener per serial port, filled by init(). Port number n is stored at index n - 1.
     */
    private static SerialListener[] serialListener = new SerialListener[6];

    /**
     * Shared by init(), shutdown(), drawerSetOpen() and drawerGetStatus(). The last two close and
     * reopen it on some errors.
     */
    private static Drawer drawer = new Drawer();
    private static MSRListener msrListener = new MSRListener();

    public static void init(Context context) {
        if (!isVr7000()) {
            Log.i(TAG, "init(): not a VR-7000");
            return;
        }

        Log.i(TAG, "init():");

        // An open failure is only logged, so the boards are still registered and the listeners
        // still start.
        int ret = drawer.open(Drawer.OPENMODE_COMMON, Drawer.DEVICE_HOST_LOCALHOST);
        if (ret != 0) {
            Log.w(TAG, "init(): drawer.open error " + ret);
        }

        drawer_register(1);
        drawer_register(2);

        msrListener.startListening();

        // Ports are numbered from 1, so index i holds port i + 1. Each listener opens its port in
        // exclusive mode, but only enable() sets its line settings.
        for (int i = 0; i < 6; i++) {
            serialListener[i] = new SerialListener(i + 1);
            serialListener[i].startListening();
        }
    }

    /**
     * Runs the init() steps in reverse component order. It dereferences all six listeners, so
     * init() must have filled them.
     */
    public static void shutdown() {
        if (!isVr7000()) {
            Log.i(TAG, "shutdown(): not a VR-7000");
            return;
        }

        Log.i(TAG, "shutdown():");

        drawer_unregister(1);
        drawer_unregister(2);

        int ret = drawer.close();
        if (ret != 0) {
            Log.w(TAG, "shutdown(): drawer.close error " + ret);
        }

        msrListener.stopListening();

        for (int i = 0; i < 6; i++) {
            serialListener[i].stopListening();
        }
    }

    // ********** Environment

    public static boolean isVr7000() {
        // Both build strings must match exactly, including case. On any other device, init() and
        // shutdown() return at once.
        return Build.MANUFACTURER.equals("Casio") && Build.MODEL.equals("V-R7000");
    }

    /**
     * Starts a service named by explicit package and class, passing the command string as the
     * "command" extra. Nothing waits for the service to act.
     */
    public static void setSystemBar(Context context, String command) {
        Intent intent = new Intent();
        intent.setClassName("jp.casio.vx.CasioIntent", "jp.casio.vx.CasioIntent.CasioIntent");
        intent.putExtra("command", command);
        context.startService(intent);
    }

    // ********** MCR

    private static class MSRListener implements Mcr.StatCallback {
        private static final String TAG = "MSRListener";

        private Context context;
        /**
         * Zero-based, since the reader is opened as boardNo + 1, which is 1.
         */
        private int boardNo = 0;
        private byte[] track1  =new byte[128];
        private byte[] track2  =new byte[128];
        private byte[] track3  =new byte[128];
        private Mcr mcr = new Mcr();
        private Thread callback;

        public native void msr_register();
        public native void msr_unregister();
        public native void msr_data_received(String track1, String track2, String track3);

        public void startListening() {
            Log.i(TAG, "startListening():");

            // If open fails, neither the native registration nor the callback is set up, so no
            // track data reaches native code.
            int ret = mcr.open(boardNo + 1, Mcr.DEVICE_HOST_LOCALHOST);
            if (ret != 0) {
                Log.e(TAG, "startListening(): open error " + ret);
            } else {
                msr_register();
                mcr.setCallback(this);
            }
        }

        /**
         * Detaches the callback before any driver call, then unregisters on the native side
         * whether or not open succeeded.
         */
        public void stopListening () {
            Log.i(TAG, "stopListening():");

            mcr.setCallback(null);
            mcr.close();

            msr_unregister();
        }

        /**
         * Formats the first length bytes as two-digit lowercase hex, each followed by a comma, so
         * bytes 0x3B and 0x0A give "3b,0a,". The 0xFF mask stops negative bytes from printing as
         * sign-extended values.
         */
        private static String dumpMcrData(byte[] src, int length) {
            StringBuilder sb = new StringBuilder(length * 2);
            for(int i = 0; i < length; i++) sb.append(String.format("%02x,", src[i] & 0xFF));
            return sb.toString();
        }

        @Override
        public void onNotifyData() {
            Log.i(TAG, "onNotifyData():");

            if ((mcr != null)) {
                // A negative result counts as an error and skips the native call. Zero or more
                // counts as success.
                int ret = mcr.readData(track1, track2, track3);
                if (ret < 0) {
                    Log.e(TAG, "onNotifyData(): readData error " + ret);
                } else {
                    // Each track's full length is dumped, 78, 39 and 71 bytes, whatever readData
                    // returned. The 128-byte buffers leave room for them.
                    String strTr1 = dumpMcrData(track1, Mcr.MCR_LEN_TRACK1);
                    String strTr2 = dumpMcrData(track2, Mcr.MCR_LEN_TRACK2);
                    String strTr3 = dumpMcrData(track3, Mcr.MCR_LEN_TRACK3);
                    Log.e(TAG, "onNotifyData(): track data read");

                    msr_data_received(strTr1, strTr2, strTr3);
                }
            }
        }
    }

    // ********** Serial

    public static int serialListenerEnable(int portNo, int baudRate, int bitLen, int parityBit,
        int stopBit, int flowCntl) {

        Log.i(TAG, "serialListenerEnable(): portNo=" + portNo);
        return serialListener[portNo - 1].enable(baudRate, bitLen, parityBit, stopBit, flowCntl);
    }

    public static int serialListenerDisable(int portNo) {
        Log.i(TAG, "serialListenerDisable(): portNo=" + portNo);
        return serialListener[portNo - 1].disable();
    }

    public static int serialListenerRead(int portNo, byte[] data, int dataSize) {
        return serialListener[portNo - 1].read(data, dataSize);
    }

    public static int serialListenerWrite(int portNo, byte[] data, int dataLen) {
        return serialListener[portNo - 1].write(data, dataLen);
    }

    public static int serialListenerClear(int portNo) {
        Log.i(TAG, "serialListenerClear(): portNo=" + portNo);
        return serialListener[portNo - 1].clear();
    }

    public static int serialListenerSetControl(int portNo, int control) {
        Log.i(TAG, "serialListenerSetControl(): portNo=" + portNo);
        return serialListener[portNo - 1].setControl(control);
    }

    /**
     * Wraps one serial port. It owns the driver handle, a receive buffer with a read offset and
     * length, and a polling thread. The lock orders driver calls between the polling thread and
     * read, write, clear, setControl and disable.
     */
    private static class SerialListener extends SerialPort implements SerialCom.StatCallback {
        private static final String TAG = "SerialListener";
        
        private ReentrantLock lock = new ReentrantLock();
        /**
         * Stays -1 until enable() reads the driver's send buffer size. write() splits data into
         * chunks of this size.
         */
        private int sendBufferSize = -1;
        /**
         * The bytes from recvBufferOffset up to recvBufferLen in recvBuffer were fetched from the
         * driver but not yet handed to a read() caller.
         */
        private int recvBufferOffset = 0;
        private int recvBufferLen = 0;
        private int recvBufferSize = 0;
        private byte[] recvBuffer = null;
        private Thread readThread = null;
        private int portNo;
        private SerialCom serialCom = new SerialCom();

        public native void serial_port_data_ready(int portNo);
        public native void serial_port_register(int portNo);
        public native void serial_port_status_change(int portNo, byte[] stat);
        public native void serial_port_unregister(int portNo);

        public SerialListener(int portNo) {
            this.portNo = portNo;
        }

        public void startListening() {
            Log.i(TAG, "startListening(): portNo=" + portNo);

            // The open result only decides whether the port is registered on the native side.
            // enable() sets the line settings later.
            int rv = serialCom.open(portNo, SerialCom.OPENMODE_EXCLUSIVE, SerialCom.DEVICE_HOST_LOCALHOST);
            if (rv == 0) {
                serial_port_register(portNo);
            }
        }

        public void stopListening() {
            Log.i(TAG, "stopListening():");

            // Closes the port and unregisters it on the native side. The polling thread is stopped
            // only by disable().
            serialCom.close();
            serial_port_unregister(portNo);
        }

        @Override
        public void onChangeControl(byte[] stat) {
            // Logs only the first status byte and passes the whole array to native code.
            Log.i(TAG, "onChangeControl(): stat=" + stat[0]);
            serial_port_status_change(portNo, stat);
        }

        /**
         * Maps each setting from this class's constants to the driver's codes. The first unknown
         * value returns -1 (baud), -2 (length), -3 (parity), -4 (stop) or -5 (flow) before the
         * port is touched. For example, BAUDRATE_115200, value 5, becomes driver code 130, and
         * PARITYBIT_EVEN, value 0, becomes 1.
         */
        public int enable(int baudRate, int bitLen, int parityBit, int stopBit, int flowCntl) {
            int baud;
            switch (baudRate) {
                case BAUDRATE_9600:
                    baud = 128;
                    break;
                case BAUDRATE_19200:
                    baud = 1;
                    break;
                case BAUDRATE_38400:
                    baud = 2;
                    break;
                case BAUDRATE_57600:
                    baud = 3;
                    break;
                case BAUDRATE_74880:
                    baud = 4;
                    break;
                case BAUDRATE_115200:
                    baud = 130;
                    break;
                case BAUDRATE_4800:
                    baud = 5;
                    break;
                default:
                    return -1;
            }

            int bits;
            switch (bitLen) {
                case BITLENGTH_7:
                    bits = 7;
                    break;

                case BITLENGTH_8:
                    bits = 8;
                    break;

                default:
                    return -2;
            }

            int parity;
            switch (parityBit) {
                case PARITYBIT_EVEN:
                    parity = 1;
                    break;

                case PARITYBIT_ODD:
                    parity = 0;
                    break;

                case PARITYBIT_NONE:
                    parity = 2;
                    break;

                default:
                    return -3;
            }

            int stop;
            switch (stopBit) {
                case STOPBIT_ONESTOP:
                    stop = 0;
                    break;

                case STOPBIT_TWOSTOP:
                    stop = 1;
                    break;

                default:
                    return -4;
            }

            int flow;
            switch (flowCntl) {
                case FLOWCNTL_DTRDSR:
                    flow = 2;
                    break;

                case FLOWCNTL_XONXOFF:
                    flow = 1;
                    break;

                case FLOWCNTL_NONE:
                    flow = 0;
                    break;

                default:
                    return -5;
            }

            // Each driver step gets ERRORRETRY_MAX attempts, which is two, and the last attempt's
            // result is kept.
            int rv = 0;
            for(int retry = 0; retry < ERRORRETRY_MAX; retry++) {
                rv = serialCom.connectCom(baud, bits, parity, stop, flow);
                if (rv == 0) {
                    break;
                }
                Log.w(TAG, "enable(" + portNo + "): connectCom error " + rv);
            }

            if (rv == 0) {
                // If both attempts fail, sendBufferSize keeps its old value (-1 on the first
                // enable) and rv carries the error out, but the rest of the setup still runs.
                for(int retry = 0; retry < ERRORRETRY_MAX; retry++) {
                    int[] size = new int[1];
                    rv = serialCom.getSendBufferSize(size);
                    if (rv == 0) {
                        sendBufferSize = size[0];
                        Log.i(TAG, "enable(" + portNo + "): sendBufferSize=" + sendBufferSize);
                        break;
                    }

                    Log.w(TAG, "enable(" + portNo + "): getSendBufferSize error " + rv);
                }

                // If both attempts fail, getReceiveBufferSize returns 0, and then recvBuffer is
                // left as it was.
                recvBufferSize = getReceiveBufferSize();

                if (recvBufferSize != 0) {
                    recvBuffer = new byte[recvBufferSize];
                }

                // There is one polling thread per listener. Calling enable() again without
                // disable() keeps the running thread.
                if (readThread == null) {
                    // Polls the port status and notifies the native side when received data is pending
                    readThread = new Thread(new Runnable(){
                        @Override
                        public void run() {
                            byte[] status = new byte[6];
                            while (true) {
                                try {
                                    // Polls every READTHREAD_INTERVAL, which is 100 ms. An
                                    // interrupt only prints a stack trace and does not stop the
                                    // loop.
                                    Thread.sleep(READTHREAD_INTERVAL);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                // getStatus runs under the lock, so it never overlaps disable()'s
                                // end-status check and disconnect, or read, write, clear and
                                // setControl.
                                lock.lock();
                                int rv = serialCom.getStatus(status);
                                lock.unlock();

                                if (rv != 0) {
                                    // An ERR_NOTOPEN status is the only way out of this loop, and
                                    // disable() blocks in join() until the loop ends.
                                    if (rv == SerialCom.Response.ERR_NOTOPEN) {
                                        break;
                                    }

                                    Log.w(TAG, "run(" + portNo + "): getStatus error " + rv);
                                    continue;
                                }

                                // Bytes 2 and 3 form a little-endian count, so status[2] = 0x00
                                // and status[3] = 0x10 give 4096. Any count other than the full
                                // receive buffer size counts as pending data, and native code is
                                // notified on every tick while that holds.
                                int free = (status[2] & 0xff) + ((status[3] & 0xff) * 256);
                                if (free != recvBufferSize) {
                                    Log.i(TAG, "run(" + portNo + "): status=" +
                                        String.format("%02X", status[0]) +
                                        String.format("%02X", status[1]) +
                                        String.format("%02X", status[2]) +
                                        String.format("%02X", status[3]) +
                                        String.format("%02X", status[4]) +
                                        String.format("%02X", status[5]) + " free=" + free +
                                        " recvBufferSize=" + recvBufferSize);

                                    serial_port_data_ready(portNo);
                                }
                            }

                        }
                    });
                    readThread.setPriority(Thread.MIN_PRIORITY);

                    readThread.start();
                }
                // The change-control callback is attached only after a successful connect.
                serialCom.setCallback(this);
            }
            return rv;
        }

        /**
         * Returns 0 when both attempts fail.
         */
        private int getReceiveBufferSize() {
            int size = 0;
            for(int retry = 0; retry < ERRORRETRY_MAX; retry++) {
                int[] bufferSize = new int[1];
                int rv = serialCom.getRecvBufferSize(bufferSize);
                if (rv == 0) {
                    size = bufferSize[0];
                    Log.i(TAG, "getReceiveBufferSize(" + portNo + "): " + size);
                    break;
                }
                Log.w(TAG, "getReceiveBufferSize(" + portNo + "): error " + rv);
            }
            return size;
        }

        public int disable() {
            serialCom.setCallback(null);

            int rv = 0;
            // The lock is held across the end-status wait and the disconnect, so the polling
            // thread cannot query status between them.
            lock.lock();

            for(int retry = 0; retry < ERRORRETRY_MAX; retry++) {
                rv = serialCom.getEndStatus();
                if (rv == 0) {
                    break;
                }
                Log.w(TAG, "disable(" + portNo + "): getEndStatus error " + rv);
            }

            if (rv == 0) {
                for(int retry = 0; retry < ERRORRETRY_MAX; retry++) {
                    rv = serialCom.disconnectCom();
                    if (rv == 0) {
                        break;
                    }

                    Log.w(TAG, "disable(" + portNo + "): disconnectCom error " + rv);
                }

                // Released before join() because the polling thread takes this lock for each
                // getStatus. Joining while holding it would never return.
                lock.unlock();

                if (readThread != null) {
                    try {
                        readThread.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    readThread = null;
                }

                // The next enable() allocates a new buffer from the driver's size.
                if (recvBufferSize != 0) {
                    recvBufferSize = 0;
                    recvBuffer = null;
                }
            } else {
                // If the end status never reports 0, the port stays connected and the thread and
                // buffer are kept.
                lock.unlock();
            }

            return rv;
        }

        /**
         * Serves bytes from the local buffer first and calls the driver only when that buffer is
         * empty, so one driver read can feed several calls. For example, with 10 bytes fetched and
         * dataSize 4, three calls return 4, 4 and 2, and the fourth reads the driver again.
         */
        public int read(byte[] data, int dataSize) {
            int rv = recvBufferLen - recvBufferOffset;

            if (rv == 0) {
                lock.lock();
                for (int retry = 0; retry < ERRORRETRY_MAX; retry++) {
                    rv = serialCom.readData(recvBuffer);
                    if (rv >= 0) {
                        break;
                    }

                    Log.w(TAG, "read(" + portNo + "): readData error " + rv);
                }
                lock.unlock();

                // A zero or negative result leaves the offset and length unchanged and is returned
                // as is.
                if (rv <= 0) {
                    return rv;
                }

                recvBufferOffset = 0;
                recvBufferLen = rv;
            }

            rv = Math.min(dataSize, rv);
            System.arraycopy(recvBuffer, recvBufferOffset, data, 0, rv);
            recvBufferOffset += rv;

            return rv;
        }

        /**
         * Sends data in chunks no larger than sendBufferSize, each through waitAndWrite. The first
         * failing chunk's code is returned and later chunks are not sent. With 300 bytes and a
         * size of 128, it sends 128, 128 and then 44 bytes.
         */
        public int write(byte[] data, int dataLen) {
            int rv;
            int off = 0;
            lock.lock();
            while (dataLen > sendBufferSize) {
                rv = waitAndWrite(Arrays.copyOfRange(data, off, off + sendBufferSize), sendBufferSize);
                if (rv != 0) {
                    lock.unlock();
                    return rv;
                }

                off += sendBufferSize;
                dataLen -= sendBufferSize;
            }

            // The copy is always sendBufferSize long, padded with zeros by copyOfRange when it
            // runs past the end of data, but only dataLen bytes are passed to the driver.
            rv = waitAndWrite(Arrays.copyOfRange(data, off, off + sendBufferSize), dataLen);
            lock.unlock();
            return rv;
        }

        /**
         * Waits for the driver's end status before writing. If that fails on both attempts, the
         * write is skipped and the end-status error is returned.
         */
        private int waitAndWrite(byte[] data, int dataLen) {
            int rv = 0;
            for (int retry = 0; retry < ERRORRETRY_MAX; retry++) {
                rv = serialCom.getEndStatus();
                if (rv == 0) {
                    break;
                }
                Log.w(TAG, "waitAndWrite(" + portNo + "): getEndStatus error " + rv);
            }

            if (rv == 0) {
                for(int retry = 0; retry < ERRORRETRY_MAX; retry++) {
                    rv = serialCom.writeData(data, dataLen);
                    if (rv == 0) {
                        break;
                    }

                    Log.w(TAG, "waitAndWrite(" + portNo + "): writeData error " + rv);
                }
            }

            return rv;
        }

        /**
         * Discards pending input by reading into recvBuffer. Each read, with or without data, uses
         * one of the ERRORRETRY_MAX attempts, and a 0 result ends the loop early. The local offset
         * and length are then reset, so read() fetches from the driver again.
         */
        public int clear() {
            int rv = 0;
            lock.lock();

            for(int retry = 0; retry < ERRORRETRY_MAX; retry++) {
                rv = serialCom.readData(recvBuffer);
                if (rv > 0) {
                    continue;
                }

                if (rv == 0) {
                    break;
                }

                Log.w(TAG, "clear(" + portNo + "): readData error " + rv);
            }
            lock.unlock();

            recvBufferOffset = 0;
            recvBufferLen = 0;

            return rv;
        }

        /**
         * Retries the driver call once on failure and returns the last result.
         */
        public int setControl(int control) {
            int rv = 0;
            lock.lock();

            for(int retry = 0; retry < ERRORRETRY_MAX; retry++) {
                rv = serialCom.setControl(control);
                if (rv == 0) {
                    break;
                }

                Log.w(TAG, "setControl(" + portNo + "): setControl error " + rv);
            }

            lock.unlock();
            return rv;
        }

        /**
         * Caller-side codes accepted by enable(). They differ from the driver codes that enable()
         * maps them to.
         */
        private static final int BAUDRATE_9600 = 0;
        private static final int BAUDRATE_19200 = 1;
        private static final int BAUDRATE_38400 = 2;
        private static final int BAUDRATE_57600 = 3;
        private static final int BAUDRATE_74880 = 4;
        private static final int BAUDRATE_115200 = 5;
        private static final int BAUDRATE_4800 = 7;

        private static final int BITLENGTH_7 = 0;
        private static final int BITLENGTH_8 = 1;

        private static final int PARITYBIT_EVEN = 0;
        private static final int PARITYBIT_ODD = 1;
        private static final int PARITYBIT_NONE = 2;

        private static final int STOPBIT_ONESTOP = 0;
        private static final int STOPBIT_TWOSTOP = 1;

        private static final int FLOWCNTL_DTRDSR = 0;
        private static final int FLOWCNTL_XONXOFF = 1;
        private static final int FLOWCNTL_NONE = 2;

        private static final int ERRORRETRY_MAX = 2;

        private static final int READTHREAD_INTERVAL = 100;
    }

    /**
     * init() calls the register hook for boards 1 and 2, and shutdown() calls the unregister hook
     * for the same boards.
     */
    public static native void drawer_register(int boardNo);
    public static native void drawer_unregister(int boardNo);

    /**
     * Makes up to two setOpen attempts, and a 0 result ends the loop and is returned. After the
     * first error, the recovery runs and the second attempt follows. After the second error, the
     * recovery still runs, but the setOpen error is what gets returned. An exception is logged and
     * the last rv is returned, which is -1 if no rv was set.
     */
    public static int drawerSetOpen(int boardNo) {
        Log.i(TAG, "drawerSetOpen(" + boardNo + "):");

        int rv = -1;
        int ret;
        try {
            for(int retry = 0; retry < 2; retry++) {
                rv = drawer.setOpen(boardNo);
                if (rv == 0) {
                    break;
                }

                Log.w(TAG, "drawerSetOpen(" + boardNo + "): setOpen error " + rv);
                // ERR_POWER_FAILURE closes and reopens the drawer, and ERR_NOTOPEN only reopens it,
                // before the next attempt. A failing close or open returns its own code at once
                // instead of the setOpen code.
                if (rv == Drawer.Response.ERR_POWER_FAILURE) {
                    ret = drawer.close();
                    if (ret != 0) {
                        Log.w(TAG, "drawerSetOpen(" + boardNo + "): close error " + ret);
                        return ret;
                    }
                }
                if (rv == Drawer.Response.ERR_POWER_FAILURE || rv == Drawer.Response.ERR_NOTOPEN) {
                    ret = drawer.open(Drawer.OPENMODE_COMMON, Drawer.DEVICE_HOST_LOCALHOST);
                    if (ret != 0) {
                        Log.w(TAG, "drawerSetOpen(" + boardNo + "): open error " + ret);
                        return ret;
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "drawerSetOpen(" + boardNo + "):", e);
        }

        return rv;
    }

    private static final int GETSTATUS_RETRYMAX = 2;

    // Returns 1 if the status flag is set, 0 if not, otherwise the error code + 1
    public static int drawerGetStatus(int boardNo) {
        // When an exception comes before any getStatus result, this -2 is returned as -1.
        int rv = -2;

        try {
            for(int retry = 0; retry < GETSTATUS_RETRYMAX; retry++) {
                boolean[] stat = new boolean[1];
                rv = drawer.getStatus(boardNo, stat);

                if (rv == 0) {
                    // The shared + 1 at return turns 0 and -1 into 1 and 0, so a driver error of
                    // -5 comes back as -4.
                    rv = stat[0] ? 0 : -1;
                    break;
                }

                Log.w(TAG, "drawerGetStatus(" + boardNo + "): getStatus error " + rv);
                // Uses the same recovery as drawerSetOpen, but a failing close or open returns its
                // own code + 1.
                if (rv == Drawer.Response.ERR_POWER_FAILURE) {
                    int ret = drawer.close();
                    if (ret != 0) {
                        Log.w(TAG, "drawerGetStatus(" + boardNo + "): close error " + ret);
                        return ret + 1;
                    }
                }
                if (rv == Drawer.Response.ERR_POWER_FAILURE || rv == Drawer.Response.ERR_NOTOPEN) {
                    int ret = drawer.open(Drawer.OPENMODE_COMMON, Drawer.DEVICE_HOST_LOCALHOST);
                    if (ret != 0) {
                        Log.w(TAG, "drawerGetStatus(" + boardNo + "): open error " + ret);
                        return ret + 1;
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "drawerGetStatus(" + boardNo + "):", e);
        }

        return rv + 1;
    }
}
