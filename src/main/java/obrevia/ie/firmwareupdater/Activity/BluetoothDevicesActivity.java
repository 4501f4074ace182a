/*
 * Shows the classic Bluetooth devices that a scan reports and hands the tapped one to
 * BluetoothService to connect. onCreate registers a receiver for ACTION_FOUND broadcasts, starts
 * BluetoothService and posts the scan start one SCAN_START_DELAY later. Each found device is
 * wrapped and added to the list unless an equal one is already there. A tap stops the scan, puts
 * the device in slot 0 of a connection array, asks the service to connect, and replaces this
 * screen with UpdateUploadActivity. onDestroy drops the pending scan start and the receiver.
 */
package obrevia.ie.firmwareupdater.Activity;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import obrevia.ie.firmwareupdater.Bluetooth.BluetoothManager;
import obrevia.ie.firmwareupdater.Bluetooth.BluetoothService;
import obrevia.ie.firmwareupdater.Bluetooth.CBluetoothDevice;
import obrevia.ie.firmwareupdater.R;

/**
 * Lists the Bluetooth classic devices found by a scan; a tap connects to one and opens
 * UpdateUploadActivity.
 */
public class BluetoothDevicesActivity extends AppCompatActivity {

    /**
     * BluetoothService is created after this screen asks for it, so the scan starts this long
     * after onCreate.
     */
    private static final int SCAN_START_DELAY = 1000;

    /**
     * Backs the list view; as a plain ArrayAdapter it shows each CBluetoothDevice by its
     * toString() in the tv_device_name view of a row.
     */
    private ArrayAdapter<CBluetoothDevice> devicesArrayAdapter;
    /**
     * Created while the activity is constructed, so startScanRunnable runs on the thread that
     * built the activity.
     */
    private Handler handler = new Handler();

    private Runnable startScanRunnable = new Runnable() {
        @Override
        public void run() {
            BluetoothService.startScan();
        }
    };

    private BroadcastReceiver deviceFoundBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver is registered for this action alone, so the check only guards against
            // other intents reaching onReceive.
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                CBluetoothDevice device = new CBluetoothDevice(
                        (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
                // Duplicates are judged by CBluetoothDevice.equals, so a device reported again by
                // the scan is listed once only if that method matches the two wrappers.
                for (int i = 0; i < devicesArrayAdapter.getCount(); i++) {
                    if (devicesArrayAdapter.getItem(i).equals(device)) {
                        return;
                    }
                }
                devicesArrayAdapter.add(device);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devices);

        devicesArrayAdapter = new ArrayAdapter<>(this, R.layout.lv_item_log, R.id.tv_device_name);
        ListView devicesListView = findViewById(R.id.lv_devices);
        devicesListView.setAdapter(devicesArrayAdapter);
        devicesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                connect(devicesArrayAdapter.getItem(position));
            }
        });

        // Registered before the scan is started, so no result of the scan can arrive before the
        // receiver exists.
        registerReceiver(deviceFoundBroadcastReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        BluetoothService.start(this);
        // The scan starts one second later, after BluetoothService has been asked to start.
        handler.postDelayed(startScanRunnable, SCAN_START_DELAY);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // If the screen closes within the first second, this keeps the delayed scan from starting
        // after it is gone.
        handler.removeCallbacks(startScanRunnable);
        unregisterReceiver(deviceFoundBroadcastReceiver);
    }

    private void connect(CBluetoothDevice device) {
        BluetoothService.stopScan();
        // The array has BluetoothManager.NUMBER_OF_CONNECTIONS slots, but only slot 0 is filled;
        // the rest stay null.
        CBluetoothDevice[] devices = new CBluetoothDevice[BluetoothManager.NUMBER_OF_CONNECTIONS];
        devices[0] = device;
        BluetoothService.setBluetoothDevices(devices);
        BluetoothService.connectBluetoothDevices();
        startActivity(new Intent(this, UpdateUploadActivity.class));
        // Finishing runs onDestroy, which unregisters the receiver once this screen is left.
        finish();
    }
}
