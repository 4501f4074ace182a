/*
 * connect opens a GATT connection and, once it is up, starts service discovery.
 * onServicesDiscovered finds the serial service and characteristic, turns notifications on both
 * locally and through the descriptor, stores the characteristic and calls onConnected. From then
 * on, sendData writes bytes to that characteristic and each of its notifications reaches
 * onIncomingMessage as text. The caller and the GATT callback share bluetoothGatt and
 * serialCharacteristic. disconnect clears bluetoothGatt first, so the callback's check gatt ==
 * bluetoothGatt fails for the connection being closed.
 */
package obrevia.ie.firmwareupdater.LeBluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.UUID;

/**
 * Handles one Bluetooth low energy connection to a serial module: text written to its serial
 * characteristic goes to the device, and the characteristic's notifications come back as text.
 * <p>
 * Extend this class and implement abstract methods to receive responses.
 */
public abstract class LeBluetoothManager {

    public static final UUID SERIAL_SERVICE_UUID = UUID.fromString("0000FFE0-0000-1000-8000-00805F9B34FB");
    public static final UUID SERIAL_CHARACTERISTIC_UUID = UUID.fromString("0000FFE1-0000-1000-8000-00805F9B34FB");
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    private BluetoothGatt bluetoothGatt;
    private BluetoothGattCharacteristic serialCharacteristic;

    public abstract void onConnected();

    public abstract void onDisconnected();

    public abstract void onIncomingMessage(String data);

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED && gatt == bluetoothGatt) {
                serialCharacteristic = null;
                onDisconnected();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(SERIAL_SERVICE_UUID);
            // On failure it returns without a report: onConnected is never called and sendData
            // keeps dropping text.
            if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
                return;
            }
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(SERIAL_CHARACTERISTIC_UUID);
            // setCharacteristicNotification only lets notifications reach this callback; the
            // descriptor write below asks the remote device to send them.
            if (characteristic == null || !gatt.setCharacteristicNotification(characteristic, true)) {
                return;
            }
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_UUID);
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
            // The characteristic is stored and onConnected is called without waiting for the
            // descriptor write to complete.
            serialCharacteristic = characteristic;
            onConnected();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The two-argument form reads the value from the characteristic and forwards it, so
            // both callback forms end in the same handler.
            onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            if (SERIAL_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
                // The bytes are decoded with the platform default charset. One notification may
                // hold only part of a reply; nothing is buffered here.
                onIncomingMessage(new String(value));
            }
        }
    };

    public void connect(BluetoothDevice bluetoothDevice, Context context) {
        // autoConnect false makes a direct connection attempt. The result arrives through
        // gattCallback.
        bluetoothGatt = bluetoothDevice.connectGatt(context, false, gattCallback);
    }

    /**
     * Text sent while no serial characteristic is ready is dropped.
     */
    public void sendData(String data) {
        // A local copy is used, so a disconnection that clears the field on the callback thread
        // cannot set it to null partway through this method.
        BluetoothGattCharacteristic characteristic = serialCharacteristic;
        if (bluetoothGatt == null || characteristic == null) {
            return;
        }
        // Encoded with the platform default charset, matching the decoding of incoming
        // notifications.
        characteristic.setValue(data.getBytes());
        bluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * Closes the connection; its own disconnection is not reported to onDisconnected().
     */
    public void disconnect() {
        BluetoothGatt gatt = bluetoothGatt;
        bluetoothGatt = null;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }
}
