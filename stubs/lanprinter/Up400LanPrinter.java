/*
 * Stand-in for an UP-400 receipt printer on the LAN (a device; not part of this project): a TCP
 * server on a loopback address that keeps every byte it is sent and answers the real-time status
 * requests (DLE EOT n) that LanUp400 sends, for the state the device side sets.
 */
package lanprinter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class Up400LanPrinter implements AutoCloseable {
    public enum State { READY, PAPER_EMPTY, HEAD_OPEN, OFFLINE }

    private static final int DLE = 0x10, EOT = 0x04;

    private final ServerSocket server;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private State state = State.READY;

    /** Listens on address (a loopback address) at port, 0 for any free port. */
    public Up400LanPrinter(InetAddress address, int port) throws IOException {
        server = new ServerSocket(port, 4, address);
        Thread acceptor = new Thread(this::accept, "Up400LanPrinter");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public synchronized void setState(State state) {
        this.state = state;
    }

    /** Every byte sent to the printer so far, status requests included, taken. */
    public synchronized byte[] takeReceived() {
        byte[] out = received.toByteArray();
        received.reset();
        return out;
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread t = new Thread(() -> serve(socket), "Up400LanPrinter connection");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            int last = -1, beforeLast = -1, b;
            while ((b = in.read()) >= 0) {
                synchronized (this) {
                    received.write(b);
                }
                if (beforeLast == DLE && last == EOT && b >= 1 && b <= 4) {
                    out.write(status(b));
                    out.flush();
                    b = -1;
                    last = -1;
                }
                beforeLast = last;
                last = b;
            }
        } catch (IOException e) {
            // the connection ended
        }
    }

    /** The status byte for DLE EOT n; bits 1 and 4 are always set. */
    private synchronized int status(int n) {
        boolean offline = state != State.READY;
        switch (n) {
        case 1: // printer status: 0x08 off line
            return 0x12 | (offline ? 0x08 : 0);
        case 2: // off-line cause: 0x04 cover open, 0x20 paper end
            return 0x12 | (state == State.HEAD_OPEN ? 0x04 : 0) | (state == State.PAPER_EMPTY ? 0x20 : 0);
        case 3: // error cause: none
            return 0x12;
        default: // paper sensors: 0x60 paper end
            return 0x12 | (state == State.PAPER_EMPTY ? 0x60 : 0);
        }
    }
}
