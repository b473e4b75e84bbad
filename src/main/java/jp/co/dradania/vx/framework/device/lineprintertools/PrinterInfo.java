package jp.co.dradania.vx.framework.device.lineprintertools;

import java.util.List;

/**
 * 接続されているプリンタの情報。
 * <p>
 * Each kind of connection searches for its own printers; toString() says where a printer found
 * is.
 */
public abstract class PrinterInfo {
    /** Looks for printers on this kind of connection and returns those that answer. */
    public abstract List<PrinterInfo> search();
}
