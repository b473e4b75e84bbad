/*
 * Probes each serial port for a printer. search() walks the port numbers from COM1 to COM6 and
 * keeps one SerialPrinterInfo for each port whose answers() probe succeeds. A probe opens the port
 * exclusively, configures it, sends the request, polls for any reply and then releases the port.
 */
package jp.co.dradania.vx.framework.device.lineprintertools;

import java.util.ArrayList;
import java.util.List;

import jp.co.dradania.vx.framework.device.SerialCom;

/**
 * シリアル接続のプリンタ情報。
 * <p>
 * search() opens COM1 to COM6 in turn at 9600 8N1 and sends the printer status request
 * (DLE EOT 1); a port that answers within READ_TRIES polls has a printer.
 */
public class SerialPrinterInfo extends PrinterInfo {
    private static final byte[] STATUS_REQUEST = {0x10, 0x04, 0x01};
    /**
     * These two bound the wait for a reply to about 10 × 20 = 200 ms of sleeping per port, plus
     * the time the reads take.
     */
    private static final int READ_TRIES = 10;
    private static final int READ_INTERVAL = 20;

    /**
     * Zero for the instance that is used only to search, so its toString() gives "COM0".
     */
    private int mComNo = 0;

    public SerialPrinterInfo() {
    }

    private SerialPrinterInfo(int comNo) {
        mComNo = comNo;
    }

    @Override
    public List<PrinterInfo> search() {
        List<PrinterInfo> found = new ArrayList<PrinterInfo>();
        for (int comNo = SerialCom.SERIAL_TYPE_COM1; comNo <= SerialCom.SERIAL_TYPE_COM6; comNo++) {
            if (answers(comNo)) {
                found.add(new SerialPrinterInfo(comNo));
            }
        }
        return found;
    }

    private static boolean answers(int comNo) {
        SerialCom com = new SerialCom();
        if (com.open(comNo, SerialCom.OPENMODE_EXCLUSIVE, null) != SerialCom.Response.SUCCESS) {
            return false;
        }
        boolean answered = false;
        if (com.connectCom(SerialCom.SERIAL_BAUDRATE_9600, SerialCom.SERIAL_BITLEN_8,
                SerialCom.SERIAL_PARITY_NON, SerialCom.SERIAL_STOP_1, SerialCom.SERIAL_FLOW_NON) == SerialCom.Response.SUCCESS) {
            if (com.writeData(STATUS_REQUEST, STATUS_REQUEST.length) == SerialCom.Response.SUCCESS) {
                byte[] reply = new byte[16];
                // Any read that returns more than zero bytes counts as an answer; the content of
                // the reply is not checked.
                for (int i = 0; i < READ_TRIES && !answered; i++) {
                    answered = com.readData(reply) > 0;
                    if (!answered) {
                        try {
                            Thread.sleep(READ_INTERVAL);
                        } catch (InterruptedException e) {
                            // An interrupt ends the polling, and because a sleep only happens
                            // after a failed read, the port then counts as not answering.
                            break;
                        }
                    }
                }
            }
            // The port is disconnected only after connectCom succeeded, and close() runs after
            // every successful open, so a probe that fails still releases the port.
            com.disconnectCom();
        }
        com.close();
        return answered;
    }

    @Override
    public String toString() {
        return "COM" + mComNo;
    }
}
