/*
 * Stand-in for part of the PowaPOS SDK that drives the T25 POS base (a device SDK that no
 * registry serves; not part of this project): only the members UsbPosDevices uses.
 */
package com.mpowa.android.sdk.powapos.core.dataobjects;

/** The vendor and product id of a device attached to one of the base's USB ports. */
public class PowaUSBDeviceInfo {
    public int vid;
    public int pid;

    public PowaUSBDeviceInfo(int vid, int pid) {
        this.vid = vid;
        this.pid = pid;
    }
}
