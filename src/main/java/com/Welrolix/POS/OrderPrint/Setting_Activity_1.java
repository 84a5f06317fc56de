/*
 * Lets the user choose how printer 1 is reached and stores that choice for MainActivity. onCreate
 * fills the spinner and fields from stored values. Each selection the spinner reports calls
 * listDevices, which rebuilds the device list and, for Bluetooth, the address list kept beside it.
 * The save button calls save, which reads the spinner position as the type, checks that the type's
 * target is filled in, writes the target and then the type. Because the type is written last, a
 * refused save leaves the earlier choice in force.
 */
package com.Welrolix.POS.OrderPrint;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.printer.sdk.usb.USBPort;

import java.util.ArrayList;
import java.util.List;

/**
 * Where printer 1 is chosen. Stores through PrefUtils what MainActivity reads: "interfacetype_1"
 * (0 Bluetooth, 1 USB, 2 network, 3 serial) and the target of that type: "device" (a Bluetooth
 * address, or an index among the USB printers in UsbManager's list order, as doDiscovery finds
 * them), "wifiaddress", or "searial_path" and "searial_path_boud_rate".
 */
public class Setting_Activity_1 extends Activity {
    private Spinner spnInterfaceType;
    private ListView lstDevices;
    private EditText edtWifiAddress, edtSerialPath, edtBaudRate;
    private Button btnSave;
    /**
     * Holds the Bluetooth address of each row in row order, so row i maps to
     * bluetoothAddresses.get(i). It is empty for every type but 0. USB rows keep no such list
     * because save stores the row position itself.
     */
    private List<String> bluetoothAddresses = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_activity_1);
        spnInterfaceType = findViewById(R.id.spnInterfaceType);
        lstDevices = findViewById(R.id.lstDevices);
        edtWifiAddress = findViewById(R.id.edtWifiAddress);
        edtSerialPath = findViewById(R.id.edtSerialPath);
        edtBaudRate = findViewById(R.id.edtBaudRate);
        btnSave = findViewById(R.id.btnSave);

        // A key that was never stored reads as 0 (PrefUtilsTest checks this), so a first start
        // opens on Bluetooth. The spinner positions are the type numbers 0 to 3.
        spnInterfaceType.setSelection(PrefUtils.getInt(this, "interfacetype_1"));
        edtWifiAddress.setText(PrefUtils.getWifiAddress(this, "wifiaddress"));
        edtSerialPath.setText(PrefUtils.getString(this, "searial_path"));
        // The baud rate is stored with setInt but read back as text here. The settings file keeps
        // plain key=value lines, so 9600 comes back as "9600", and an unset key gives an empty
        // field.
        edtBaudRate.setText(PrefUtils.getString(this, "searial_path_boud_rate"));

        spnInterfaceType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position doubles as the interface type, so picking the third entry (type 2)
                // lists nothing and leaves the network field in use.
                listDevices(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    /**
     * Lists the paired Bluetooth devices for type 0 and the USB printers for type 1; other types
     * get an empty list. A new list clears the choice.
     */
    private void listDevices(int interfaceType) {
        List<String> labels = new ArrayList<>();
        // Cleared along with the rows being rebuilt so that indexes stay aligned. Otherwise an
        // address from an earlier listing could be saved.
        bluetoothAddresses.clear();
        if (interfaceType == 0) {
            for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
                bluetoothAddresses.add(device.getAddress());
                labels.add(device.getName() + " " + device.getAddress());
            }
        } else if (interfaceType == 1) {
            UsbManager mManager = (UsbManager) getSystemService(Context.USB_SERVICE);
            for (UsbDevice device : mManager.getDeviceList().values()) {
                // Only printer-class devices get a row, so positions count printers alone. For
                // example, with a hub, printer A and printer B attached, the rows are A and B, and
                // checking B stores 1.
                if (USBPort.isUsbPrinter(device)) {
                    labels.add(device.getDeviceName());
                }
            }
        }
        lstDevices.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_single_choice, labels));
    }

    /** Stores the chosen type with its target; without a target nothing is stored. */
    private void save() {
        int interfaceType = spnInterfaceType.getSelectedItemPosition();
        if (interfaceType == 0 || interfaceType == 1) {
            // INVALID_POSITION means no row is checked, as after a fresh listing or when the list
            // is empty.
            int position = lstDevices.getCheckedItemPosition();
            if (position == ListView.INVALID_POSITION) {
                Toast.makeText(this, R.string.choose_printer, Toast.LENGTH_SHORT).show();
                return;
            }
            if (interfaceType == 0) {
                // Bluetooth stores the address string and USB stores the row index under the same
                // "device" key. Which of the two is stored follows the type saved with it.
                PrefUtils.setString(this, "device", bluetoothAddresses.get(position));
            } else {
                PrefUtils.setInt(this, "device", position);
            }
        } else if (interfaceType == 2) {
            String address = edtWifiAddress.getText().toString().trim();
            if (address.isEmpty()) {
                Toast.makeText(this, R.string.fill_fields, Toast.LENGTH_SHORT).show();
                return;
            }
            PrefUtils.saveWifiAddress(this, "wifiaddress", address);
        } else {
            // Reached for position 3 and for any position past 2. Both fields must be non-empty
            // after trimming.
            String path = edtSerialPath.getText().toString().trim();
            String baudrate = edtBaudRate.getText().toString().trim();
            if (path.isEmpty() || baudrate.isEmpty()) {
                Toast.makeText(this, R.string.fill_fields, Toast.LENGTH_SHORT).show();
                return;
            }
            PrefUtils.setString(this, "searial_path", path);
            // The baud rate goes in as an int, so "9600" becomes 9600 and reads back with getInt.
            PrefUtils.setInt(this, "searial_path_boud_rate", Integer.parseInt(baudrate));
        }
        // Stored only after a target has passed the checks above, so an early return keeps
        // whichever type was saved before.
        PrefUtils.setInt(this, "interfacetype_1", interfaceType);
        if (interfaceType != 2) {
            // saveWifiAddress shows its own "Saved".
            Toast.makeText(this, R.string.saved, Toast.LENGTH_SHORT).show();
        }
    }
}
