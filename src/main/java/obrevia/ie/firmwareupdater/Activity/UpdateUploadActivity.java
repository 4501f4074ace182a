/*
 * Runs a firmware update or upload for a device already connected through the static
 * BluetoothService, without holding a connection of its own. UpdateFirmwareService and
 * UploadFirmwareService broadcast data to write, which this screen hands to
 * BluetoothService.writeBluetoothMessage, along with status changes that drive a progress dialog
 * and result dialogs. BluetoothService broadcasts log lines that fill the same list as the
 * requests. Receivers live from onResume to onPause, and leaving the screen stops both firmware
 * services and the Bluetooth service.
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
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import obrevia.ie.firmwareupdater.Bluetooth.BluetoothService;
import obrevia.ie.firmwareupdater.R;
import obrevia.ie.firmwareupdater.UpdateFirmwareService;
import obrevia.ie.firmwareupdater.UploadFirmwareService;

public class UpdateUploadActivity extends AppCompatActivity {

    private ListView logListView;
    /**
     * Starts null and is built on the first showProgressDialog call, then reused for every later
     * run.
     */
    private ProgressDialog progressDialog;

    /**
     * Handles UpdateFirmwareService status broadcasts; a missing status extra reads as 0. Data to
     * write goes to BluetoothService and is logged as a REQUEST row. The start status opens the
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
                    BluetoothService.writeBluetoothMessage(data);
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
                    showProgressDialog(null);
                    // Only this error passes false, keeping the screen so the user can press the
                    // upload button; success and the other errors return to
                    // BluetoothDevicesActivity.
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
                    BluetoothService.writeBluetoothMessage(data);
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

    /**
     * Appends each line BluetoothService broadcasts as-is, so these rows sit between the REQUEST
     * rows added by the firmware receivers.
     */
    private BroadcastReceiver logBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothService.LOG_BROADCAST_ACTION)) {
                String data = intent.getStringExtra(BluetoothService.LOG_BROADCAST_DATA_EXTRAS);
                ((ArrayAdapter<String>)logListView.getAdapter()).add(data);
            }
        }
    };

    private BroadcastReceiver progressBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Filters on the progress action declared on UpdateFirmwareService; the value, 0 when
            // absent, sets the bar on its 0 to 100 scale.
            if (intent.getAction().equals(UpdateFirmwareService.PROGRESS_BROADCAST_ACTION)) {
                int progress = intent.getIntExtra(UpdateFirmwareService.PROGRESS_BROADCAST_DATA_EXTRAS, 0);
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
    }

    @Override
    protected void onDestroy() {
        // Leaving the screen ends the whole session: both firmware services stop, then the devices
        // are disconnected before BluetoothService itself is stopped.
        super.onDestroy();

        UploadFirmwareService.stop(this);
        UpdateFirmwareService.stop(this);
        BluetoothService.disconnectBluetoothDevices();
        BluetoothService.stop(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each unregister matches a register in onResume; unregistering a receiver that is not
        // registered throws, so the four calls must stay paired.
        registerFirmwareUpdaterBroadcastReceiver(false);
        registerFirmwareUploaderBroadcastReceiver(false);
        registerLogBroadcastReceiver(false);
        registerProgressBroadcastReceiver(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerFirmwareUpdaterBroadcastReceiver(true);
        registerFirmwareUploaderBroadcastReceiver(true);
        registerLogBroadcastReceiver(true);
        registerProgressBroadcastReceiver(true);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Opens the device list as a new screen and ends this one, which leads onDestroy to tear
        // the session down.
        startActivity(new Intent(this, BluetoothDevicesActivity.class));
        finish();
    }

    /**
     * The connected label reads the first entry of BluetoothService.getBluetoothDevices(), so at
     * least one device must be present when the screen is created. The log adapter shows plain
     * strings in tv_device_name of the row layout.
     */
    private void setUiElements() {
        ((TextView) findViewById(R.id.tv_connected_device)).setText("Connected to : " + BluetoothService.getBluetoothDevices()[0].getName());
        ArrayAdapter<String> logArrayAdapter = new ArrayAdapter<>(this, R.layout.lv_item_log,
                R.id.tv_device_name);
        logListView = findViewById(R.id.lv_log);
        logListView.setAdapter(logArrayAdapter);

        Button updateButton = findViewById(R.id.btn_update);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starting a run clears the log so it holds only that run's lines.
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
     * shows it. The last bar position carries over, since the same dialog is reused.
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
     * Every alert has one OK button. When changeScreenMode is true, OK opens
     * BluetoothDevicesActivity and finishes this screen; when false, only the dialog closes.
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
                    startActivity(new Intent(UpdateUploadActivity.this, BluetoothDevicesActivity.class));
                    finish();
                }
            }
        });
        alertDialog.show();
    }

    /**
     * true registers the receiver for the updater's action, false unregisters it; onResume and
     * onPause call it in pairs.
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

    /**
     * Registers or unregisters the receiver for BluetoothService log lines, paired across onResume
     * and onPause like the others.
     */
    private void registerLogBroadcastReceiver(boolean doRegister) {
        if (doRegister) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothService.LOG_BROADCAST_ACTION);
            registerReceiver(logBroadcastReceiver, intentFilter);
        } else {
            unregisterReceiver(logBroadcastReceiver);
        }
    }

    private void registerProgressBroadcastReceiver(boolean doRegister) {
        if (doRegister) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(UpdateFirmwareService.PROGRESS_BROADCAST_ACTION);
            registerReceiver(progressBroadcastReceiver, intentFilter);
        } else {
            unregisterReceiver(progressBroadcastReceiver);
        }
    }
}
