/*
 * Holds a remote device's address and name, mapped to JSON by Jackson under the keys below, plus a
 * runtime connection state that BluetoothManager writes. The state is left out of JSON but kept in
 * the Parcel. Identity rests on the address alone: isEmpty and equals look only at it.
 */
package obrevia.ie.firmwareupdater.Bluetooth;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class CBluetoothDevice implements Parcelable {

    public static final String NAME_KEY                = "deviceName";
    public static final String ADDRESS_KEY             = "address";

    //region states
    public static final int STATE_UNKNOWN        = -1;
    /**
     * BluetoothManager sets these codes; a slot in DISABLED is skipped when a failure or loss
     * would otherwise start a reconnect.
     */
    public static final int STATE_NONE           = 0;//we're doing nothing
    public static final int STATE_LISTEN         = 1;//now listening for incoming connections
    public static final int STATE_CONNECTING     = 2;//now initiating an outgoing connection
    public static final int STATE_CONNECTED      = 3;//now connected to a remote device
    public static final int STATE_LOST           = 4;
    public static final int CONNECTION_FAILED    = 5;
    public static final int DISABLED             = 6;
    public static final int STATE_NO_DEVICE_DATA = 7;
    //endregion states

    @JsonIgnore
    private int state = STATE_UNKNOWN;

    /**
     * Defaults to "", so an instance built with no arguments reports isEmpty.
     */
    @JsonProperty(ADDRESS_KEY)
    private String address = "";
    @JsonProperty(NAME_KEY)
    private String name    = "";

    /**
     * A null device surfaces as IllegalArgumentException rather than NullPointerException.
     */
    public CBluetoothDevice(BluetoothDevice bluetoothDevice){
        try {
            this.address = bluetoothDevice.getAddress();
            this.name = bluetoothDevice.getName();
        }
        catch (NullPointerException e){
            throw new IllegalArgumentException();
        }
    }

    /**
     * Lets Jackson create an instance before filling its fields.
     */
    public CBluetoothDevice(){}

    /**
     * Fields must be read in the order writeToParcel writes them: state, then address, then name.
     */
    protected CBluetoothDevice(Parcel in) {
        state = in.readInt();
        address = in.readString();
        name = in.readString();
    }

    public int getState() { return state; }
    public void setState(int state) { this.state = state; }
    public String getAddress() { return address; }
    public String getName() { return name; }
    @JsonIgnore
    public boolean isEmpty(){ return (TextUtils.isEmpty(this.address)); }
    @JsonIgnore
    public boolean isConnected(){ return (this.state == STATE_CONNECTED);}
    /**
     * Leaves state as it is.
     */
    public void clear(){ this.address=""; this.name = ""; }

    @Override
    public String toString(){
        String string = name + "\n";
        string += address;
        return string;
    }

    /**
     * An overload, not an override of Object.equals, so collections still compare by identity.
     * Case is ignored: "aa:bb" equals "AA:BB".
     */
    public boolean equals(CBluetoothDevice bluetoothDevice){
        return this.getAddress().equalsIgnoreCase(bluetoothDevice.getAddress());

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(state);
        dest.writeString(address);
        dest.writeString(name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CBluetoothDevice> CREATOR = new Creator<CBluetoothDevice>() {
        @Override
        public CBluetoothDevice createFromParcel(Parcel in) {
            return new CBluetoothDevice(in);
        }

        @Override
        public CBluetoothDevice[] newArray(int size) {
            return new CBluetoothDevice[size];
        }
    };

}
