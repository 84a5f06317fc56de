/*
 * Stand-in for the printer vendor's library (com.printer.sdk), which no registry serves: a small
 * working replacement written from MainActivity's calls. It sends the text's bytes over
 * Bluetooth (RFCOMM, Serial Port Profile), USB (bulk OUT endpoint of the printer interface), a
 * TCP socket or a serial device file, and reports to the handler with the codes MainActivity
 * reads: 101 connected, 102 failed, 103 closed, 104 no device.
 */
package com.printer.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.UUID;

public class PrinterInstance {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final int USB_TIMEOUT = 3000;

    private final Object device;
    private final Handler handler;
    private Context context;
    private int port;
    private OutputStream out;

    private PrinterInstance(Object device, Handler handler) {
        this.device = device;
        this.handler = handler;
    }

    public static PrinterInstance getPrinterInstance(BluetoothDevice device, Handler handler) {
        return new PrinterInstance(device, handler);
    }

    public static PrinterInstance getPrinterInstance(Context context, UsbDevice device, Handler handler) {
        PrinterInstance printer = new PrinterInstance(device, handler);
        printer.context = context;
        return printer;
    }

    public static PrinterInstance getPrinterInstance(String host, int port, Handler handler) {
        PrinterInstance printer = new PrinterInstance(host, handler);
        printer.port = port;
        return printer;
    }

    /** Nothing here sets the baud rate on the device file. */
    public static PrinterInstance getPrinterInstance(File path, int baudrate, int flags, Handler handler) {
        return new PrinterInstance(path, handler);
    }

    public synchronized boolean openConnection() {
        if (device == null) {
            handler.obtainMessage(104).sendToTarget();
            return false;
        }
        try {
            out = open();
            handler.obtainMessage(101).sendToTarget();
            return true;
        } catch (Exception e) {
            handler.obtainMessage(102).sendToTarget();
            return false;
        }
    }

    /** Writes the text's bytes; with no open connection nothing is written. */
    public synchronized void printText(String text) {
        if (out == null) {
            return;
        }
        try {
            out.write(text.getBytes());
            out.flush();
        } catch (IOException e) {
            closeConnection();
        }
    }

    public synchronized void closeConnection() {
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
            }
            out = null;
        }
        handler.obtainMessage(103).sendToTarget();
    }

    private OutputStream open() throws IOException {
        if (device instanceof BluetoothDevice) {
            BluetoothSocket socket = ((BluetoothDevice) device).createRfcommSocketToServiceRecord(SPP_UUID);
            try {
                socket.connect();
            } catch (IOException e) {
                socket.close();
                throw e;
            }
            return socket.getOutputStream();
        }
        if (device instanceof UsbDevice) {
            return openUsb((UsbDevice) device);
        }
        if (device instanceof File) {
            return new FileOutputStream((File) device);
        }
        return new Socket((String) device, port).getOutputStream();
    }

    private OutputStream openUsb(UsbDevice usbDevice) throws IOException {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        final UsbDeviceConnection connection = manager.openDevice(usbDevice);
        if (connection == null) {
            throw new IOException("cannot open " + usbDevice.getDeviceName());
        }
        for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
            final UsbInterface usbInterface = usbDevice.getInterface(i);
            if (usbInterface.getInterfaceClass() != UsbConstants.USB_CLASS_PRINTER) {
                continue;
            }
            for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                final UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                        && endpoint.getDirection() == UsbConstants.USB_DIR_OUT
                        && connection.claimInterface(usbInterface, true)) {
                    return new OutputStream() {
                        @Override
                        public void write(int b) throws IOException {
                            write(new byte[]{(byte) b}, 0, 1);
                        }

                        @Override
                        public void write(byte[] b, int off, int len) throws IOException {
                            if (connection.bulkTransfer(endpoint, b, off, len, USB_TIMEOUT) < 0) {
                                throw new IOException("USB transfer failed");
                            }
                        }

                        @Override
                        public void close() {
                            connection.releaseInterface(usbInterface);
                            connection.close();
                        }
                    };
                }
            }
        }
        connection.close();
        throw new IOException("no bulk OUT endpoint on a printer interface");
    }
}
