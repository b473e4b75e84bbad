/*
 * Stand-in for part of the PowaPOS SDK that drives the T25 POS base (a device SDK that no
 * registry serves; not part of this project): only the members UsbPosDevices uses.
 */
package com.mpowa.android.sdk.powapos.core.callbacks;

import com.mpowa.android.sdk.powapos.common.base.PowaEnums.ConnectionState;
import com.mpowa.android.sdk.powapos.core.PowaPOSEnums.*;
import com.mpowa.android.sdk.powapos.core.dataobjects.PowaFirmwareInfo;
import com.mpowa.android.sdk.powapos.core.dataobjects.PowaUSBDeviceInfo;

import java.util.ArrayList;
import java.util.Map;

/** What the base reports; PowaPOS calls these on the main looper. */
public interface PowaPOSCallback {
    void onPrintJobResult(PrintJobResult result);
    void onPrinterOutOfPaper();
    void onAlert(String type, String message);
    void onMCUBootloaderUpdateFailed(BootloaderUpdateError error);
    void onCashDrawerAttached();
    void onCashDrawerDetached();
    void onMCUBootloaderUpdateStarted();
    void onMCUBootloaderUpdateProgress(int progress);
    void onMCUBootloaderUpdateFinished();
    void onUSBReceivedData(PowaUSBCOMPort usbComport, byte[] data);
    void onMCUFirmwareHistoryResult(PowaFirmwareHistoryResult result, ArrayList<PowaFirmwareInfo> firmwareList);
    void onMCUAvailableFirmwareResult(PowaFirmwareAvailableResult result, PowaFirmwareInfo powaFirmwareObject);
    void onMCUFirmwareDownloaded(PowaFirmwareDownloadResult result, PowaFirmwareInfo firmwareInfo, byte[] fileData);
    void onMCUInitialized(InitializedResult result);
    void onMCUConnectionStateChanged(ConnectionState connectionState);
    void onScannerConnectionStateChanged(ConnectionState connectionState);
    void onMCUFirmwareUpdateStarted();
    void onMCUFirmwareUpdateProgress(int progress);
    void onMCUFirmwareUpdateFinished();
    void onCashDrawerStatus(CashDrawerStatus status);
    void onRotationSensorStatus(RotationSensorStatus status);
    void onScannerInitialized(InitializedResult result);
    void onScannerRead(String data);
    void onScannerRead(byte[] data);
    void onMCUSystemConfiguration(Map<String, String> systemConfigurationValue);
    void onUSBDeviceAttached(PowaUSBCOMPort type);
    void onUSBDeviceDetached(PowaUSBCOMPort type);
    void onUSBDeviceInformation(boolean attached, PowaUSBDeviceInfo powaUSBDeviceInfo);
    void onHIDDeviceAttached(PowaHIDPort port, PowaHIDType type);
    void onHIDDeviceDetached(PowaHIDPort port, PowaHIDType type);
    void onHIDReceivedData(PowaHIDPort port, PowaHIDType type, byte[] data);
    void onFTDIPortControlLineState(PowaFTDIPort port, boolean isRTSActive, boolean isDTRActive, boolean isRTSCTS, boolean isXONXOFF);
    void onFTDIReceivedData(PowaFTDIPort port, byte[] data);
    void onFTDIDeviceAttached(PowaFTDIPort port);
    void onFTDIDeviceOpened(PowaFTDIPort port);
    void onFTDIPortConfiguration(PowaFTDIPort port, PowaFTDIBaud baudRate, PowaFTDIDataBits dataBits, PowaFTDIParity parity, PowaFTDIStopBits stopBits);
    void onFTDIDeviceDetached(PowaFTDIPort port);
}
