/*
 * Stand-in for part of the PowaPOS SDK that drives the T25 POS base (a device SDK that no
 * registry serves; not part of this project): only the members UsbPosDevices uses.
 */
package com.mpowa.android.sdk.powapos.common.dataobjects;

import com.mpowa.android.sdk.powapos.common.base.PowaEnums.ConnectionState;

/** A scanner the base offers. */
public class PowaDeviceObject {
    private final String name;
    private final String macAddress;
    private final int position;
    private final ConnectionState connectionState;

    public PowaDeviceObject(String name, String macAddress, int position, ConnectionState connectionState) {
        this.name = name;
        this.macAddress = macAddress;
        this.position = position;
        this.connectionState = connectionState;
    }

    public String getName() { return name; }
    public String getMacAddress() { return macAddress; }
    public int getPosition() { return position; }
    public ConnectionState getConnectionState() { return connectionState; }
}
