/*
 * Drives a printer over a TCP socket by sending command bytes and reading one-byte status replies.
 * open connects and sends a reset sequence, write calls getStatus before sending any data, and
 * close flushes and releases the streams and the socket. getStatus chains up to three queries;
 * each sends a three-byte DLE EOT n request and maps bits of the first reply byte to Response
 * codes. Every public socket operation runs on a new thread that the caller joins at once, so the
 * caller still blocks. Results come back through instance fields because an anonymous thread
 * cannot assign the caller's locals.
 */
package jp.co.dradania.vx.framework.device.lineprintertools;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

public class LanUp400 extends DeviceUp400{
    private InetAddress mIp;
    private int mPort = 0;
    /**
     * open sets mSocket, mOut and mIn together, and close clears them; write and getStatus treat a
     * null mOut as not open.
     */
    private Socket mSocket = null;
    private BufferedOutputStream mOut = null;
    private BufferedInputStream mIn = null;
    /**
     * openRes, closeRes and getStatusRes are written by the worker threads and read by the caller
     * after join.
     */
    private int openRes = Response.SUCCESS;
    private int closeRes = Response.SUCCESS;
    private int getStatusRes = Response.SUCCESS;
    private int writeRes = Response.SUCCESS;
    /**
     * Read timeout in milliseconds, set on the socket in open. A status read that waits longer
     * throws, and the status queries turn that into ERR_UNDEFINED.
     */
    private static final int TIMEOUT = 1000;
    /**
     * Together these give each status poll up to 200 passes with 5 ms of sleep between them, about
     * 1000 ms in all, before it reports ERR_PRINTER_CONNECTION.
     */
    private static final int TIMEOUT_MAXCNT = 200;
    private static final int TIMEOUT_SLEEPTIME = 5;
    private static final byte ESC = 0x1B;
    private static final byte GS = 0x1D;
    private static final byte DLE = 0x10;
    private static final byte EOT = 0x04;

    public LanUp400(InetAddress ip, int port) {
        super();
        mIp = ip;
        mPort = port;
    }

    @Override
    public int open() {
        Thread th = new Thread() {
            @Override
            public void run() {
                try {
                    openRes = Response.SUCCESS;
                    // The Socket constructor connects immediately and throws IOException on
                    // failure, which the catch below maps to ERR_PRINTER_CONNECTION.
                    mSocket = new Socket(mIp, mPort);
                    if (mSocket.isConnected()) {
                        mOut = new BufferedOutputStream(mSocket.getOutputStream());
                        mIn = new BufferedInputStream(mSocket.getInputStream());
                        // The timeout is set before any status query, so each later read waits at
                        // most TIMEOUT ms.
                        mSocket.setSoTimeout(TIMEOUT);
                        openRes = openInit();
                        if (openRes != Response.SUCCESS) {
                            // If the init sequence fails, the socket is closed and the three
                            // fields are cleared, while openRes keeps the failure code.
                            close();
                        }
                    } else {
                        mSocket = null;
                        openRes = Response.ERR_PRINTER_CONNECTION;
                    }
                } catch (IOException e) {
                    openRes = Response.ERR_PRINTER_CONNECTION;
                }
            }
        };

        th.start();
        try {
            // If join is interrupted, the exception is ignored and openRes is returned as it
            // stands.
            th.join();
        } catch (InterruptedException e) {
        }

        return openRes;
    }

    /**
     * Writes a fixed five-byte sequence built from ESC and GS, without waiting for a reply. It
     * returns SUCCESS once the bytes are flushed, and ERR_PRINTER_CONNECTION if the socket is
     * disconnected or the write fails. mSocket and mOut must already be set by open.
     */
    protected int openInit() {
        int response = Response.SUCCESS;
        ByteArrayOutputStream data = new ByteArrayOutputStream();

        data.write(ESC);
        data.write(0x40);
        data.write(GS);
        data.write(0x61);
        data.write(0x00);

        try {
            if (mSocket.isConnected()) {
                mOut.write(data.toByteArray());
                mOut.flush();
            } else {
                response = Response.ERR_PRINTER_CONNECTION;
            }
        } catch (IOException e) {
            response = Response.ERR_PRINTER_CONNECTION;
        }

        return response;
    }

    @Override
    public void init() throws IOException {
        write(initCmd());
    }

    @Override
    public int close() {
        closeRes = Response.SUCCESS;
        Thread th = new Thread() {
            @Override
            public void run() {
                // A second close reports ERR_NOTOPEN, because the first one set mSocket to null.
                if (mSocket == null) {
                    Log.e(getClass().getSimpleName(), "The device is not open.");
                    closeRes = Response.ERR_NOTOPEN;
                } else {
                    // Flush and close errors are only logged, so closeRes stays SUCCESS and every
                    // field is still cleared.
                    if (mOut != null) {
                        try {
                            mOut.flush();
                        } catch (IOException e) {
                            Log.e(getClass().getSimpleName(), "Stream flush error.");
                        }
                        try {
                            mOut.close();
                        } catch (IOException e) {
                            Log.e(getClass().getSimpleName(), "Stream close error.");
                        }
                        mOut = null;
                    }

                    if (mIn != null) {
                        try {
                            mIn.close();
                        } catch (IOException e) {
                            Log.e(getClass().getSimpleName(), "Stream close error.");
                        }
                        mIn = null;
                    }

                    try {
                        mSocket.close();
                    } catch (IOException e) {
                        Log.e(getClass().getSimpleName(), "Socket close error.");
                    }
                    mSocket = null;
                }
            }
        };

        th.start();
        try {
            th.join();
        } catch (InterruptedException e) {
        }

        return closeRes;
    }

    @Override
    public void write(final byte[] data) throws IOException {
        // The checks run in order: not open first, then empty data, which returns before any
        // status query is sent, then the status check, which must pass before a byte goes out.
        if (mOut == null){
            mLastError = Response.ERR_NOTOPEN;
            throw new IOException("The device is not open.");
        }
        if (data.length == 0){
            return;
        }

        int status = getStatus();
        // The failing status is kept in mLastError, where setImage reads it back through
        // getLastError.
        if (status != Response.SUCCESS){
            mLastError = status;
            throw new IOException("Device status error.");
        }

        Thread th = new Thread() {
            @Override
            public void run() {
                // A failed write stores ERR_PRINTER_CONNECTION, which makes write throw below.
                if (mSocket.isConnected()) {
                    try {
                        mOut.write(data);
                        mOut.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                        mLastError = Response.ERR_PRINTER_CONNECTION;
                    }
                }
            }
        };

        th.start();
        try {
            th.join();
        } catch (InterruptedException e) {
        }

        if (mLastError == Response.ERR_PRINTER_CONNECTION) {
            throw new IOException("Device connect error.");
        }

        return;
    }

    @Override
    public int getStatus() {
        getStatusRes = Response.SUCCESS;
        Thread th = new Thread() {
            @Override
            public void run() {
                if (mOut == null) {
                    Log.e(getClass().getSimpleName(), "The device is not open.");
                    getStatusRes = Response.ERR_NOTOPEN;
                } else {
                    // Only an ERR_OFFLINE reply leads to further queries, and the offline query
                    // decides the next step. Its ERR_UNDEFINED triggers the error query:
                    // ERR_UNDEFINED from that query becomes ERR_OFFLINE, and any other code,
                    // SUCCESS included, is returned as it is. ERR_PAPEREMPTY also sends the paper
                    // query but discards its result. ERR_BUSY passes through, and any other
                    // offline result becomes ERR_OFFLINE.
                    int response = getPrinterStatus();
                    if (response == Response.SUCCESS) {
                        getStatusRes = Response.SUCCESS;
                    } else if (response == Response.ERR_OFFLINE) {
                        response = getOfflineStatus();
                        if (response == Response.ERR_UNDEFINED) {
                            response = getErrorStatus();
                            if (response == Response.ERR_UNDEFINED) {
                                getStatusRes = Response.ERR_OFFLINE;
                            } else {
                                getStatusRes = response;
                            }
                        } else if (response == Response.ERR_PAPEREMPTY) {
                            getPaperStatus();
                            getStatusRes = Response.ERR_PAPEREMPTY;
                        } else if (response == Response.ERR_BUSY) {
                            getStatusRes = Response.ERR_BUSY;
                        } else {
                            getStatusRes = Response.ERR_OFFLINE;
                        }
                    } else {
                        // Connection and read failures from the first query are also reported as
                        // ERR_OFFLINE.
                        getStatusRes = Response.ERR_OFFLINE;
                    }
                }
            }
        };

        th.start();
        try {
            th.join();
        } catch (InterruptedException e) {
        }

        return getStatusRes;
    }

    /**
     * Sends DLE EOT 0x01. A reply byte with bit 0x08 set gives ERR_OFFLINE, and any other byte
     * gives SUCCESS; for example, 0x16 gives SUCCESS and 0x1E gives ERR_OFFLINE. A read timeout or
     * other IOException gives ERR_UNDEFINED, and a disconnected socket gives
     * ERR_PRINTER_CONNECTION.
     */
    protected int getPrinterStatus() {
        int response = Response.SUCCESS;
        if (mOut == null){
            mLastError = Response.ERR_NOTOPEN;
            Log.e(getClass().getSimpleName(), "The device is not open.");
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();

        data.write(DLE);
        data.write(EOT);
        data.write(0x01);

        try {
            if (mSocket.isConnected()) {
                mOut.write(data.toByteArray());
                mOut.flush();

                int cnt = 0;
                while(true) {
                    byte[] buffer = new byte[10];
                    // Up to ten bytes may arrive, but only the first is inspected. read returns at
                    // least one byte, returns -1 at end of stream, or throws; only the -1 case
                    // reaches the retry counter.
                    int readLen = mIn.read(buffer);

                    if (readLen > 0) {
                        if ((buffer[0] & 0x08) != 0) {
                            response = Response.ERR_OFFLINE;
                        }
                        break;
                    }

                    cnt++;
                    if (cnt >= TIMEOUT_MAXCNT) {
                        response = Response.ERR_PRINTER_CONNECTION;
                        break;
                    } else {
                        try {
                            Thread.sleep(TIMEOUT_SLEEPTIME);
                        } catch (InterruptedException e) {
                        }
                    }
                }
            } else {
                response = Response.ERR_PRINTER_CONNECTION;
            }
        } catch (IOException e) {
            response = Response.ERR_UNDEFINED;
        }

        return response;
    }

    /**
     * Sends DLE EOT 0x02 and tests the reply bits in a fixed order: 0x08 gives ERR_BUSY, 0x04
     * ERR_OFFLINE, 0x20 ERR_PAPEREMPTY, 0x40 ERR_UNDEFINED, and no match gives SUCCESS. The first
     * match wins, so 0x24 gives ERR_OFFLINE rather than ERR_PAPEREMPTY. An IOException also gives
     * ERR_UNDEFINED, so getStatus goes on to the error query in both cases.
     */
    protected int getOfflineStatus() {
        int response = Response.SUCCESS;
        if (mOut == null){
            mLastError = Response.ERR_NOTOPEN;
            Log.e(getClass().getSimpleName(), "The device is not open.");
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();

        data.write(DLE);
        data.write(EOT);
        data.write(0x02);

        try {
            if (mSocket.isConnected()) {
                mOut.write(data.toByteArray());
                mOut.flush();

                int cnt = 0;
                while(true) {
                    byte[] buffer = new byte[10];
                    int readLen = mIn.read(buffer);

                    if (readLen > 0) {
                        if ((buffer[0] & 0x08) != 0) {
                            response = Response.ERR_BUSY;
                            break;
                        }

                        if ((buffer[0] & 0x04) != 0) {
                            response = Response.ERR_OFFLINE;
                            break;
                        }

                        if ((buffer[0] & 0x20) != 0) {
                            response = Response.ERR_PAPEREMPTY;
                            break;
                        }

                        if ((buffer[0] & 0x40) != 0) {
                            response = Response.ERR_UNDEFINED;
                            break;
                        }

                        break;
                    }

                    cnt++;
                    if (cnt >= TIMEOUT_MAXCNT) {
                        response = Response.ERR_PRINTER_CONNECTION;
                        break;
                    } else {
                        try {
                            Thread.sleep(TIMEOUT_SLEEPTIME);
                        } catch (InterruptedException e) {
                        }
                    }
                }
            } else {
                response = Response.ERR_PRINTER_CONNECTION;
            }
        } catch (IOException e) {
            response = Response.ERR_UNDEFINED;
        }

        return response;
    }

    /**
     * Sends DLE EOT 0x03 and checks the reply in order: 0x08 gives ERR_PAPERJAM, 0x20
     * ERR_UNRECOVERABLE, 0x40 ERR_OVERHEAT, and no match gives SUCCESS. For example, 0x48 gives
     * ERR_PAPERJAM. Polling and failure codes work as in getPrinterStatus.
     */
    protected int getErrorStatus() {
        int response = Response.SUCCESS;
        if (mOut == null){
            mLastError = Response.ERR_NOTOPEN;
            Log.e(getClass().getSimpleName(), "The device is not open.");
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();

        data.write(DLE);
        data.write(EOT);
        data.write(0x03);

        try {
            if (mSocket.isConnected()) {
                mOut.write(data.toByteArray());
                mOut.flush();

                int cnt = 0;
                while(true) {
                    byte[] buffer = new byte[10];
                    int readLen = mIn.read(buffer);

                    if (readLen > 0) {
                        if ((buffer[0] & 0x08) != 0) {
                            response = Response.ERR_PAPERJAM;
                            break;
                        }

                        if ((buffer[0] & 0x20) != 0) {
                            response = Response.ERR_UNRECOVERABLE;
                            break;
                        }

                        if ((buffer[0] & 0x40) != 0) {
                            response = Response.ERR_OVERHEAT;
                            break;
                        }

                        break;
                    }

                    cnt++;
                    if (cnt >= TIMEOUT_MAXCNT) {
                        response = Response.ERR_PRINTER_CONNECTION;
                        break;
                    } else {
                        try {
                            Thread.sleep(TIMEOUT_SLEEPTIME);
                        } catch (InterruptedException e) {
                        }
                    }
                }
            } else {
                response = Response.ERR_PRINTER_CONNECTION;
            }
        } catch (IOException e) {
            response = Response.ERR_UNDEFINED;
        }

        return response;
    }

    /**
     * Sends DLE EOT 0x04. Any bit of mask 0x60 gives ERR_PAPERJAM, otherwise any bit of mask 0x0C
     * gives ERR_OVERHEAT, otherwise SUCCESS. A byte of 0x64 matches both masks and gives
     * ERR_PAPERJAM.
     */
    protected int getPaperStatus() {
        int response = Response.SUCCESS;
        if (mOut == null){
            mLastError = Response.ERR_NOTOPEN;
            Log.e(getClass().getSimpleName(), "The device is not open.");
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();

        data.write(DLE);
        data.write(EOT);
        data.write(0x04);

        try {
            if (mSocket.isConnected()) {
                mOut.write(data.toByteArray());
                mOut.flush();

                int cnt = 0;
                while(true) {
                    byte[] buffer = new byte[10];
                    int readLen = mIn.read(buffer);

                    if (readLen > 0) {
                        if ((buffer[0] & 0x60) != 0) {
                            response = Response.ERR_PAPERJAM;
                            break;
                        }

                        if ((buffer[0] & 0x0C) != 0) {
                            response = Response.ERR_OVERHEAT;
                            break;
                        }

                        break;
                    }

                    cnt++;
                    if (cnt >= TIMEOUT_MAXCNT) {
                        response = Response.ERR_PRINTER_CONNECTION;
                        break;
                    } else {
                        try {
                            Thread.sleep(TIMEOUT_SLEEPTIME);
                        } catch (InterruptedException e) {
                        }
                    }
                }
            } else {
                response = Response.ERR_PRINTER_CONNECTION;
            }
        } catch (IOException e) {
            response = Response.ERR_UNDEFINED;
        }

        return response;
    }


    @Override
    public int setImage(byte[] data) {        
        int response = Response.SUCCESS;
        if (data.length == 0){
            return response;
        }
        
        try {
            write(data);
        } catch (IOException e) {
            response = getLastError();
        }

        return response;
    }
}
