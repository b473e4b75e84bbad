/*
 * Stand-in for part of the PowaPOS SDK that drives the T25 POS base (a device SDK that no
 * registry serves; not part of this project): only the members UsbPosDevices uses.
 */
package com.mpowa.android.sdk.powapos.core;

public class PowaPOSEnums {
    /** The base's USB ports, walked in this order; the other port enums share these names. */
    public enum PowaPort { FTDI_1, FTDI_2, HID_1, HID_2 }
    public enum PowaUSBCOMPort { FTDI_1, FTDI_2, HID_1, HID_2 }
    public enum PowaFTDIPort { FTDI_1, FTDI_2 }
    public enum PowaHIDPort { HID_1, HID_2 }
    public enum PowaHIDType { KEYBOARD, SCANNER }

    public enum PowaFTDIBaud { BAUD_1200, BAUD_2400, BAUD_4800, BAUD_9600, BAUD_19200, BAUD_38400, BAUD_57600, BAUD_115200 }
    public enum PowaFTDIDataBits { DATA_BITS_7, DATA_BITS_8 }
    public enum PowaFTDIParity { PARITY_EVEN, PARITY_NONE, PARITY_ODD }
    public enum PowaFTDIStopBits { STOP_BIT_1, STOP_BIT_2 }

    public enum InitializedResult { SUCCESSFUL, FAILED }
    public enum CashDrawerStatus { CLOSED, OPENED }
    public enum PrintJobResult { SUCCESSFUL, READY, ERROR_HARDWARE, ERROR_HEAD_UP, ERROR_OUT_OF_PAPER, ERROR_RECEIVING_DATA, ERROR_THERMAL_MOTOR, ERROR_VOLTAGE }
    public enum PowaPrintBarCodeType { CODE_39, CODE_128_CODE_A, ITF, UPC_A }
    public enum RotationSensorStatus { ROTATED, NOT_ROTATED }

    public enum BootloaderUpdateError { FAILED }
    public enum PowaFirmwareAvailableResult { AVAILABLE, NOT_AVAILABLE }
    public enum PowaFirmwareDownloadResult { SUCCESSFUL, FAILED }
    public enum PowaFirmwareHistoryResult { SUCCESSFUL, FAILED }
}
