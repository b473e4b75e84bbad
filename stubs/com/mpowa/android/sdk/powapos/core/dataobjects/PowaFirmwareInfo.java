/*
 * Stand-in for part of the PowaPOS SDK that drives the T25 POS base (a device SDK that no
 * registry serves; not part of this project): only the members UsbPosDevices uses.
 */
package com.mpowa.android.sdk.powapos.core.dataobjects;

/** Firmware information; the callbacks that carry it only log it. */
public class PowaFirmwareInfo {
}
