/*
 * Works Setting_Activity_1 through its own views. chooseType picks a spinner position and runs the
 * looper so the list is rebuilt, choosePrinter checks a row, type fills a field, and save clicks
 * the button. The first test walks types 0 to 3 on one screen and checks the keys after each save.
 * The second checks that refused saves store no type.
 */
package com.Welrolix.POS.OrderPrint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A field initializer, so the new instance JUnit makes for each test method brings a fresh
     * activity built through resume.
     */
    private final Activity activity = Robolectric.buildActivity(Setting_Activity_1.class).setup().get();

    @Test
    public void eachTypeStoresWhatMainActivityReads() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // One bonded device gives one row, so row 0 maps to this address.
        shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice("00:11:22:AA:BB:CC")));
        chooseType(0);
        choosePrinter(0);
        save();
        assertEquals(0, PrefUtils.getInt(context, "interfacetype_1"));
        assertEquals("00:11:22:AA:BB:CC", PrefUtils.getString(context, "device"));

        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // Both devices have a printer-class interface, so both are listed, and checking row 1
        // stores 1.
        shadowOf(usbManager).addOrUpdateUsbDevice(MainActivityTest.usbPrinter("/dev/bus/usb/001/002"), true);
        shadowOf(usbManager).addOrUpdateUsbDevice(MainActivityTest.usbPrinter("/dev/bus/usb/001/003"), true);
        chooseType(1);
        assertEquals(2, list().getCount());
        choosePrinter(1);
        save();
        assertEquals(1, PrefUtils.getInt(context, "interfacetype_1"));
        assertEquals(1, PrefUtils.getInt(context, "device"));

        chooseType(2);
        type(R.id.edtWifiAddress, "127.0.0.1");
        save();
        assertEquals(2, PrefUtils.getInt(context, "interfacetype_1"));
        assertEquals("127.0.0.1", PrefUtils.getWifiAddress(context, "wifiaddress"));
        // This toast comes from saveWifiAddress, since save shows none of its own for type 2.
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());

        chooseType(3);
        type(R.id.edtSerialPath, "/dev/ttyS1");
        type(R.id.edtBaudRate, "9600");
        save();
        assertEquals(3, PrefUtils.getInt(context, "interfacetype_1"));
        assertEquals("/dev/ttyS1", PrefUtils.getString(context, "searial_path"));
        assertEquals(9600, PrefUtils.getInt(context, "searial_path_boud_rate"));
    }

    @Test
    public void emptyFieldOrNoChosenDeviceStoresNothing() {
        // No USB device is added, so the list is empty and no row can be checked, which yields
        // choose_printer.
        chooseType(1);
        save();
        assertEquals(context.getString(R.string.choose_printer), ShadowToast.getTextOfLatestToast());
        // Nothing was stored for the address, so this save is refused as well. Its toast is
        // overwritten before the next check.
        chooseType(2);
        save();
        chooseType(3);
        type(R.id.edtSerialPath, "/dev/ttyS1");
        // The baud rate field is left empty, so fill_fields is shown again.
        save();
        assertEquals(context.getString(R.string.fill_fields), ShadowToast.getTextOfLatestToast());
        // getString reads "" for a key never written, which shows that none of the three saves
        // stored a type.
        assertEquals("", PrefUtils.getString(context, "interfacetype_1"));
        assertFalse(activity.isFinishing());
    }

    private void chooseType(int interfaceType) {
        ((Spinner) activity.findViewById(R.id.spnInterfaceType)).setSelection(interfaceType);
        // Idling the main looper lets the spinner deliver the selection, so listDevices has
        // rebuilt the list before a row is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ListView list() {
        return activity.findViewById(R.id.lstDevices);
    }

    private void choosePrinter(int position) {
        list().setItemChecked(position, true);
    }

    private void type(int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    private void save() {
        activity.findViewById(R.id.btnSave).performClick();
    }
}
