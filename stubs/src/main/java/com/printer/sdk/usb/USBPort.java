/*
 * Stand-in for the printer vendor's library (com.printer.sdk), which no registry serves: the one
 * USB check that MainActivity calls.
 */
package com.printer.sdk.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;

public class USBPort {

    /** True when one of the device's interfaces has USB class 7 (printer). */
    public static boolean isUsbPrinter(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                return true;
            }
        }
        return false;
    }
}
