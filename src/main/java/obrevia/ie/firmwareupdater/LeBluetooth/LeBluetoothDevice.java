/*
 * Wraps a BluetoothDevice so it can travel in an Intent. writeToParcel writes the device as a
 * nested Parcelable, and CREATOR reads it back through the protected constructor, so the two must
 * keep the same order. toString gives the list row: the name, a line break and the address. When
 * the name is unknown the row shows "null".
 */
package obrevia.ie.firmwareupdater.LeBluetooth;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A Bluetooth low energy device found by a scan, handed to LeUpdateUploadActivity as the
 * Parcelable extra TAG.
 */
public class LeBluetoothDevice implements Parcelable {

    /**
     * Key of the Intent extra used to pass the device to LeUpdateUploadActivity.
     */
    public static final String TAG = "LeBluetoothDevice";

    private final BluetoothDevice bluetoothDevice;

    public LeBluetoothDevice(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }

    protected LeBluetoothDevice(Parcel in) {
        // BluetoothDevice's class loader is passed so the nested Parcelable can be rebuilt.
        bluetoothDevice = in.readParcelable(BluetoothDevice.class.getClassLoader());
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    @Override
    public String toString() {
        return bluetoothDevice.getName() + "\n" + bluetoothDevice.getAddress();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(bluetoothDevice, flags);
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    public static final Creator<LeBluetoothDevice> CREATOR = new Creator<LeBluetoothDevice>() {
        @Override
        public LeBluetoothDevice createFromParcel(Parcel in) {
            return new LeBluetoothDevice(in);
        }

        @Override
        public LeBluetoothDevice[] newArray(int size) {
            return new LeBluetoothDevice[size];
        }
    };
}
