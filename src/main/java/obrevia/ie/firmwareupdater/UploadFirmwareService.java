/*
 * Runs a firmware upload over the same broadcast request-and-reply exchange as the update service,
 * with UploaderFirmware driving the requests. onCreate registers the receiver, broadcasts the
 * start and writes the first request, or ends with an error if there is none. Each CRLF-terminated
 * reply resends the request, advances it with progress, or ends the service with success or an
 * error status. A 5 second main-thread timer, restarted on each reply, resends the first request
 * once and otherwise broadcasts LOST_CONNECTION.
 */
package obrevia.ie.firmwareupdater;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;

import obrevia.ie.firmwareupdater.Activity.FirmwareListActivity;
import obrevia.ie.firmwareupdater.Data.UploaderFirmware;

/**
 * Uses its own action string, so this receiver never sees the data or status broadcasts of
 * UpdateFirmwareService.
 */
public class UploadFirmwareService extends Service {


    /**
     * Same values as UpdateFirmwareService's codes; only the action string keeps the two services'
     * broadcasts apart.
     */
    public static final int READ_BLUETOOTH_DATA_STATUS = 1;
    public static final int WRITE_BLUETOOTH_DATA_STATUS = 2;
    public static final int START_FIRMWARE_UPDATE_STATUS = 3;
    public static final int SUCCESS_FIRMWARE_UPDATE_STATUS = 4;
    public static final int ERROR_FIRMWARE_UPDATE_STATUS = 5;
    public static final int ERROR_MCU_MODE_STATUS = 6;
    public static final int LOST_CONNECTION = 7;

    public static final String BROADCAST_ACTION = "obrevia.ie.firmwareupdater.UploadFirmwareService";
    /**
     * Same string as UpdateFirmwareService's progress action, so a listener cannot tell which
     * service sent a progress value.
     */
    public static final String PROGRESS_BROADCAST_ACTION = "PROGRESS_BROADCAST_ACTION";

    public static final String PROGRESS_BROADCAST_DATA_EXTRAS = "PROGRESS_BROADCAST_DATA_EXTRAS";
    public static final String STATUS_EXTRAS = "STATUS_EXTRAS";
    public static final String DATA_EXTRAS = "DATA_EXTRAS";

    /**
     * Reads the same hexavr.txt file as UpdateFirmwareService, through UploaderFirmware.
     */
    private UploaderFirmware uploaderFirmware = new UploaderFirmware(
            new File(FirmwareListActivity.APP_DIRECTORY_PATH, "hexavr.txt"));

    /**
     * Holds a partial reply until its CRLF arrives; only the receiver on the main thread touches
     * it.
     */
    private StringBuilder receiveBuffer = new StringBuilder();

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Default 0 matches no code, so intents without a status are ignored, as are this
            // service's own WRITE broadcasts.
            int status = intent.getIntExtra(STATUS_EXTRAS, 0);

            if (action.equals(UploadFirmwareService.BROADCAST_ACTION)) {


                if (status == UploadFirmwareService.READ_BLUETOOTH_DATA_STATUS) {

                    String bluetoothDataStr = intent.getStringExtra(UploadFirmwareService.DATA_EXTRAS);

                    receiveBuffer.append(bluetoothDataStr);

                    // Each CRLF in the buffer, whichever chunk brought it, completes one message, and
                    // the bytes after it start the next message.
                    int lineEnd;
                    while ((lineEnd = receiveBuffer.indexOf("\r\n")) >= 0) {

                        // The CRLF stays in the message; e.g. buffer "A\r\nB" gives message
                        // "A\r\n" and leaves "B" for the next chunk.
                        String message = receiveBuffer.substring(0, lineEnd + 2);

                        // The message leaves the buffer before matching, so every branch leaves
                        // only the bytes that follow it.
                        receiveBuffer.delete(0, lineEnd + 2);

                        // A busy reply resends the current request and pushes the watchdog
                        // deadline back.
                        if (message.equals(UploaderFirmware.MCU_BUSY_RESPONSE)) {

                            UploadFirmwareService.sendBroadcast(getApplicationContext(),
                                    UploadFirmwareService.WRITE_BLUETOOTH_DATA_STATUS, uploaderFirmware.getRequest());
                            restartConnectionLostHandler();

                        } else if (message.equals(uploaderFirmware.getSuccessResponse())) {

                            // Only a true update() sends getRequest() and reports
                            // getUploadProgress(); false sends nothing and leaves the earlier
                            // deadline pending.
                            if (uploaderFirmware.update()) {

                                UploadFirmwareService.sendBroadcast(getApplicationContext(),
                                        UploadFirmwareService.WRITE_BLUETOOTH_DATA_STATUS, uploaderFirmware.getRequest());
                                updateProgressDialog(context, uploaderFirmware.getUploadProgress());
                                restartConnectionLostHandler();

                            }

                        } else if (message.equals(uploaderFirmware.getErrorResponse())) {

                            // No update() call precedes this send, so the same request is retried.
                            UploadFirmwareService.sendBroadcast(getApplicationContext(),
                                    UploadFirmwareService.WRITE_BLUETOOTH_DATA_STATUS, uploaderFirmware.getRequest());
                            restartConnectionLostHandler();

                        } else if (message.equals(UploaderFirmware.UPDATE_COMPLETE_RESPONSE)) {

                            // The timer is cancelled before stopping, so no late LOST_CONNECTION
                            // follows a success.
                            UploadFirmwareService.sendBroadcast(getApplicationContext(),
                                    UploadFirmwareService.SUCCESS_FIRMWARE_UPDATE_STATUS, "");

                            stopConnectionLostHandler();
                            stop(context);
                            // Returning skips any bytes left in the buffer.
                            return;

                        } else if (message.equals(UploaderFirmware.MCU_IN_UPDATE_MODE)) {

                            // This reply ends the upload with ERROR_MCU_MODE_STATUS.
                            UploadFirmwareService.sendBroadcast(getApplicationContext(),
                                    UploadFirmwareService.ERROR_MCU_MODE_STATUS, "");

                            stopConnectionLostHandler();
                            stop(context);
                            return;

                        } else {

                            // An unexpected reply aborts the upload with the general error status.
                            UploadFirmwareService.sendBroadcast(getApplicationContext(),
                                    UploadFirmwareService.ERROR_FIRMWARE_UPDATE_STATUS, "");

                            stopConnectionLostHandler();
                            stop(context);
                            return;
                        }

                    }

                }

            }
        }
    };

    public static void start(Context context) {

        Intent startIntent = new Intent(context, UploadFirmwareService.class);
        context.startService(startIntent);

    }

    /**
     * stopService leads to onDestroy, which unregisters the receiver and cancels the timer.
     */
    public static void stop(Context context) {

        Intent stopIntent = new Intent(context, UploadFirmwareService.class);
        context.stopService(stopIntent);

    }

    public static void sendBroadcast(Context context, int status, String data) {
        Intent intent = new Intent(BROADCAST_ACTION);
        intent.setPackage(context.getPackageName());
        intent.putExtra(STATUS_EXTRAS, status);
        intent.putExtra(DATA_EXTRAS, data);
        context.sendBroadcast(intent);
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Registering first ensures a reply to the first request cannot be missed.
        registerFirmwareUploaderBroadcastReceiver(true);
        UploadFirmwareService.sendBroadcast(getApplicationContext(),
                UploadFirmwareService.START_FIRMWARE_UPDATE_STATUS, "");
        // An unreadable firmware file leaves no request to send, so the upload ends with an error.
        if (uploaderFirmware.getRequest().isEmpty()) {
            UploadFirmwareService.sendBroadcast(getApplicationContext(),
                    UploadFirmwareService.ERROR_FIRMWARE_UPDATE_STATUS, "");
            // The timer is never armed on this path; onDestroy still unregisters the receiver.
            stop(this);
            return;
        }
        // The first write; every later request is sent from the receiver or the timer.
        UploadFirmwareService.sendBroadcast(getApplicationContext(),
                UploadFirmwareService.WRITE_BLUETOOTH_DATA_STATUS, uploaderFirmware.getRequest());

        startConnectionLostHandler();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        registerFirmwareUploaderBroadcastReceiver(false);
        stopConnectionLostHandler();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void updateProgressDialog(Context context, int updateProgress){

        Intent intent = new Intent(PROGRESS_BROADCAST_ACTION);
        intent.setPackage(context.getPackageName());
        intent.putExtra(PROGRESS_BROADCAST_DATA_EXTRAS, updateProgress);
        context.sendBroadcast(intent);

    }


    private void registerFirmwareUploaderBroadcastReceiver(boolean register){

        if(register){

            IntentFilter filter = new IntentFilter();
            filter.addAction(UploadFirmwareService.BROADCAST_ACTION);

            // API 33 and later need an explicit flag, and not exporting limits the receiver to
            // this app's broadcasts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(broadcastReceiver, filter);
            }

        }
        else{
            unregisterReceiver(broadcastReceiver);
        }

    }



    /**
     * Created on the main thread that creates the service, so its runnable and onReceive never run
     * at the same time.
     */
    private Handler connectionLostHandler = new Handler();
    private Runnable connectionLostRunnable = new Runnable() {
        @Override
        public void run() {

            // One resend is allowed while still at command index 0; e.g. silence from the start
            // gives a resend at 5 s and LOST_CONNECTION at 10 s.
            if(uploaderFirmware.getCommandIndex() == 0 && !firstReconnectionFlag){

                firstReconnectionFlag = true;
                sendBroadcast(getApplicationContext(), UploadFirmwareService.WRITE_BLUETOOTH_DATA_STATUS, uploaderFirmware.getRequest());
                restartConnectionLostHandler();

            }
            else {

                // The loss is only reported; the service keeps running and the flag resets for a
                // later retry.
                sendBroadcast(getApplicationContext(), UploadFirmwareService.LOST_CONNECTION, "");
                firstReconnectionFlag = false;

            }
        }
    };

    /**
     * Milliseconds of silence before the timeout fires.
     */
    private int CONNECTION_LOST_TIME = 5000; // 5 second
    private boolean firstReconnectionFlag = false;

    private void startConnectionLostHandler(){
        connectionLostHandler.postDelayed(connectionLostRunnable, CONNECTION_LOST_TIME);
    }

    /**
     * Cancelling first keeps a single pending timeout, whose deadline each reply moves 5 s ahead.
     */
    private void restartConnectionLostHandler(){
        connectionLostHandler.removeCallbacks(connectionLostRunnable);
        connectionLostHandler.postDelayed(connectionLostRunnable, CONNECTION_LOST_TIME);
    }

    private void stopConnectionLostHandler(){
        connectionLostHandler.removeCallbacks(connectionLostRunnable);
    }
}
