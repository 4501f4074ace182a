/*
 * Drives a firmware update or upload over a Bluetooth LE link to the one device handed in by the
 * device list screen. onCreate connects through an anonymous LeBluetoothManager, then shows a
 * spinner for three seconds before checking whether onConnected has fired. UpdateFirmwareService
 * and UploadFirmwareService broadcast data to write, which this screen sends over the link, and
 * every reply from the device is broadcast back to both services. The same broadcasts feed a log
 * list of requests and replies, a progress dialog, and result dialogs that mostly return to
 * LeBluetoothDevicesActivity.
 */
package obrevia.ie.firmwareupdater.Activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import obrevia.ie.firmwareupdater.LeBluetooth.LeBluetoothDevice;
import obrevia.ie.firmwareupdater.LeBluetooth.LeBluetoothManager;
import obrevia.ie.firmwareupdater.R;
import obrevia.ie.firmwareupdater.UpdateFirmwareService;
import obrevia.ie.firmwareupdater.UploadFirmwareService;

public class LeUpdateUploadActivity extends AppCompatActivity {

    /**
     * Action and extra key for progress broadcasts; progressBroadcastReceiver filters on the
     * action and reads the value under the key, 0 when it is absent.
     */
    private static final String PROGRESS_BROADCAST_ACTION = "PROGRESS_BROADCAST_ACTION";
    private static final String PROGRESS_BROADCAST_DATA_EXTRAS = "PROGRESS_BROADCAST_DATA_EXTRAS";

    /**
     * Set by onConnected and cleared by onDisconnected; the delayed check in delay() reads it
     * three seconds after connect() to choose between showing the device name and an error dialog.
     */
    private boolean bluetoothConnectedState = false;

    private TextView connectedDeviceTextView;
    private ListView logListView;
    private LeBluetoothDevice leBluetoothDevice;
    /**
     * Holds the connection spinner from delay() until its timer sets it to null; after that,
     * showProgressDialog lazily builds the horizontal 0 to 100 dialog that progress broadcasts
     * move.
     */
    private ProgressDialog progressDialog;
    /**
     * Built while the activity is constructed on the main thread, so runnables posted to it run
     * there; onDestroy drops any still pending.
     */
    private Handler delayHandler = new Handler();

    /**
     * Link callbacks for the whole screen: connected in onCreate, disconnected in onDestroy.
     */
    private final LeBluetoothManager leBluetoothManager = new LeBluetoothManager() {

        @Override
        public void onConnected() {
            bluetoothConnectedState = true;
        }

        @Override
        public void onDisconnected() {
            // Views and dialogs are touched only on the UI thread, so the work is posted there; a
            // disconnect at any point ends in a dialog that returns to the device list.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bluetoothConnectedState = false;
                    connectedDeviceTextView.setText("");
                    showAlertDialog("ERROR", "Bluetooth device disconnected", true);
                }
            });
        }

        @Override
        public void onIncomingMessage(final String data) {
            // Neither broadcast is chosen by flow, so both services get every reply under their
            // READ_BLUETOOTH_DATA_STATUS.
            UploadFirmwareService.sendBroadcast(getApplicationContext(),
                    UploadFirmwareService.READ_BLUETOOTH_DATA_STATUS, data);
            UpdateFirmwareService.sendBroadcast(getApplicationContext(),
                    UpdateFirmwareService.READ_BLUETOOTH_DATA_STATUS, data);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((ArrayAdapter<String>) logListView.getAdapter()).add("RESPONSE: " + data);
                }
            });
        }
    };

    /**
     * Handles UpdateFirmwareService status broadcasts; a missing status extra reads as 0. Data to
     * write goes out over the link and is logged as a REQUEST row. The start status opens the
     * progress dialog, and each of the four end statuses closes it before showing a result dialog.
     */
    private BroadcastReceiver firmwareUpdaterBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int status = intent.getIntExtra(UpdateFirmwareService.STATUS_EXTRAS, 0);

            if (action.equals(UpdateFirmwareService.BROADCAST_ACTION)) {
                if (status == UpdateFirmwareService.WRITE_BLUETOOTH_DATA_STATUS) {
                    String data = intent.getStringExtra(UpdateFirmwareService.DATA_EXTRAS);
                    leBluetoothManager.sendData(data);
                    Log.e("REQUEST",data);
                    ((ArrayAdapter<String>)logListView.getAdapter()).add("REQUEST : " + data);
                } else if (status == UpdateFirmwareService.START_FIRMWARE_UPDATE_STATUS) {
                    showProgressDialog("Updating...");
                } else if (status == UpdateFirmwareService.SUCCESS_FIRMWARE_UPDATE_STATUS) {
                    showProgressDialog(null);
                    showAlertDialog("SUCCESS", "Update successful completed.", true);
                } else if (status == UpdateFirmwareService.ERROR_FIRMWARE_UPDATE_STATUS) {
                    showProgressDialog(null);
                    showAlertDialog("ERROR", "Unknown error", true);
                } else if (status == UpdateFirmwareService.ERROR_MCU_MODE_STATUS) {
                    // Only this error passes false, keeping the screen open so the user can press
                    // the upload button instead; success and the other errors go back to the
                    // device list.
                    showProgressDialog(null);
                    showAlertDialog("ERROR", "Another MCU mode. Please use UPLOAD function.", false);
                } else if (status == UpdateFirmwareService.LOST_CONNECTION) {
                    showProgressDialog(null);
                    showAlertDialog("ERROR", "Lost connection to device", true);
                }
            }
        }
    };

    /**
     * Mirror of the updater receiver for UploadFirmwareService; only the progress text and the
     * MCU-mode hint, which points to UPDATE, differ.
     */
    private BroadcastReceiver firmwareUploaderBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int status = intent.getIntExtra(UploadFirmwareService.STATUS_EXTRAS, 0);
            if (action.equals(UploadFirmwareService.BROADCAST_ACTION)) {
                if (status == UploadFirmwareService.WRITE_BLUETOOTH_DATA_STATUS) {
                    String data = intent.getStringExtra(UploadFirmwareService.DATA_EXTRAS);
                    leBluetoothManager.sendData(data);
                    Log.e("REQUEST",data);
                    ((ArrayAdapter<String>)logListView.getAdapter()).add("REQUEST : " + data);
                } else if (status == UploadFirmwareService.START_FIRMWARE_UPDATE_STATUS) {
                    showProgressDialog("Uploading...");
                } else if (status == UploadFirmwareService.SUCCESS_FIRMWARE_UPDATE_STATUS) {
                    showProgressDialog(null);
                    showAlertDialog("SUCCESS", "Upload successful completed.", true);
                } else if (status == UploadFirmwareService.ERROR_FIRMWARE_UPDATE_STATUS) {
                    showProgressDialog(null);
                    showAlertDialog("ERROR", "Unknown error", true);
                } else if (status == UploadFirmwareService.ERROR_MCU_MODE_STATUS) {
                    showProgressDialog(null);
                    showAlertDialog("ERROR", "Another MCU mode. Please use UPDATE function.", false);
                } else if (status == UploadFirmwareService.LOST_CONNECTION) {
                    showProgressDialog(null);
                    showAlertDialog("ERROR", "Lost connection to device", true);
                }
            }
        }
    };
    private BroadcastReceiver progressBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(PROGRESS_BROADCAST_ACTION)) {
                int progress = intent.getIntExtra(PROGRESS_BROADCAST_DATA_EXTRAS, 0);
                // Moves the bar of whichever dialog progressDialog holds at that moment.
                progressDialog.setProgress(progress);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_upload);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setUiElements();

        // The device list screen puts a LeBluetoothDevice under LeBluetoothDevice.TAG; without it
        // this field is null and the next line throws. delay() then waits for the connect result.
        leBluetoothDevice = getIntent().getParcelableExtra(LeBluetoothDevice.TAG);
        leBluetoothManager.connect(leBluetoothDevice.getBluetoothDevice(),this);
        delay();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each unregister here matches a register in onResume, so receivers are live only while
        // the screen is in front; unregistering a receiver that is not registered throws.
        registerFirmwareUpdaterBroadcastReceiver(false);
        registerFirmwareUploaderBroadcastReceiver(false);
        registerProgressBroadcastReceiver(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerFirmwareUpdaterBroadcastReceiver(true);
        registerFirmwareUploaderBroadcastReceiver(true);
        registerProgressBroadcastReceiver(true);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Opens the device list as a new screen and ends this one, which leads to onDestroy
        // dropping the link.
        startActivity(new Intent(this, LeBluetoothDevicesActivity.class));
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The connection check must not show a dialog on a screen that is gone.
        delayHandler.removeCallbacksAndMessages(null);
        leBluetoothManager.disconnect();
    }
    private void setUiElements() {
        connectedDeviceTextView = findViewById(R.id.tv_connected_device);
        // Rows are plain strings shown in tv_device_name of the row layout; every row this class
        // adds carries a "REQUEST : " or "RESPONSE: " label.
        ArrayAdapter<String> logArrayAdapter = new ArrayAdapter<>(this, R.layout.lv_item_log,
                R.id.tv_device_name);
        logListView = findViewById(R.id.lv_log);
        logListView.setAdapter(logArrayAdapter);
        logListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The row's label ("REQUEST : ", "RESPONSE: ") is only shown; the data after it is sent.
                String row = ((ArrayAdapter<String>)logListView.getAdapter()).getItem(i);
                // For "RESPONSE: ABC", indexOf(": ") is 8 and the substring starts at 10, giving
                // "ABC"; "REQUEST : ABC" also has its ": " at 8.
                leBluetoothManager.sendData(row.substring(row.indexOf(": ") + 2));
            }
        });

        Button updateButton = findViewById(R.id.btn_update);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starting a run clears the log so it holds only that run's requests and replies.
                UpdateFirmwareService.start(getApplicationContext());
                ((ArrayAdapter<String>)logListView.getAdapter()).clear();
            }
        });
        Button uploadButton = findViewById(R.id.btn_upload);
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UploadFirmwareService.start(getApplicationContext());
                ((ArrayAdapter<String>)logListView.getAdapter()).clear();
            }
        });
    }

    /**
     * Passing null or an empty message dismisses the dialog; any other text sets the message and
     * shows it. The dialog is built once on first need and reused, so its 0 to 100 scale and the
     * bar position last set carry over between runs.
     */
    public void showProgressDialog(String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMax(100);
            progressDialog.setCanceledOnTouchOutside(false);
        }

        if (message == null || TextUtils.isEmpty(message)) {
            progressDialog.dismiss();
        } else {
            progressDialog.setMessage(message);
            progressDialog.show();
        }
    }

    /**
     * Every alert has one OK button. When changeScreenMode is true, OK opens the device list and
     * finishes this screen; when false, only the dialog closes.
     */
    private void showAlertDialog(String title, String message, final boolean changeScreenMode) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (changeScreenMode) {
                    startActivity(new Intent(LeUpdateUploadActivity.this, LeBluetoothDevicesActivity.class));
                    finish();
                }
            }
        });
        alertDialog.show();
    }

    /**
     * Shows an indeterminate spinner while the connection is made, then after 3000 ms checks
     * bluetoothConnectedState once. If onConnected has not fired by then, the screen shows an
     * error and returns to the device list even if the link comes up later.
     */
    private void delay(){
        progressDialog  = new ProgressDialog(LeUpdateUploadActivity.this);
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
                // Cleared so the next showProgressDialog builds the horizontal dialog instead of
                // reusing this spinner.
                progressDialog = null;
                if (bluetoothConnectedState) {
                    connectedDeviceTextView.setText("Connected to : " + leBluetoothDevice.getBluetoothDevice().getName());
                } else {
                    showAlertDialog("ERROR", "Bluetooth device disconnected", true);
                }
            }
        }, 3000);

    }

    /**
     * true registers the receiver for the updater's action, false unregisters it; callers pair the
     * two across onResume and onPause.
     */
    private void registerFirmwareUpdaterBroadcastReceiver(boolean doRegister) {
        if (doRegister) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(UpdateFirmwareService.BROADCAST_ACTION);
            registerReceiver(firmwareUpdaterBroadcastReceiver, intentFilter);
        } else {
            unregisterReceiver(firmwareUpdaterBroadcastReceiver);
        }
    }

    private void registerFirmwareUploaderBroadcastReceiver(boolean doRegister) {
        if (doRegister) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(UploadFirmwareService.BROADCAST_ACTION);
            registerReceiver(firmwareUploaderBroadcastReceiver, intentFilter);
        } else {
            unregisterReceiver(firmwareUploaderBroadcastReceiver);
        }
    }

    private void registerProgressBroadcastReceiver(boolean doRegister) {
        if (doRegister) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(PROGRESS_BROADCAST_ACTION);
            registerReceiver(progressBroadcastReceiver, intentFilter);
        } else {
            unregisterReceiver(progressBroadcastReceiver);
        }
    }
}
