package jp.co.dradania.vx.framework.device.lineprintertools;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * ネットワーク接続のプリンタ情報。
 * <p>
 * search() asks each host that the system property HOSTS_PROPERTY lists (comma separated) at the
 * port that PORT_PROPERTY names (DEFAULT_PORT when unset) with the status request that LanUp400
 * sends; a host that answers it has a printer. No host is searched when the property is unset.
 */
public class NetworkPrinterInfo extends PrinterInfo {
    public static final String HOSTS_PROPERTY = "lineprinter.network.hosts";
    public static final String PORT_PROPERTY = "lineprinter.network.port";
    public static final int DEFAULT_PORT = 9100;

    private InetAddress mAddress = null;
    private int mPort = 0;

    public NetworkPrinterInfo() {
    }

    private NetworkPrinterInfo(InetAddress address, int port) {
        mAddress = address;
        mPort = port;
    }

    @Override
    public List<PrinterInfo> search() {
        List<PrinterInfo> found = new ArrayList<PrinterInfo>();
        // Integer.getInteger falls back to DEFAULT_PORT when the property is unset or is not a
        // whole number.
        int port = Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT);
        for (String host : System.getProperty(HOSTS_PROPERTY, "").split(",")) {
            // Blank entries, from a doubled or trailing comma or an unset property, are skipped.
            if (host.trim().isEmpty()) {
                continue;
            }
            try {
                InetAddress address = InetAddress.getByName(host.trim());
                if (answers(address, port)) {
                    found.add(new NetworkPrinterInfo(address, port));
                }
            } catch (Exception e) {
                // an unknown host has no printer
            }
        }
        return found;
    }

    /**
     * A host counts only if the connection opens and the status request gets SUCCESS or
     * ERR_OFFLINE back.
     */
    private static boolean answers(InetAddress address, int port) {
        LanUp400 printer = new LanUp400(address, port);
        if (printer.open() != LinePrinterDeviceBase.Response.SUCCESS) {
            return false;
        }
        int status = printer.getPrinterStatus();
        printer.close();
        // An offline printer still answered the request, so it is listed as found.
        return status == LinePrinterDeviceBase.Response.SUCCESS || status == LinePrinterDeviceBase.Response.ERR_OFFLINE;
    }

    @Override
    public String toString() {
        return mAddress.getHostAddress() + ":" + mPort;
    }
}
