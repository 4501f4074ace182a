/*
 * putInRange stores one MCU in a static field that inRange and answerDiscovery read, and must run
 * before the app scans or connects, since it registers the scan result and GATT interceptor; a
 * later call replaces the MCU seen.
 */
package obrevia.ie.firmwareupdater.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.UUID;

import obrevia.ie.firmwareupdater.LeBluetooth.LeBluetoothManager;

/**
 * Robolectric glue that puts a McuStandIn in range of the app: the Bluetooth adapter on,
 * classic discovery answered (McuAdapterShadow), RFCOMM sockets served (McuSocketShadow), and
 * for BLE a scan result and a GATT server with the serial service, whose characteristic takes the
 * app's frames and notifies the MCU's replies on the main looper.
 */
public class McuRadio {

    private static final UUID CLIENT_CHARACTERISTIC_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    private static volatile McuStandIn mcuInRange;

    public static void putInRange(McuStandIn mcu) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        mcuInRange = mcu;
        BluetoothDevice device = adapter.getRemoteDevice(mcu.address);
        shadowOf(device).setName(mcu.name);
        shadowOf(device).setGattConnectionInterceptor(gatt -> serveGatt(mcu, gatt));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -60, 0));
    }

    static McuStandIn inRange(String address) {
        McuStandIn mcu = mcuInRange;
        return mcu != null && mcu.address.equalsIgnoreCase(address) ? mcu : null;
    }

    static void answerDiscovery() {
        McuStandIn mcu = mcuInRange;
        if (mcu != null) {
            Intent intent = new Intent(BluetoothDevice.ACTION_FOUND);
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mcu.address));
            RuntimeEnvironment.getApplication().sendBroadcast(intent);
        }
    }

    private static void serveGatt(McuStandIn mcu, BluetoothGatt gatt) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                LeBluetoothManager.SERIAL_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(
                CLIENT_CHARACTERISTIC_CONFIG_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattService service = new BluetoothGattService(
                LeBluetoothManager.SERIAL_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(characteristic);

        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(characteristic);
        Handler mainHandler = new Handler(Looper.getMainLooper());
        BluetoothGattCallback app = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                app.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                app.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(gatt, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic written, int status) {
                app.onCharacteristicWrite(gatt, written, status);
                // Each written value is taken as frame text, and the replies are posted to the
                // main looper, so the app sees them only once that looper runs.
                for (String reply : mcu.receive(new String(written.getValue()))) {
                    mainHandler.post(() -> app.onCharacteristicChanged(gatt, written, reply.getBytes()));
                }
            }
        });
        mainHandler.post(() -> shadowGatt.notifyConnection(mcu.address));
    }
}
