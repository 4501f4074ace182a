/*
 * Scans for Bluetooth low energy devices from onCreate with the default adapter's scanner and
 * lists each address once. A tap stops the scan, passes the chosen LeBluetoothDevice to
 * LeUpdateUploadActivity as a Parcelable extra under LeBluetoothDevice.TAG, and finishes.
 * onCreate, the tap and onDestroy share bluetoothLeScanner; when the adapter gives no scanner, as
 * with Bluetooth turned off, the field stays null, no scan runs and the list stays empty.
 */
package obrevia.ie.firmwareupdater.Activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import obrevia.ie.firmwareupdater.LeBluetooth.LeBluetoothDevice;
import obrevia.ie.firmwareupdater.R;

/**
 * Lists the Bluetooth low energy devices found by a scan; a tap opens LeUpdateUploadActivity
 * with the chosen device.
 */
public class LeBluetoothDevicesActivity extends AppCompatActivity {

    private ArrayAdapter<LeBluetoothDevice> devicesArrayAdapter;
    private BluetoothLeScanner bluetoothLeScanner;

    /**
     * One final instance is kept because stopScan must be given the same callback that startScan
     * received.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // A scan reports the same device many times, so entries are matched by address and a
            // repeat is ignored.
            String address = result.getDevice().getAddress();
            for (int i = 0; i < devicesArrayAdapter.getCount(); i++) {
                if (devicesArrayAdapter.getItem(i).getBluetoothDevice().getAddress().equals(address)) {
                    return;
                }
            }
            devicesArrayAdapter.add(new LeBluetoothDevice(result.getDevice()));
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
                // The scan is stopped before the next screen opens; onDestroy then calls stopScan
                // again with the same callback after finish.
                stopScan();
                Intent intent = new Intent(LeBluetoothDevicesActivity.this, LeUpdateUploadActivity.class);
                intent.putExtra(LeBluetoothDevice.TAG, devicesArrayAdapter.getItem(position));
                startActivity(intent);
                finish();
            }
        });

        bluetoothLeScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (bluetoothLeScanner != null) {
            // Unlike the classic screen, this scan starts at once, with no delay.
            bluetoothLeScanner.startScan(scanCallback);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopScan();
    }

    private void stopScan() {
        if (bluetoothLeScanner != null) {
            bluetoothLeScanner.stopScan(scanCallback);
        }
    }
}
