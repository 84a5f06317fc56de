/*
 * Drives MainActivity under Robolectric. Each test stores printer settings with PrefUtils, then
 * either clicks Test Print on a fresh activity (testPrint) or starts one with the
 * "Printer_2_print" extra (printIntent). It then reads the bytes where PrinterInstance sends them:
 * a loopback server on port 9100, the shadow Bluetooth socket's sink, the shadow USB connection's
 * outgoing stream, or a temp file given as the serial path. Printing and the handler's messages
 * arrive later, so checks go through waitFor, which runs the main looper's queue and polls for up
 * to five seconds. readUntil gathers stream bytes on top of waitFor. ShadowRecordingUsbManager,
 * installed for the whole class, records which USB devices were opened.
 */
package com.Welrolix.POS.OrderPrint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcelable;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowRecordingUsbManager.class)
public class MainActivityTest {
    /**
     * The text the tests look for in a printer's output to know that the test print arrived.
     */
    private static final String TEST_PRINT_MARK = " Test Print ";
    private static final String BT_ADDRESS = "00:11:22:AA:BB:CC";

    /** Keeps the connection that each USB device was opened with, so the test can read it. */
    @Implements(UsbManager.class)
    public static class ShadowRecordingUsbManager extends ShadowUsbManager {
        /**
         * Keyed by device name, the same names getDeviceList uses as keys. It is static so tests
         * can reach it without the shadow instance, which is why setUp clears it. It is concurrent
         * because openDevice may run off the test thread.
         */
        static final Map<String, UsbDeviceConnection> opened = new ConcurrentHashMap<>();

        @Implementation
        @Override
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            // The parent shadow makes the connection. Keeping it lets a test read what was sent
            // over it and tell an opened device from one that was never opened.
            UsbDeviceConnection connection = super.openDevice(device);
            opened.put(device.getDeviceName(), connection);
            return connection;
        }
    }

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Without this, devices opened in an earlier test would still count as opened.
        ShadowRecordingUsbManager.opened.clear();
    }

    @Test
    public void startShowsPackageVersionAndButtons() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("v1.3", ((TextView) activity.findViewById(R.id.txtVersion)).getText().toString());
        assertEquals("Settings", ((TextView) activity.findViewById(R.id.btnSettings)).getText().toString());
        assertEquals("Test Print", ((TextView) activity.findViewById(R.id.btnTestPrint)).getText().toString());
        assertEquals("App Print", ((TextView) activity.findViewById(R.id.btnAppPrint)).getText().toString());
    }

    @Test
    public void settingsButtonAndSettingExtraOpenSettings() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.btnSettings).performClick();
        assertEquals(Setting_Activity_1.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The extra "kulja_Setting" also opens the settings screen, and unlike an order text it
        // leaves MainActivity running.
        activity = Robolectric.buildActivity(MainActivity.class, printIntent("kulja_Setting")).setup().get();
        assertEquals(Setting_Activity_1.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void testPrintReachesNetworkPrinter() throws Exception {
        // Network type with the loopback address, so the print should connect to the server opened
        // below.
        PrefUtils.setInt(context, "interfacetype_1", 2);
        PrefUtils.saveWifiAddress(context, "wifiaddress", "127.0.0.1");
        // The server uses backlog 1 on loopback port 9100. The print's connect is queued even
        // before accept is called, so clicking first does no harm.
        try (ServerSocket printer = new ServerSocket(9100, 1, InetAddress.getByName("127.0.0.1"))) {
            // With this timeout, accept throws after five seconds instead of hanging when no
            // connection comes.
            printer.setSoTimeout(5000);
            testPrint();
            try (Socket connection = printer.accept()) {
                readUntil(connection.getInputStream(), TEST_PRINT_MARK);
            }
        }
    }

    @Test
    public void failedNetworkConnectionToastsConnFailed() throws Exception {
        PrefUtils.setInt(context, "interfacetype_1", 2);
        PrefUtils.saveWifiAddress(context, "wifiaddress", "127.0.0.1");
        // Nothing listens on the printer port in this test, so the connection is refused.
        // openConnection then reports 102, which must end as the conn_failed toast.
        testPrint();
        String failed = context.getString(R.string.conn_failed);
        // "Saved", then one failure.
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bluetoothPrintKeepsAddressAndReportsDisconnect() throws Exception {
        PrefUtils.setInt(context, "interfacetype_1", 0);
        PrefUtils.setString(context, "device", BT_ADDRESS);
        testPrint();
        // The test makes its own socket for the same address with a random UUID and expects the
        // print's bytes in that socket's sink. It relies on the shadow device handing out a socket
        // that shares that sink.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BT_ADDRESS);
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        readUntil(shadowOf(socket).getOutputStreamSink(), TEST_PRINT_MARK);
        // After connecting, the address must appear under "deviceAddress_1". waitFor lets the
        // handler's message be processed first.
        waitFor(() -> BT_ADDRESS.equals(PrefUtils.getString(context, "deviceAddress_1")));

        // Simulates the printer dropping the link. The conn_closed toast waited for below must
        // follow this broadcast.
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        String closed = context.getString(R.string.conn_closed);
        waitFor(() -> closed.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void testPrintGoesToTheChosenUsbPrinter() throws Exception {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).addOrUpdateUsbDevice(usbPrinter("/dev/bus/usb/001/002"), true);
        shadowOf(usbManager).addOrUpdateUsbDevice(usbPrinter("/dev/bus/usb/001/003"), true);
        // Copied in the map's own order, the order that "device" counts in. Index 1 is the second
        // entry in that order, which need not be the 003 device.
        List<String> printers = new ArrayList<>(usbManager.getDeviceList().keySet());
        PrefUtils.setInt(context, "interfacetype_1", 1);
        PrefUtils.setInt(context, "device", 1);
        testPrint();
        // The open happens after the click returns, so the test waits for it. The first printer
        // must then stay unopened, showing that the index picked exactly one device.
        waitFor(() -> ShadowRecordingUsbManager.opened.containsKey(printers.get(1)));
        UsbDeviceConnection connection = ShadowRecordingUsbManager.opened.get(printers.get(1));
        readUntil(shadowOf(connection).getOutgoingDataStream(), TEST_PRINT_MARK);
        assertFalse(ShadowRecordingUsbManager.opened.containsKey(printers.get(0)));
    }

    @Test
    public void usbPrinterWithoutPermissionGetsNothing() throws Exception {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // Passing false denies permission. The print must register a receiver for the permission
        // reply instead of opening the device, so opened stays empty.
        shadowOf(usbManager).addOrUpdateUsbDevice(usbPrinter("/dev/bus/usb/001/002"), false);
        PrefUtils.setInt(context, "interfacetype_1", 1);
        PrefUtils.setInt(context, "device", 0);
        testPrint();
        waitFor(() -> shadowOf((Application) context).getRegisteredReceivers().stream()
                .anyMatch(r -> r.intentFilter.hasAction("com.android.example.USB_PERMISSION")));
        assertTrue(ShadowRecordingUsbManager.opened.isEmpty());
    }

    @Test
    public void testPrintWritesToSerialPrinter() throws Exception {
        // A temp file is given as the serial path, and PrinterInstance writes to it through a
        // FileOutputStream. The file is read whole on every poll.
        File port = File.createTempFile("ttyS", null);
        PrefUtils.setInt(context, "interfacetype_1", 3);
        PrefUtils.setString(context, "searial_path", port.getPath());
        PrefUtils.setInt(context, "searial_path_boud_rate", 9600);
        testPrint();
        waitFor(() -> new String(Files.readAllBytes(port.toPath())).contains(TEST_PRINT_MARK));
    }

    @Test
    public void startWithTextPrintsItAndFinishes() throws Exception {
        File port = File.createTempFile("ttyS", null);
        PrefUtils.setInt(context, "interfacetype_1", 3);
        PrefUtils.setString(context, "searial_path", port.getPath());
        File log = new File(Environment.getExternalStorageDirectory(), "WELROLIX_DATA/RECEIPT/printingApp.log");
        // printAppendsTraceToLogWhenFolderExists makes this folder too. Here the log line is how
        // the test knows the print call has returned.
        assertTrue(log.getParentFile().mkdirs());
        String order = "Order 42\r\n1 x Tea\r\n";
        Activity activity = Robolectric.buildActivity(MainActivity.class, printIntent(order)).setup().get();
        // An order text in the extra prints and closes the activity during setup.
        assertTrue(activity.isFinishing());
        // The worker has printed and the handler has had the connection: the order went once.
        waitFor(() -> "GOING TO PRINT".equals(ShadowToast.getTextOfLatestToast())
                && new String(Files.readAllBytes(log.toPath())).contains("after  printoprinter function print text1"));
        // The whole file must equal the order, so no test print text was written and the order was
        // not sent twice.
        assertEquals(order, new String(Files.readAllBytes(port.toPath())));
    }

    @Test
    public void printAppendsTraceToLogWhenFolderExists() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "WELROLIX_DATA/RECEIPT");
        assertTrue(folder.mkdirs());
        File log = new File(folder, "printingApp.log");
        testPrint();
        waitFor(() -> log.exists() && new String(Files.readAllBytes(log.toPath()))
                .contains("inside printtoprinter before PrinterInstance.mPrinter"));
    }

    /**
     * Builds the start intent. "Printer_2_print" carries either the text to print or
     * "kulja_Setting".
     */
    private static Intent printIntent(String extra) {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("Printer_2_print", extra);
    }

    /**
     * Each call builds a fresh MainActivity through resume, so the click sees the settings stored
     * just before it.
     */
    private static void testPrint() {
        Robolectric.buildActivity(MainActivity.class).setup().get()
                .findViewById(R.id.btnTestPrint).performClick();
    }

    /**
     * Builds one printer-class interface with a single bulk endpoint at address 0x01. Bit 0x80 of
     * an endpoint address marks IN, so 0x01 reads as USB_DIR_OUT, the direction openUsb looks for.
     * SettingActivityTest also uses this method.
     */
    static UsbDevice usbPrinter(String name) {
        UsbInterface printer = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        printer.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 0);
        configuration.setInterfaces(new Parcelable[]{printer});
        return new UsbDevice.Builder(name, 0x0416, 0x5011, 0, 0, 0, "maker", "printer", "1.0",
                new UsbConfiguration[]{configuration}, name, false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
    }

    /** Runs the main looper's messages until done holds, for five seconds at most. */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 5000;
        while (!done.call()) {
            // The check comes before each wait, so a condition that never holds fails after about
            // five seconds instead of looping forever.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // idle runs the messages that other threads posted to the main looper, such as the
            // handler's reports and toasts. The sleep gives the printing thread time to run.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static void readUntil(InputStream in, String expected) throws Exception {
        // Kept outside the lambda so that bytes read on earlier polls still count. available()
        // keeps each poll from blocking.
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        waitFor(() -> {
            while (in.available() > 0) {
                received.write(in.read());
            }
            return received.toString().contains(expected);
        });
    }
}
