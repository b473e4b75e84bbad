/*
 * Stand-in for the POS boards' Ethernet manager, part of their vendor Android and absent from
 * SDK 35: only the setter that JavaWrappers looks up, keeping the enabled state (one state for
 * the whole device, on at boot). ethernet.ShadowEthernetService serves it as the "ethernet"
 * system service.
 */
package android.net.ethernet;

public class EthernetManager {
    private static boolean enabled = true;

    public void setEthernetEnabled(boolean enable) {
        synchronized (EthernetManager.class) {
            enabled = enable;
        }
    }

    // ---------- device side, for tests and the start

    public static synchronized boolean isEthernetEnabled() {
        return enabled;
    }
}
