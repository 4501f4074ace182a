/*
 * Launcher flow. onCreate fills the mode spinner, registers for FirmwareListRequest's broadcast
 * and starts HttpRequestIntentService with that request's class name. The firmware spinner is
 * filled once the server answers, or a toast reports that the list could not be loaded. NEXT
 * checks that both spinners are past their prompt row, writes the chosen firmware's data to
 * hexavr.txt in APP_DIRECTORY_PATH, and then opens the classic or the low energy device screen
 * according to the chosen mode. APP_DIRECTORY_PATH is static and is set only in onCreate, so it is
 * null until this screen has been created once.
 */
package obrevia.ie.firmwareupdater.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import obrevia.ie.firmwareupdater.CommunicationModeListArrayAdapter;
import obrevia.ie.firmwareupdater.Data.FirmwareData;
import obrevia.ie.firmwareupdater.FirmwareListArrayAdapter;
import obrevia.ie.firmwareupdater.Http.HttpRequestIntentService;
import obrevia.ie.firmwareupdater.Http.Request.FirmwareListRequest;
import obrevia.ie.firmwareupdater.R;

/**
 * Launcher screen: the user picks the communication mode and the target firmware, which is
 * written to hexavr.txt for the firmware services before the device screen of that mode opens.
 */
public class FirmwareListActivity extends AppCompatActivity {

    /**
     * The app's own files directory, set when this screen is created; the firmware services read
     * hexavr.txt from it.
     */
    public static String APP_DIRECTORY_PATH;

    private Spinner communicationModeSpinner;
    private Spinner firmwareSpinner;
    private CommunicationModeListArrayAdapter communicationModeListArrayAdapter;
    private FirmwareListArrayAdapter firmwareListArrayAdapter;

    /**
     * A missing or null extra means the request failed, whether over HTTP or while parsing.
     */
    private BroadcastReceiver firmwareListBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ArrayList<FirmwareData> firmwareList = (ArrayList<FirmwareData>)
                    intent.getSerializableExtra(FirmwareListRequest.FIRMWARE_LIST_EXTRAS);
            if (firmwareList == null) {
                Toast.makeText(FirmwareListActivity.this, R.string.firmware_list_error, Toast.LENGTH_LONG).show();
            } else {
                // The list is appended to the adapter; an empty list adds no rows.
                firmwareListArrayAdapter.addAll(firmwareList);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firmware_list);
        // Set before anything else in onCreate, so it is already in place when NEXT writes the
        // file.
        APP_DIRECTORY_PATH = getFilesDir().getAbsolutePath();

        communicationModeListArrayAdapter = new CommunicationModeListArrayAdapter(this);
        communicationModeSpinner = findViewById(R.id.sp_communication_mode);
        communicationModeSpinner.setAdapter(communicationModeListArrayAdapter);

        firmwareListArrayAdapter = new FirmwareListArrayAdapter(this);
        firmwareSpinner = findViewById(R.id.sp_firmware);
        firmwareSpinner.setAdapter(firmwareListArrayAdapter);

        findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDevicesScreen();
            }
        });

        // The receiver is registered before the service starts, so a fast reply is not missed.
        IntentFilter intentFilter = new IntentFilter(FirmwareListRequest.BROADCAST_ACTION);
        registerReceiver(firmwareListBroadcastReceiver, intentFilter);

        Intent intent = new Intent(this, HttpRequestIntentService.class);
        intent.setAction(HttpRequestIntentService.INTENT_ACTION_POST_REQUEST);
        // The service builds the request from this class name; FirmwareListRequest therefore keeps
        // a constructor that takes a Context.
        intent.putExtra(HttpRequestIntentService.CLASS_NAME, FirmwareListRequest.class.getName());
        startService(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(firmwareListBroadcastReceiver);
    }

    private void openDevicesScreen() {
        int modePosition = communicationModeSpinner.getSelectedItemPosition();
        int firmwarePosition = firmwareSpinner.getSelectedItemPosition();

        // Position 0 is the prompt row ("Please select communication mode"), so a spinner left
        // untouched gives 0 and only a toast is shown. The mode is checked before the firmware.
        if (modePosition < 1) {
            Toast.makeText(this, R.string.select_communication_mode, Toast.LENGTH_SHORT).show();
            return;
        }
        if (firmwarePosition < 1) {
            Toast.makeText(this, R.string.select_target_firmware, Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            // The file is overwritten on each NEXT, so only the latest chosen firmware is kept.
            FileWriter fileWriter = new FileWriter(new File(APP_DIRECTORY_PATH, "hexavr.txt"));
            fileWriter.write(firmwareListArrayAdapter.getItemByPosition(firmwarePosition).getData());
            fileWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
            // If the write fails, no device screen opens and the user sees no message.
            return;
        }

        // Any mode other than BLUETOOTH_CLASSIC opens the low energy screen.
        if (communicationModeListArrayAdapter.getItemByPosition(modePosition)
                .equals(CommunicationModeListArrayAdapter.BLUETOOTH_CLASSIC)) {
            startActivity(new Intent(this, BluetoothDevicesActivity.class));
        } else {
            startActivity(new Intent(this, LeBluetoothDevicesActivity.class));
        }
    }
}
