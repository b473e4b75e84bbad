/*
 * Stand-in for a PL2303HXD USB-serial adapter's chip (a device; not part of this project), behind
 * ShadowUsbDeviceConnection: vendor registers as the PL2303 library writes and reads them (its
 * status page 0/1 answers 0x7B/0x06, the HXD's signature), the line coding, the control lines
 * and the modem status register 0x87, whose lines are active low.
 */
package usbdevice;

import java.util.Arrays;

public final class Pl2303Chip {
    private final int[] registers = new int[0x80];
    private byte[] lineCoding = new byte[7];
    private int controlLines = 0;
    private int modemStatus = 0x0f;

    /** Answers one control transfer; returns the byte count, or -1 for a request it does not know. */
    synchronized int control(int requestType, int request, int value, int index, byte[] buffer, int length) {
        if (requestType == 0x40 && request == 0x01) {          // vendor write
            registers[value & 0x7f] = index & 0xff;
            return 0;
        }
        if (requestType == 0xc0 && request == 0x01) {          // vendor read
            buffer[0] = (byte) read(value);
            return 1;
        }
        if (requestType == 0x21 && request == 0x20) {          // SET_LINE_CODING
            lineCoding = Arrays.copyOf(buffer, 7);
            return length;
        }
        if (requestType == 0xa1 && request == 0x21) {          // GET_LINE_CODING
            System.arraycopy(lineCoding, 0, buffer, 0, Math.min(length, 7));
            return Math.min(length, 7);
        }
        if (requestType == 0x21 && request == 0x22) {          // SET_CONTROL_LINE_STATE
            controlLines = value;
            return 0;
        }
        if (requestType == 0x21 && request == 0x23) {          // SEND_BREAK
            return 0;
        }
        return -1;
    }

    private int read(int register) {
        switch (register) {
        case 0x83: // status page selected through register 4
            return registers[4] == 0 ? 0x7b : registers[4] == 1 ? 0x06 : 0x00;
        case 0x87:
            return modemStatus;
        default:
            return registers[register & 0x7f];
        }
    }

    /** The line coding last set: rate (little endian), stop bits, parity, data bits. */
    public synchronized byte[] lineCoding() {
        return lineCoding.clone();
    }

    /** The control lines last set: DTR 0x01, RTS 0x02. */
    public synchronized int controlLines() {
        return controlLines;
    }

    /** Sets the modem status register (0x87): RI 0x01, DCD 0x02, DSR 0x04, CTS 0x08, each active low. */
    public synchronized void setModemStatus(int value) {
        modemStatus = value;
    }
}
