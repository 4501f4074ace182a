/*
 * Runs one BluetoothManager for the app inside an Android service: onCreate builds the static
 * manager, and its callbacks log each connection event and turn every received chunk into a
 * string. That string is broadcast to the upload and update firmware services and as a log
 * broadcast. The static helpers (discovery, device array, connect, disconnect, write) share these
 * static fields, so onCreate must have run before they are called. onDestroy stops every slot.
 */
package obrevia.ie.firmwareupdater.Bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import obrevia.ie.firmwareupdater.UpdateFirmwareService;
import obrevia.ie.firmwareupdater.UploadFirmwareService;

public class BluetoothService extends Service {

    private static BluetoothAdapter    mBluetoothAdapter;
    private static BluetoothManager    bluetoothManager;
    private static CBluetoothDevice[] bluetoothDevices;

    public final static  String LOG_BROADCAST_ACTION     = "LOG_BROADCAST_ACTION";
    public final static  String LOG_BROADCAST_DATA_EXTRAS = "LOG_BROADCAST_DATA_EXTRAS";

    @Override
    public void onCreate() {
        super.onCreate();
        // Sized by NUMBER_OF_CONNECTIONS with every entry null, so connecting before
        // setBluetoothDevices sets each empty slot to STATE_NO_DEVICE_DATA.
        bluetoothDevices = new CBluetoothDevice[BluetoothManager.NUMBER_OF_CONNECTIONS];
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        bluetoothManager = new BluetoothManager() {

            @Override
            public void onReceiveMessage(int connectionNumber, int bytes, byte[] message) {
                // The manager hands over its whole reused 40-byte read buffer, so only the first
                // bytes entries are copied; a 5-byte read gives a 5-byte array, decoded with the
                // platform default charset.
                byte[] readMessage = new byte[bytes];
                for (int i = 0; i < bytes; i++) {
                    readMessage[i] = message[i];
                }
                // The same text goes to both firmware services, each tagged with its own
                // READ_BLUETOOTH_DATA_STATUS.
                UploadFirmwareService.sendBroadcast(getApplicationContext(),
                        UploadFirmwareService.READ_BLUETOOTH_DATA_STATUS, new String(readMessage));
                UpdateFirmwareService.sendBroadcast(getApplicationContext(),
                        UpdateFirmwareService.READ_BLUETOOTH_DATA_STATUS, new String(readMessage));
                Log.e("RESPONSE", new String(readMessage));

                sendLogBroadcast("RESPONSE : " + new String(readMessage));
            }

            @Override
            public void onConnectionStarted(CBluetoothDevice bluetoothDevice) {
                Log.e("BLUETOOTH", "onConnectionStarted");
            }

            @Override
            public void onReconnecting(CBluetoothDevice bluetoothDevice) {
                Log.e("BLUETOOTH", "onReconnecting");
            }

            @Override
            public void onConnected(CBluetoothDevice bluetoothDevice) {
                Log.e("BLUETOOTH", "onConnected");
            }

            @Override
            public void onDisconnected(CBluetoothDevice bluetoothDevice) {
                Log.e("BLUETOOTH", "onDisconnected");
            }

            @Override
            public void onStateChanged(int connectionNumber, int state) {
                Log.e("BLUETOOTH", "onStateChanged");
            }

            @Override
            public void onConnectionFailed(CBluetoothDevice bluetoothDevice) {
                Log.e("BLUETOOTH", "onConnectionFailed");
            }

            @Override
            public void onConnectionLost(CBluetoothDevice bluetoothDevice) {
                Log.e("BLUETOOTH", "onConnectionLost");
            }
        };
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // stopAllConnections marks every slot DISABLED, so the socket errors raised by closing do
        // not start a reconnect.
        bluetoothManager.stopAllConnections();

    }



    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }


    public static void start(Context context){ context.startService(new Intent(context, BluetoothService.class));}
    public static void stop(Context context){context.stopService(new Intent(context, BluetoothService.class));}

    public static void startScan() {mBluetoothAdapter.startDiscovery();}
    public static void stopScan(){if (mBluetoothAdapter.isDiscovering()){ mBluetoothAdapter.cancelDiscovery();}}

    /**
     * Keeps the caller's array itself; connectBluetoothDevices reads it later and needs at least
     * NUMBER_OF_CONNECTIONS entries.
     */
    public static void setBluetoothDevices(CBluetoothDevice[] bluetoothDevices) {BluetoothService.bluetoothDevices = bluetoothDevices;}
    public static CBluetoothDevice[] getBluetoothDevices() {return bluetoothDevices;}

    public static void connectBluetoothDevices() {bluetoothManager.connectDevices(bluetoothDevices);}
    public static void disconnectBluetoothDevices() {bluetoothManager.stopAllConnections();}

    /**
     * Always writes to slot 0; the manager drops the message unless that slot's state is
     * STATE_CONNECTED.
     */
    public static void writeBluetoothMessage(String message) {bluetoothManager.write(0, message);}

    //broadcast a message to be logged
    private void sendLogBroadcast(String bytes) {
        // The intent carries only an action, so any receiver registered for LOG_BROADCAST_ACTION
        // gets it.
        Intent intent = new Intent();
        intent.setAction(LOG_BROADCAST_ACTION);
        intent.putExtra(LOG_BROADCAST_DATA_EXTRAS, bytes);
        sendBroadcast(intent);
    }

}
