/*
 * Stand-in for the SAP board's uart library (a device; not part of this project): each device
 * path is an in-memory port. What the app writes can be taken on the device side, and what the
 * device side feeds can be read by the app.
 */
package com.zzzapi.uart;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class uart {
    private static final class Port {
        final ByteArrayOutputStream written = new ByteArrayOutputStream();
        final ByteArrayOutputStream input = new ByteArrayOutputStream();
        int baud, data, stop, flow, parity;
    }

    private static final Map<String, Port> ports = new HashMap<>();

    private final Port port;

    public uart(String path) {
        port = port(path);
    }

    private static synchronized Port port(String path) {
        return ports.computeIfAbsent(path, p -> new Port());
    }

    public void config(int baud, int data, int stop, int flow, int parity) {
        synchronized (port) {
            port.baud = baud;
            port.data = data;
            port.stop = stop;
            port.flow = flow;
            port.parity = parity;
        }
    }

    /** The in-memory port passes bytes as they are, so it is always in binary mode. */
    public void setBinaryMode(boolean binary) {
    }

    public OutputStream getOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) {
                synchronized (port) {
                    port.written.write(b);
                }
            }

            @Override
            public void write(byte[] b, int off, int len) {
                synchronized (port) {
                    port.written.write(b, off, len);
                }
            }
        };
    }

    public InputStream getInputStream() {
        return new InputStream() {
            @Override
            public int available() {
                synchronized (port) {
                    return port.input.size();
                }
            }

            @Override
            public int read() {
                byte[] one = new byte[1];
                return read(one, 0, 1) == 1 ? one[0] & 0xff : -1;
            }

            @Override
            public int read(byte[] b, int off, int len) {
                synchronized (port) {
                    byte[] pending = port.input.toByteArray();
                    int n = Math.min(len, pending.length);
                    System.arraycopy(pending, 0, b, off, n);
                    port.input.reset();
                    port.input.write(pending, n, pending.length - n);
                    return n;
                }
            }
        };
    }

    public void close() {
    }

    /** Device side: the settings last given to config(), as "baud data stop flow parity". */
    public static String settings(String path) {
        Port p = port(path);
        synchronized (p) {
            return p.baud + " " + p.data + " " + p.stop + " " + p.flow + " " + p.parity;
        }
    }

    /** Device side: bytes the port at path receives. */
    public static void feed(String path, byte[] bytes) {
        Port p = port(path);
        synchronized (p) {
            p.input.write(bytes, 0, bytes.length);
        }
    }

    /** Device side: bytes written to the port at path, taken. */
    public static byte[] takeWritten(String path) {
        Port p = port(path);
        synchronized (p) {
            byte[] out = p.written.toByteArray();
            p.written.reset();
            return out;
        }
    }
}
