/*
 * Prints text on a receipt printer reached over Bluetooth, USB, network or a serial path, with the
 * link type and target read from PrefUtils settings. A print starts from the Test Print or App
 * Print button, or from onStart when the launching intent carries a "Printer_2_print" extra, and
 * each of these runs printtoprinter on a worker thread. printtoprinter calls getStoredSetPrinter,
 * which loads the settings through getSaveState_printer1, obtains a PrinterInstance for that link
 * and opens it, and then prints after a short pause. mHandler is handed to every PrinterInstance
 * and handles the link-state codes 101 to 104, keeping the static isConnected flag and the
 * GlobalContants fields current.
 */
package com.Welrolix.POS.OrderPrint;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.printer.sdk.PrinterInstance;
import com.printer.sdk.usb.USBPort;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class MainActivity extends Activity {
    private IntentFilter bluDisconnectFilter;
    private Button btnSettings, btnTestPrint,btnAppPrint;
    private TextView txtVersion;
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    Bundle bndl;
    private List<UsbDevice> deviceList;
    private UsbDeviceConnection usbDeviceConnection;
    private UsbInterface usbInterface;
    TextView printer,print_setting;
    private int printerId = 0;
    private int lstSelectedIndex= 0;
    private static String devicesName = "";
    private ProgressDialog pDialog;
    /**
     * Static Bluetooth target set by getSaveState_printer1; the disconnect receiver compares each
     * broadcast device against it.
     */
    private static BluetoothDevice mDevice;
    private Context mContext;
    /**
     * Static and written by mHandler; getSaveState_printer1 also reloads it from the
     * "connectState_1" setting before each connect, and the disconnect receiver reacts only while
     * it is true.
     */
    private static boolean isConnected = false;
    private static String devicesAddress;
    private static UsbDevice mUSBDevice;
    /**
     * Set to 1 when printtoprinter ends up with no printer instance; nothing in this class sets it
     * back to 0.
     */
    int print_fail=0;
    private Handler Printhandler;
    /**
     * Link type loaded from "interfacetype_1": 0 Bluetooth, 1 USB, 2 network, 3 serial path.
     */
    private int interfaceType = 0;
    private boolean get_stored_printer_status;
    private PrinterInstance mPrinter = null;
    Handler temphandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Only messages with arg1 equal to 1 print, using the "Print_Content" string of the
            // data bundle on this handler's own thread; returning false lets the Handler's own
            // handleMessage run afterwards.
            if (msg.arg1 == 1) {

                if (msg.getData() != null) {
                    Bundle newargs = msg.getData();


                    printtoprinter(newargs.getString("Print_Content"));
                }
            }
            return false;
        }
    });
    /**
     * Static, so the text stored by onStart is still there when the btnAppPrint worker reads it;
     * it keeps the last job's text until a later intent replaces it.
     */
    private static String PrintContent = "";
    private SharedPreferences sharedpreferences;
    String strTempFileName1 = "1002.txt";
    String urL="",editTextValue="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.print_process);
        Printhandler = new Handler();
        bndl = getIntent().getExtras();
        mContext = this;
        btnSettings = findViewById(R.id.btnSettings);
        btnTestPrint = findViewById(R.id.btnTestPrint);
        btnAppPrint = findViewById(R.id.btnAppPrint);
        txtVersion = findViewById(R.id.txtVersion);
        // Fallback shown if the package lookup below fails; on success it becomes "v" followed by
        // the versionName.
        txtVersion.setText("V1.0");
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            txtVersion.setText("v"+pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent  = new Intent(MainActivity.this,Setting_Activity_1.class);
                startActivity(intent);
            }
        });

        btnTestPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Printing runs off the main thread because printtoprinter sleeps and, for network
                // printers, waits on a connect thread.
                Thread thread = new Thread(new Runnable(){
                    public void run() {
                        try {
                            // Fixed sample text with CRLF line breaks and a dashed rule, sent
                            // through the same connect-and-print path as a real order.
                            String test_content ="Fernhill Order Print \r\n Test Print \r\n ----------------------------------------------------------------------------------------------------";
                            printtoprinter(test_content);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                thread.start();
            }
        });

        btnAppPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Thread thread = new Thread(new Runnable(){
                    public void run() {
                        try {
                            // finish does not stop this thread, so when onStart has already closed
                            // the activity the print still goes out; the half-second wait comes
                            // after printText returns.
                            printtoprinter(PrintContent);
                            Thread.sleep(500);
                            finish();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                thread.start();
            }
        });
    }


    /**
     * Connects afresh on every call: getStoredSetPrinter replaces mPrinter, or sets it to null
     * when no usable setting exists, and only a non-null instance receives the text.
     */
    private void printtoprinter(String content) {


        logtofile("inside printtoprinter before PrinterInstance.mPrinter   ");
        getStoredSetPrinter();
        try {
            // For the network type, getStoredSetPrinter waits for openConnection on its own thread
            // before this pause.
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if(mPrinter != null){
            mPrinter.printText(content);
            logtofile("after  printoprinter function print text1");



        }
        else if(mPrinter == null) {
            logtofile("after  printoprinter mPrinter==null true");
            print_fail=1;
        }

    }

    @Override
    protected void onStart() {
        super.onStart();

        Intent intent1 = getIntent();
        if (Intent.ACTION_VIEW.equals(intent1.getAction())) {
            intent1.getData();
        }
        // Without the extra this is a normal launch and nothing prints; the value "kulja_Setting"
        // opens the settings screen, and any other value is the text to print.
        if (!intent1.hasExtra("Printer_2_print")) return;
        logtofile("Main activity on start intent1.hasExtra(\"Printer_2_print\") "+intent1.hasExtra("Printer_2_print"));
        if (intent1.getStringExtra("Printer_2_print").equals("kulja_Setting")) {
            Intent i = new Intent(MainActivity.this, Setting_Activity_1.class);
            startActivity(i);
        } else if (intent1.getStringExtra("Printer_2_print") != null) {
            // Example: an extra of "Table 4\r\n2x Soup" is stored in PrintContent, the button's
            // worker prints it, and the activity closes at once while the worker carries on.
            PrintContent = intent1.getStringExtra("Printer_2_print");
            btnAppPrint.performClick();
            finish();
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Appends one line to WELROLIX_DATA/RECEIPT/printingApp.log on external storage, opening and
     * closing the file on each call. Only the file is created when missing, not its folders, so
     * without a RECEIPT folder both the create and the write throw IOException, which is only
     * printed, and the line is lost.
     */
    public void logtofile(String text){
        File directory = new File(Environment.getExternalStorageDirectory().toString() + File.separator + "WELROLIX_DATA" + File.separator + "RECEIPT");
        File file = new File(directory+"/printingApp.log");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(file, true));
            writer.append(text);
            writer.newLine();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Chooses the link by the interfaceType that getSaveState_printer1 loads, so that call must
     * come first; if loading throws, status stays false and mPrinter becomes null. Each branch
     * builds its PrinterInstance with mHandler.
     */
    private void getStoredSetPrinter() {
        boolean status = false;
        try {
            status = getSaveState_printer1();
            logtofile("inside getStoredSetPrinter status is "+status);
        } catch (Exception e) {
            e.printStackTrace();
            logtofile("inside getStoredSetPrinter exception "+e.getMessage());
        }
        if (status) {
            if (interfaceType == 0) {
                try {
                    // Bluetooth uses the mDevice resolved from the stored address.
                    mPrinter = PrinterInstance.getPrinterInstance(mDevice,
                            mHandler);
                    mPrinter.openConnection();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (interfaceType == 1) {

                try {
                    // Refreshes deviceList; the device opened is still the mUSBDevice chosen in
                    // getSaveState_printer1.
                    doDiscovery();
                    UsbManager mManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
                    if (mUSBDevice != null) {
                        // Only when permission was granted earlier does this call open the
                        // printer.
                        if (mManager.hasPermission(mUSBDevice)) {
                            mPrinter = PrinterInstance.getPrinterInstance
                                    (mContext, mUSBDevice, mHandler);
                            mPrinter.openConnection();
                        } else {
                            // Without permission the user is asked and this call prints nothing.
                            // mBluetoothDisconnectReceiver acts only on Bluetooth ACL
                            // disconnects, so the permission result itself starts nothing here.
                            PendingIntent mPermissionIntent = PendingIntent.
                                    getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION),
                                            0);
                            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
                            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
                            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
                            mContext.registerReceiver(mBluetoothDisconnectReceiver, filter);
                            mManager.requestPermission(mUSBDevice, mPermissionIntent);
                        }
                    } else {
                        // report a failed connection
                        mHandler.obtainMessage(102).sendToTarget();
                        mPrinter.closeConnection();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (interfaceType == 2) {

                try {
                    // Name and address are static; mHandler publishes the name through
                    // GlobalContants.DEVICENAME_1 once connected. Port 9100 is the usual raw TCP
                    // printing port.
                    devicesName = "Net device";
                    devicesAddress = PrefUtils.getWifiAddress(mContext, "wifiaddress");
                    mPrinter = PrinterInstance.getPrinterInstance(devicesAddress, 9100, mHandler);

                    logtofile("inside getstoresetprinter device address and mPrinter==null is "+devicesAddress+"   "+(mPrinter==null));

                    // The connect never runs on the calling thread itself, yet join still makes
                    // that thread wait until openConnection returns.
                    Thread thread = new Thread(new Runnable() {
                        public void run() {
                            mPrinter.openConnection();
                            logtofile("inside getstoresetprinter after mPrinter.openconnection");
                        }

                    });
                    thread.start();
                    thread.join();


                } catch (Exception e) {
                    e.printStackTrace();
                    logtofile("inside getstoredsetprinter exeception "+e.getMessage());
                }
            } else if (interfaceType == 3) {

                try {
                    // An unset baud rate reads as 0 through PrefUtils.getInt.
                    int baudrate = PrefUtils.getInt(this,"searial_path_boud_rate");
                    String path = PrefUtils.getString(this,"searial_path");

                    mPrinter = PrinterInstance.getPrinterInstance(
                            new File(path), baudrate, 0, mHandler);
                    mPrinter.openConnection();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } else {
            // With no usable setting printtoprinter skips printing and sets print_fail.
            mPrinter = null;
        }

    }
    /**
     * Loads interfaceType and the target device from settings. It returns true only for types 0 to
     * 3 with stored data, so unknown types give false.
     */
    private boolean getSaveState_printer1() {
        isConnected = PrefUtils.getBoolean(this, "connectState_1");
        interfaceType = PrefUtils.getInt(this, "interfacetype_1");
        if(interfaceType == 0) {

            if(PrefUtils.getString(this,"device")!=null)
            {
                // The stored Bluetooth address becomes mDevice; getRemoteDevice throws for a
                // malformed address, and getStoredSetPrinter catches that and treats status as
                // false.
                devicesAddress = PrefUtils.getString(this,"device");
                BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
                mDevice = mBtAdapter.getRemoteDevice(devicesAddress);
                return true;
            }

        } else if(interfaceType == 1) {

            doDiscovery();
            if (!deviceList.isEmpty()) {

                // In USB mode the "device" key holds a list index read with getInt, while in
                // Bluetooth mode the same key holds an address; a non-numeric value throws
                // NumberFormatException, which getStoredSetPrinter catches.
                lstSelectedIndex = PrefUtils.getInt(this,"device");
                // This runs on the print worker thread, so the toast is shown on the main thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mContext,"selected "+ lstSelectedIndex,Toast.LENGTH_SHORT).show();
                    }
                });
                // An index past the end of the discovered list makes get throw, which the caller
                // also treats as no stored printer.
                mUSBDevice = deviceList.get(lstSelectedIndex);
                return true;
            }

        } else if(interfaceType == 2) {

            if(PrefUtils.getWifiAddress(this,"wifiaddress")!=null)
            {
                devicesAddress = PrefUtils.getWifiAddress(this,"wifiaddress");
                return true;
            }

        } else if(interfaceType == 3) {

            // The path counts as set once it is non-empty, since readSettings returns "" for a
            // missing key.
            if(!PrefUtils.getString(this,"searial_path").equals(""))
            {
                return true;
            }

        }
        return false;
    }
    /**
     * Rebuilds deviceList from the attached USB devices that USBPort.isUsbPrinter accepts, in the
     * iteration order of UsbManager's device map, which is the order a stored index refers to.
     */
    private void doDiscovery() {
        deviceList = new ArrayList<>();
        if (!deviceList.isEmpty())
            deviceList.clear();
        UsbManager mManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceMap = mManager.getDeviceList();
        Collection<UsbDevice> deviceCollection = deviceMap.values();
        for (UsbDevice device : deviceCollection) {
            if (USBPort.isUsbPrinter(device)) {
                deviceList.add(device);
            }
        }
    }

    /**
     * Reports only Bluetooth ACL disconnects, and only for mDevice while isConnected is true.
     */
    private final BroadcastReceiver mBluetoothDisconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                if (device != null && isConnected && device.equals(mDevice)) {
                    // report the connection as closed
                    mHandler.obtainMessage(103).sendToTarget();
                }
            }
        }

    };
    /**
     * Created with no explicit looper while the activity is constructed, so every case runs on the
     * main thread, where the toasts are shown.
     */
    private final Handler mHandler = new Handler() {
        @Override
            public void handleMessage(Message msg) {
            switch (msg.what) {
                // connected
                case 101:
                    logtofile("handler PrinterConstants.Connect.SUCCESS");
                    // Connection state is published both in the static flag and in GlobalContants.
                    isConnected = true;
                    GlobalContants.ISCONNECTED_1 = isConnected;
                    GlobalContants.DEVICENAME_1 = devicesName;
                    if (interfaceType == 0) {
                        PrefUtils.setString(mContext, "deviceAddress_1", devicesAddress);
                        // Registers the disconnect receiver on each successful Bluetooth connect;
                        // since every print connects anew, this happens once per such print.
                        bluDisconnectFilter = new IntentFilter();
                        bluDisconnectFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
                        mContext.registerReceiver(mBluetoothDisconnectReceiver, bluDisconnectFilter);


                    }
                    Intent intent = getIntent();


                    if (intent.getStringExtra("Printer_2_print") != null){
                        if (!intent.getStringExtra("Printer_2_print").equals("kulja_Setting")) {
                            try {
                                if (mPrinter!=null) {
                                    // The btnAppPrint worker started in onStart prints this text.
                                    Toast.makeText(mContext,"GOING TO PRINT",Toast.LENGTH_SHORT).show();
                                    // Sleeping here blocks this handler's thread, and every
                                    // message queued behind it, for one second.
                                    Thread.sleep(1000);
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
                // connection failed
                case 102:
                    logtofile("handler PrinterConstants.Connect.FAILED");
                    // A failed connect only clears the flag and shows a toast; printtoprinter does
                    // not read isConnected.
                    isConnected = false;
                    Toast.makeText(mContext, R.string.conn_failed, Toast.LENGTH_SHORT).show();
                    break;
                // connection closed
                case 103:
                    logtofile("handler PrinterConstants.Connect.CLOSED");
                    isConnected = false;
                    GlobalContants.ISCONNECTED_1 = isConnected;
                    GlobalContants.DEVICENAME_1 = devicesName;
                    Toast.makeText(mContext, R.string.conn_closed, Toast.LENGTH_SHORT).show();
                    break;
                // no device
                case 104:
                    // Unlike 103, this leaves the GlobalContants fields as they were.
                    isConnected = false;
                    logtofile("handler PrinterConstants.Connect.NODEVICE");
                    break;
            }
        }
    };
}
