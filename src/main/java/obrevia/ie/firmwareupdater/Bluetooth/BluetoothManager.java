package obrevia.ie.firmwareupdater.Bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Handles Bluetooth Connections.
 * <p>
 * Extend this class and implement abstract methods to receive responses.
 */
public abstract class BluetoothManager {

    /**
     * Size of every per-connection array here; connection numbers must lie in 0 to
     * NUMBER_OF_CONNECTIONS - 1.
     */
    public final static int    NUMBER_OF_CONNECTIONS = 1;//Use for multiple connections
    protected static final UUID MY_UUID              = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public static  ConnectedThread[]  connectedThreads = new ConnectedThread[NUMBER_OF_CONNECTIONS];//objects to send and receive bytes on different connections
    private        ConnectThread[]    connectThreads   = new ConnectThread[NUMBER_OF_CONNECTIONS];//objects to connect to different bluetooth devices
    private        ReconnectThread    reconnectThread;
    private        Handler            handler          = new Handler();
    private final  BluetoothAdapter   bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();//get the default bluetooth adapter for the device
    /**
     * Static like connectedThreads, so every BluetoothManager instance and getDevices() share the
     * same device slots, while connectThreads and reconnectThread belong to one instance.
     */
    private static CBluetoothDevice[] activeDevices    = new CBluetoothDevice[NUMBER_OF_CONNECTIONS];//keeps reference of our devices - on different connection numbers

    //region Abstract Methods
    public abstract void onReceiveMessage(int connectionNumber, int bytes, byte[] message);

    public abstract void onDisconnected(CBluetoothDevice device);

    public abstract void onConnectionLost(CBluetoothDevice device);

    public abstract void onConnected(CBluetoothDevice device);

    public abstract void onConnectionFailed(CBluetoothDevice device);

    public abstract void onConnectionStarted(CBluetoothDevice device);

    public abstract void onReconnecting(CBluetoothDevice device);

    public abstract void onStateChanged(int connectionNumber, int state);
    //endregion Abstract Methods

    //region Listeners For Response
    public synchronized void onRead(int connectionNumber, String message) {
        //override this for responses in string format
    }

    /**
     * The reader thread reuses its buffer, so only the first `bytes` entries belong to this read
     * and must be copied before returning.
     */
    public synchronized void onRead(int connectionNumber, int bytes, byte[] data) {
        onReceiveMessage(connectionNumber, bytes, data);
    }
    //endregion Listeners For Response

    //region State Methods
    public synchronized void setState(int connectionNumber, int state) {
        // The listener hears the new state even when the slot is empty; the NullPointerException
        // from a missing device is swallowed, so only the device's own state update is skipped.
        onStateChanged(connectionNumber, state);
        try {
            activeDevices[connectionNumber].setState(state);//activeDevices should only ever contain a BluetoothDevice with a valid address
        } catch (NullPointerException ignored) {

        }
    }

    public static CBluetoothDevice[] getDevices() {
        return activeDevices;
    }
    //endregion State Methods

    //region Connection Management Methods
    public synchronized void connectToDevice(int connectionNumber) {
        onConnectionStarted(activeDevices[connectionNumber]);
        //Cancel on-going connections threads to make a new connection with new device
        if (connectThreads[connectionNumber] != null) {//checking if connection exists
            // Only a ConnectThread still marked as connecting is cancelled; one that succeeded has
            // already cleared its slot, so its live socket is not closed here.
            if (connectThreads[connectionNumber].getConnectingStatus()) {//if so, cancel it
                connectThreads[connectionNumber].cancel();
            }
        }
        // The slot's current connection is closed, so its reader no longer delivers on this slot.
        if (connectedThreads[connectionNumber] != null) {
            connectedThreads[connectionNumber].cancel();
        }
        //Run Connect-Thread so connection process will happen on separate thread and UI Thread won't block
        connectThreads[connectionNumber] = new ConnectThread(connectionNumber);
        connectThreads[connectionNumber].start();
        // This method holds the manager lock, so the new thread's synchronized connected() and
        // setState() calls wait until CONNECTING is recorded and their state lands after it.
        setState(connectionNumber, CBluetoothDevice.STATE_CONNECTING);
    }

    /**
     * Called by ConnectThread or ReconnectThread once socket.connect() has returned.
     */
    public synchronized void connected(BluetoothSocket bluetoothSocket, int connectionNumber) {
        //Once connection is made, pass raw object of Bluetooth Socket to this
        connectedThreads[connectionNumber] = new ConnectedThread(bluetoothSocket, connectionNumber);
        connectedThreads[connectionNumber].start();
        //Send message through listener that connection has been made successfully
        onConnected(activeDevices[connectionNumber]);
        //Set device state to STATE_CONNECTED
        setState(connectionNumber, CBluetoothDevice.STATE_CONNECTED);
    }

    public synchronized void stopAllConnections() {
        for (int i = 0; i < activeDevices.length; i++) {
            stopConnection(i);
        }
    }

    public synchronized void stopConnection(int connectionNumber) {
        /*
        Cancels the connection threads and the slot's reconnect, which closes the connection.
        Sets state to DISABLED so no attempt to reconnect is done
         */

        try{connectThreads[connectionNumber].cancel();}catch (Exception e){}
        try{if (reconnectThread.connectionNumber == connectionNumber) reconnectThread.cancel();}catch (Exception e){}
        // Each cancel is wrapped so an empty slot does not stop the rest. Cancelling the reader
        // marks it as disconnecting, so it reports onDisconnected rather than a lost connection.
        try{connectedThreads[connectionNumber].cancel();}catch (Exception e){}

        // DISABLED is the state connectionFailed and connectionLost check to skip reconnecting.
        setState(connectionNumber, CBluetoothDevice.DISABLED);
    }

    public synchronized void stopConnection(CBluetoothDevice bluetoothDevice) {
        for (int i = 0; i < activeDevices.length; i++) {
            // Every slot must hold a device here, or this throws. Addresses match
            // case-insensitively, and every slot with the address is stopped.
            if (bluetoothDevice.getAddress().equalsIgnoreCase(activeDevices[i].getAddress())) {
                stopConnection(i);
            }
        }
    }
    //endregion Connection Management Methods

    //region Write Methods
    public void write(int connectionNumber, String message) {
        try {
            write(connectionNumber, message.getBytes());
        } catch (NullPointerException ignored){

        }
    }

    /**
     * Messages are dropped silently unless the slot is STATE_CONNECTED. The lock covers only the
     * state check and thread lookup, so a slow write never blocks connection callbacks.
     */
    public void write(int connectionNumber, byte[] message) {
        ConnectedThread tempConnectedThread;
        // Synchronize a copy of the ConnectedThread
        try {
            synchronized (this) {
                if (activeDevices[connectionNumber].getState() != CBluetoothDevice.STATE_CONNECTED) {
                    return;
                }
                tempConnectedThread = connectedThreads[connectionNumber];
            }
            tempConnectedThread.write(message);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }
    //endregion Write Methods

    //region Connection Types Methods
    public void connectDevices(CBluetoothDevice[] bluetoothDevices) {
        // bluetoothDevices must have at least activeDevices.length entries. An empty slot takes
        // the input device or reports STATE_NO_DEVICE_DATA; an occupied slot reconnects only when
        // an input device is given and the address differs or it is not connected.
        for (int i = 0; i < activeDevices.length; i++) {
            if (activeDevices[i] == null || activeDevices[i].isEmpty()) {
                if (bluetoothDevices[i] != null) {//if input has device present for the connection number, use it
                    activeDevices[i] = bluetoothDevices[i];
                    connectToDevice(i);
                } else {//else set state to no device data, as it is NULL
                    setState(i, CBluetoothDevice.STATE_NO_DEVICE_DATA);
                }
            } else if (bluetoothDevices[i] != null && (!activeDevices[i].equals(bluetoothDevices[i]) || !activeDevices[i].isConnected())) {//if the input device is different, or device is not connected - reconnect with new device/address
                activeDevices[i] = bluetoothDevices[i];
                connectToDevice(i);
            }
        }
    }
    //endregion Connection Types Methods

    //region Failure & Reconnect Methods
    private void connectionFailed(int connectionNumber) {
        try {
            CBluetoothDevice device = activeDevices[connectionNumber];
            // Runs on the ConnectThread without the lock. DISABLED means stopConnection was
            // called, so no retry starts, but onConnectionFailed still fires.
            if (device.getState() != CBluetoothDevice.DISABLED) {
                setState(connectionNumber, CBluetoothDevice.CONNECTION_FAILED);
                reconnectToDevice(connectionNumber);
            }
            onConnectionFailed(device);
        } catch (Exception ignored){

        }
    }

    private void connectionLost(int connectionNumber) {
        try {
            CBluetoothDevice device = activeDevices[connectionNumber];
            // Unlike connectionFailed, the listener hears of the loss before the state changes.
            onConnectionLost(device);
            if (device.getState() != CBluetoothDevice.DISABLED) {
                setState(connectionNumber, CBluetoothDevice.STATE_LOST);
                reconnectToDevice(connectionNumber);//Try reconnect.
            }
        } catch (Exception ignored){

        }
    }

    private void deviceDisconnected(int connectionNumber){
        onDisconnected(activeDevices[connectionNumber]);
    }

    /**
     * One ReconnectThread serves all connections, so starting a reconnect for one slot cancels a
     * running reconnect for any other.
     */
    private void reconnectToDevice(int connectionNumber) {
        onReconnecting(activeDevices[connectionNumber]);
        if (reconnectThread != null) {
            if (reconnectThread.getReconnectingStatus()) {
                reconnectThread.cancel();
            }
        }
        reconnectThread = new ReconnectThread(connectionNumber);
        reconnectThread.start();
    }
    //endregion Failure & Reconnect Methods

    //region Connection Threads

    /**
     * Reconnects to the device if lost
     */
    public class ReconnectThread extends Thread implements java.io.Serializable {
        private final BluetoothSocket bluetoothSocket;
        private final int             connectionNumber;
        private volatile boolean reconnectingStatus = true;

        public ReconnectThread(int connectionNumber) {
            BluetoothSocket tmp = null;
            this.connectionNumber = connectionNumber;
            try {
                // If the slot or address lookup fails, the socket stays null and run() ends on its
                // first attempt.
                BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(activeDevices[connectionNumber].getAddress());
                tmp = bluetoothDevice.createInsecureRfcommSocketToServiceRecord(MY_UUID);
            } catch (Exception ignored) {
            }
            bluetoothSocket = tmp;
        }

        /**
         * keep trying to connect every second till we do.
         */
        public void run() {
            super.run();
            // Retries once a second with no limit until connect succeeds, cancel() closes the
            // socket, or the socket is null.
            while (reconnectingStatus) {
                try {
                    bluetoothSocket.connect();
                    // Cleared before connected() so getReconnectingStatus() reports false and no
                    // later ConnectThread or reconnect cancels and closes the now-live socket.
                    reconnectingStatus = false;
                    connected(bluetoothSocket, connectionNumber);

                } catch (IOException e) {
                    try {
                        sleep(1000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                } catch (NullPointerException e){
                    reconnectingStatus = false;
                }
            }
        }

        public void cancel() { reconnectingStatus = false; if (bluetoothSocket != null){try {bluetoothSocket.close();} catch (IOException ignored) {}}}
        public boolean getReconnectingStatus() { return reconnectingStatus; }

    }

    public class ConnectThread extends Thread implements java.io.Serializable {
        private final BluetoothSocket bluetoothSocket;
        private final int connectionNumber;
        private volatile boolean connectingStatus = true;

        public ConnectThread(int connectionNumber) {
            BluetoothSocket tmp = null;
            this.connectionNumber = connectionNumber;

            // A running reconnect, on any slot, is stopped so two threads never connect at once.
            if (reconnectThread != null) {
                if (reconnectThread.getReconnectingStatus()) {
                    reconnectThread.cancel();
                }
            }

            try {
                BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(activeDevices[connectionNumber].getAddress());
                tmp = bluetoothDevice.createInsecureRfcommSocketToServiceRecord(MY_UUID);
            } catch (Exception ignored) {
            }
            bluetoothSocket = tmp;
        }

        public void run() {
            // Cancel discovery because it will slow down the connection
            bluetoothAdapter.cancelDiscovery();

            try {
                // Connect device through the socket. This will block until it succeeds or throws an exception
                bluetoothSocket.connect();
            } catch (IOException connectException) {
                try {
                    bluetoothSocket.close();
                } catch (IOException ignored) {}
                // A cancelled connect was replaced or stopped, so it reports no failure and starts
                // no reconnect.
                if (!connectingStatus) {
                    return;
                }
                // Cleared before connectionFailed so connectToDevice will not try to cancel this
                // finished thread.
                connectingStatus = false;
                connectionFailed(connectionNumber);
                return;
            } catch (NullPointerException e){
                // With no socket the thread ends with no callback, so the slot keeps
                // STATE_CONNECTING.
                return;
            }

            synchronized (BluetoothManager.this) {
                // Cleared under the lock so a later connectToDevice does not cancel this thread
                // and close the socket being handed to connected().
                connectThreads[connectionNumber] = null;
            }

            connected(bluetoothSocket, connectionNumber);
        }

        public void cancel() { connectingStatus = false; if (bluetoothSocket != null) {try {bluetoothSocket.close();} catch (IOException ignored) {}} }
        public boolean getConnectingStatus() { return connectingStatus; }
    }

    /**
     * Manage all communication of streams over the connection
     */
    public class ConnectedThread extends Thread implements java.io.Serializable {
        private final BluetoothSocket bluetoothSocket;
        private final InputStream     inputStream;
        private final OutputStream    outputStream;
        private final int             connectionNumber;
        private boolean isDisconnecting = false;

        public ConnectedThread(BluetoothSocket bluetoothSocket, int connectionNumber) {
            this.bluetoothSocket = bluetoothSocket;
            this.connectionNumber = connectionNumber;
            InputStream  tmpIn  = null;
            OutputStream tmpOut = null;


            // Get the input and output streams, using temp objects because member streams are final
            try {
                tmpIn = bluetoothSocket.getInputStream();
                tmpOut = bluetoothSocket.getOutputStream();
            } catch (IOException ignored) {
            }

            inputStream = tmpIn;
            outputStream = tmpOut;
        }

        public void run() {
            // One read returns at most 40 bytes; longer messages arrive over several onRead calls.
            byte[] buffer = new byte[40];  // buffer store for the stream
            int    bytes;
            // Keep listening to the InputStream until an exception occurs

            while (true) {
                try {
                    bytes = inputStream.read(buffer);
                    // A read of any length reaches onRead, as a message's last bytes may come alone.
                    if (bytes < 1) {
                        continue;
                    }
                    onRead(connectionNumber, bytes, buffer);
                    // 100 ms pause after each delivered read.
                    SystemClock.sleep(100L);
                } catch (IOException e) {
                    //If cancel() was disconnect()-ed, call deviceDisconnected()
                    if (isDisconnecting) {
                        deviceDisconnected(connectionNumber);
                    }
                    //Otherwise the connection was lost
                    else {
                        connectionLost(connectionNumber);
                    }
                    break;
                }
            }
        }

        /* Call this from the main activity to send data to the connected device */
        public void write(byte[] bytes) {
            try {
                // Write failures are ignored; a null stream throws NullPointerException, which the
                // manager's write catches.
                outputStream.write(bytes);
            } catch (IOException ignored) {
            }
        }

        /* Call this from the main activity to shutdown the connection */
        public void cancel() {
            // Set before closing so the read failure the close causes is reported as a disconnect.
            isDisconnecting = true;
            if (bluetoothSocket != null) {
                try {
                    bluetoothSocket.close();
                } catch (IOException e) { }
            }
        }
    }

    //endregion

}
