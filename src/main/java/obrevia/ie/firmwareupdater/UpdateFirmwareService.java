/*
 * Runs a firmware update as a request-and-reply exchange over broadcasts. Each request goes out
 * with WRITE_BLUETOOTH_DATA_STATUS, and replies come back with READ_BLUETOOTH_DATA_STATUS on the
 * same action. onCreate registers the receiver, announces the start and sends the first request
 * from updaterFirmware. Each complete CRLF-terminated reply then resends the current request,
 * moves on and reports progress, or stops the service with a success or error status. A 5 second
 * handler watches for silence between replies, and the receiver, that handler and the state they
 * share all run on the main thread.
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
import obrevia.ie.firmwareupdater.Data.UpdaterFirmware;

/**
 * Service class to update firmware through Bluetooth communication
 */
public class UpdateFirmwareService extends Service {

    /**
     * Status codes carried in STATUS_EXTRAS; because incoming data, outgoing writes and results
     * share one action, the receiver tells them apart only by this value.
     */
    public static final int READ_BLUETOOTH_DATA_STATUS = 1;
    public static final int WRITE_BLUETOOTH_DATA_STATUS = 2;
    public static final int START_FIRMWARE_UPDATE_STATUS = 3;
    public static final int SUCCESS_FIRMWARE_UPDATE_STATUS = 4;
    public static final int ERROR_FIRMWARE_UPDATE_STATUS = 5;
    public static final int ERROR_MCU_MODE_STATUS = 6;
    public static final int LOST_CONNECTION = 7;

    /**
     * The service both sends and listens on this action, so it also receives its own broadcasts;
     * it acts only on the READ_BLUETOOTH_DATA_STATUS ones.
     */
    public static final String BROADCAST_ACTION = "obrevia.ie.firmwareupdater.UpdateFirmwareService";
    /**
     * Progress goes out on its own action with the int from getUpdateProgress;
     * UploadFirmwareService uses the same action string.
     */
    public static final String PROGRESS_BROADCAST_ACTION = "PROGRESS_BROADCAST_ACTION";

    public static final String PROGRESS_BROADCAST_DATA_EXTRAS = "PROGRESS_BROADCAST_DATA_EXTRAS";
    public static final String STATUS_EXTRAS = "STATUS_EXTRAS";
    public static final String DATA_EXTRAS = "DATA_EXTRAS";


    /**
     * Built when the service instance is created, from hexavr.txt in the app directory; it
     * supplies the current request, the expected replies and the command index used below.
     */
    private UpdaterFirmware updaterFirmware = new UpdaterFirmware(
            new File(FirmwareListActivity.APP_DIRECTORY_PATH, "hexavr.txt"));

    /**
     * This holds partial Bluetooth chunks until the line ending has arrived.
     */
    private StringBuilder receiveBuffer = new StringBuilder();


    /**
     * Receives Bluetooth data and drives the firmware update exchange
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // A missing status reads as 0, which matches no status code, so such intents are
            // ignored.
            int status = intent.getIntExtra(STATUS_EXTRAS, 0);

            if(action.equals(UpdateFirmwareService.BROADCAST_ACTION)) {


                if(status == UpdateFirmwareService.READ_BLUETOOTH_DATA_STATUS){

                    String bluetoothDataStr = intent.getStringExtra(UpdateFirmwareService.DATA_EXTRAS);

                    receiveBuffer.append(bluetoothDataStr);

                    // Each CRLF in the buffer, whichever chunk brought it, completes one message; the
                    // bytes after it start the next message.
                    int lineEnd;
                    while((lineEnd = receiveBuffer.indexOf("\r\n")) >= 0){

                        // The message keeps its CRLF, so it can only equal reply strings that end
                        // in CRLF; e.g. buffer "OK\r\nER" gives lineEnd 2, message "OK\r\n", and
                        // "ER" stays buffered.
                        String message = receiveBuffer.substring(0, lineEnd + 2);

                        // The message leaves the buffer before matching, so every branch below
                        // leaves only the bytes that follow it.
                        receiveBuffer.delete(0, lineEnd + 2);

                        // A busy reply gets the same request again, and the watchdog deadline
                        // moves because a reply arrived.
                        if(message.equals(UpdaterFirmware.MCU_BUSY_RESPONSE)){

                            UpdateFirmwareService.sendBroadcast(getApplicationContext(),
                                    UpdateFirmwareService.WRITE_BLUETOOTH_DATA_STATUS, updaterFirmware.getRequest());
                            restartConnectionLostHandler();
                        }
                        else if(message.equals(updaterFirmware.getSuccessResponse())){

                            // Only when update() returns true is getRequest() sent and progress
                            // reported; on false nothing is sent and the earlier watchdog deadline
                            // stays pending.
                            if (updaterFirmware.update()){

                                UpdateFirmwareService.sendBroadcast(getApplicationContext(),
                                        UpdateFirmwareService.WRITE_BLUETOOTH_DATA_STATUS, updaterFirmware.getRequest());
                                updateProgressDialog(context, updaterFirmware.getUpdateProgress());
                                restartConnectionLostHandler();

                            }

                        }
                        else if(message.equals(updaterFirmware.getErrorResponse())){

                            // No update() call runs here, so the same request is sent again as a
                            // retry.
                            UpdateFirmwareService.sendBroadcast(getApplicationContext(),
                                    UpdateFirmwareService.WRITE_BLUETOOTH_DATA_STATUS, updaterFirmware.getRequest());
                            restartConnectionLostHandler();

                        }
                        else if(message.equals(UpdaterFirmware.UPDATE_COMPLETE_RESPONSE)){

                            // Success is reported, the timer cancelled and the service stopped;
                            // its onDestroy unregisters this receiver.
                            UpdateFirmwareService.sendBroadcast(getApplicationContext(),
                                    UpdateFirmwareService.SUCCESS_FIRMWARE_UPDATE_STATUS, "");

                            stopConnectionLostHandler();
                            stop(context);
                            // Returning leaves any bytes after this message unparsed in the
                            // buffer.
                            return;

                        }
                        else if(message.equals(UpdaterFirmware.MCU_IN_UPLOAD_MODE)){

                            // This reply ends the update with ERROR_MCU_MODE_STATUS instead of the
                            // general error status.
                            UpdateFirmwareService.sendBroadcast(getApplicationContext(),
                                    UpdateFirmwareService.ERROR_MCU_MODE_STATUS, "");

                            stopConnectionLostHandler();
                            stop(context);
                            return;

                            }
                        else {

                            // Any reply matching none of the cases above aborts the update.
                            UpdateFirmwareService.sendBroadcast(getApplicationContext(),
                                    UpdateFirmwareService.ERROR_FIRMWARE_UPDATE_STATUS, "");

                            stopConnectionLostHandler();
                            stop(context);
                            return;
                        }

                    }

                }

            }
        }
    };


    /**
     * Start UpdateFirmwareService
     *
     * @param context context in which UpdateFirmwareService should be started
    */
    public static void start(Context context){

        // Starting the service runs onCreate, which begins the exchange; Android does not run
        // onCreate again for a service already running.
        Intent startIntent = new Intent(context, UpdateFirmwareService.class);
        context.startService(startIntent);

    }

    /**
     * Stops UpdateFirmwareService
     * @param context context in which UpdateFirmwareService should be stopped
     */
    public static void stop(Context context){

        Intent stopIntent = new Intent(context, UpdateFirmwareService.class);
        context.stopService(stopIntent);

    }

    /**
     * Method to broadcast data through UpdateFirmwareService
     * @param context  context on which broadcast is delivered
     * @param status   status of firmware update process
     * @param data data for broadcast
     */
    public static void sendBroadcast(Context context, int status, String data){
        // Sends the service's own writes and results; the same call with
        // READ_BLUETOOTH_DATA_STATUS is how received Bluetooth data reaches the receiver.
        Intent intent = new Intent(BROADCAST_ACTION);
        // setPackage keeps delivery inside this app.
        intent.setPackage(context.getPackageName());
        intent.putExtra(STATUS_EXTRAS, status);
        intent.putExtra(DATA_EXTRAS, data);
        context.sendBroadcast(intent);
    }



    /**
     * Create service instance method
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // The receiver is registered before any request goes out, so no reply can arrive unheard.
        registerFirmwareUpdaterBroadcastReceiver(true);
        UpdateFirmwareService.sendBroadcast(getApplicationContext(),
                UpdateFirmwareService.START_FIRMWARE_UPDATE_STATUS, "");
        // An unreadable firmware file leaves no request to send, so the update ends with an error.
        if (updaterFirmware.getRequest().isEmpty()) {
            UpdateFirmwareService.sendBroadcast(getApplicationContext(),
                    UpdateFirmwareService.ERROR_FIRMWARE_UPDATE_STATUS, "");
            stop(this);
            return;
        }
        // Only the first request is sent here; replies to it drive every later send through the
        // receiver.
        UpdateFirmwareService.sendBroadcast(getApplicationContext(),
                UpdateFirmwareService.WRITE_BLUETOOTH_DATA_STATUS, updaterFirmware.getRequest());

        // The watchdog is armed only after a request is sent; the early-return path above never
        // arms it.
        startConnectionLostHandler();

    }

    /**
     * Destroy service instance method
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onCreate; the stop() calls inside the receiver lead here.
        registerFirmwareUpdaterBroadcastReceiver(false);
        stopConnectionLostHandler();

    }

    /**
     * Onbind method which is not supported in service class
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started and stopped, not bound.
        return null;
    }


    /**
     * Method to broadcast update progress
     * @param context  context to broadcast update progress data
     * @param updateProgress   value of firmware update progress
     */
    private void updateProgressDialog(Context context, int updateProgress){

        Intent intent = new Intent(PROGRESS_BROADCAST_ACTION);
        intent.setPackage(context.getPackageName());
        intent.putExtra(PROGRESS_BROADCAST_DATA_EXTRAS, updateProgress);
        context.sendBroadcast(intent);

    }


    /**
     * Method to register UpdateFirmwareService broadcast receiver
     * @param register   true for register and false for unregister broadcast receiver
     */
    private void registerFirmwareUpdaterBroadcastReceiver(boolean register){

        if(register){

            IntentFilter filter = new IntentFilter();
            filter.addAction(UpdateFirmwareService.BROADCAST_ACTION);

            // From API 33 a runtime receiver must declare its export state; not exporting limits
            // it to this app's broadcasts.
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
     * Bound to the looper of the thread that creates the service, the main thread, which is also
     * where onReceive runs.
     */
    private Handler connectionLostHandler = new Handler();
    private Runnable connectionLostRunnable = new Runnable() {
        @Override
        public void run() {

            // Silence right after the first request (command index 0) gets one resend; e.g. no
            // reply at all means a resend at 5 s and LOST_CONNECTION at 10 s, while later silence
            // reports the loss at once.
            if(updaterFirmware.getCommandIndex() == 0 && !firstReconnectionFlag){

                firstReconnectionFlag = true;
                sendBroadcast(getApplicationContext(), UpdateFirmwareService.WRITE_BLUETOOTH_DATA_STATUS, updaterFirmware.getRequest());
                restartConnectionLostHandler();

            }
            else {

                // Reporting the loss neither stops the service nor re-arms the timer; resetting
                // the flag lets a later timeout at index 0 retry once more.
                sendBroadcast(getApplicationContext(), UpdateFirmwareService.LOST_CONNECTION, "");
                firstReconnectionFlag = false;

            }
        }
    };

    /**
     * Milliseconds without a reply before the runnable fires.
     */
    private int CONNECTION_LOST_TIME = 5000; // 5 second
    /**
     * Set once the single retry for the first request has been used.
     */
    private boolean firstReconnectionFlag = false;

    private void startConnectionLostHandler(){
        connectionLostHandler.postDelayed(connectionLostRunnable, CONNECTION_LOST_TIME);
    }

    /**
     * Removing before posting keeps at most one timeout pending, so each reply pushes the deadline
     * a full 5 s ahead.
     */
    private void restartConnectionLostHandler(){
        connectionLostHandler.removeCallbacks(connectionLostRunnable);
        connectionLostHandler.postDelayed(connectionLostRunnable, CONNECTION_LOST_TIME);
    }

    private void stopConnectionLostHandler(){
        connectionLostHandler.removeCallbacks(connectionLostRunnable);
    }

}
