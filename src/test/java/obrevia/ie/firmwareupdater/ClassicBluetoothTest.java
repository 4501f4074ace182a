package obrevia.ie.firmwareupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import obrevia.ie.firmwareupdater.Activity.BluetoothDevicesActivity;
import obrevia.ie.firmwareupdater.Activity.UpdateUploadActivity;
import obrevia.ie.firmwareupdater.Bluetooth.BluetoothManager;
import obrevia.ie.firmwareupdater.Bluetooth.CBluetoothDevice;
import obrevia.ie.firmwareupdater.stubs.McuRadio;
import obrevia.ie.firmwareupdater.stubs.McuStandIn;

public class ClassicBluetoothTest extends AppTest {

    @Test
    public void theScanListsTheMcuAndATapConnectsToIt() throws Exception {
        choose(CLASSIC, BLINK);
        // The device screen starts its scan one second after it opens, so time is advanced before
        // the list is read.
        host.advance(Duration.ofSeconds(1));
        // A row reads as index, name and address, as in "0: MCU / 00:11:22:33:44:55".
        assertTrue(host.screen(), host.screen().contains("0: MCU / 00:11:22:33:44:55"));

        host.tap("MCU");
        host.runUntilQuiet();
        assertTrue(host.current() instanceof UpdateUploadActivity);
        assertScreenShows("Connected to : MCU");
    }

    @Test
    public void updateSendsEveryRowAndEndsInSuccess() throws Exception {
        connect(CLASSIC, BLINK);
        host.tap("UPDATE");

        assertScreenShows("SUCCESS\nUpdate successful completed.");
        String screen = host.screen();
        // The log alternates: the even lines are requests and the odd lines are the MCU's replies.
        assertTrue(screen, screen.contains("0: REQUEST : $0301010000000"));
        assertTrue(screen, screen.contains("1: RESPONSE : $030101000000Y"));
        assertTrue(screen, screen.contains("10: REQUEST : $:100030007C2999FDAFE593253CD654AF4DFAD714F23B3824DB"));
        assertTrue(screen, screen.contains("11: RESPONSE : $03010200FFFFY286E81C7"));
        // Six commands: the progress of the last one sent is 5 * 100 / 6.
        ProgressDialog progressDialog = null;
        // Keeps the last ProgressDialog shown, which is the one showing the final progress.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            progressDialog = dialog instanceof ProgressDialog ? (ProgressDialog) dialog : progressDialog;
        }
        assertEquals(83, progressDialog.getProgress());

        host.tap("OK");
        host.runUntilQuiet();
        assertTrue(host.current() instanceof BluetoothDevicesActivity);
        // After OK the update screen has closed, and connection slot 0 is left DISABLED.
        assertEquals(CBluetoothDevice.DISABLED, BluetoothManager.getDevices()[0].getState());
    }

    @Test
    public void uploadSendsEveryRowAndEndsInSuccess() throws Exception {
        // The mode is set before connect, so the MCU answers every request of this test in upload
        // mode.
        mcu.mode = McuStandIn.Mode.UPLOAD;
        connect(CLASSIC, THERMOSTAT);
        host.tap("UPLOAD");

        assertScreenShows("SUCCESS\nUpload successful completed.");
        assertTrue(host.screen().contains("0: REQUEST : $03010200000602"));
        assertTrue(host.screen().contains("13: RESPONSE : $03010200FFFFY"));
    }

    @Test
    public void anMcuInTheOtherModeNamesTheOtherFunction() throws Exception {
        mcu.mode = McuStandIn.Mode.UPLOAD;
        connect(CLASSIC, BLINK);
        host.tap("UPDATE");
        assertScreenShows("ERROR\nAnother MCU mode. Please use UPLOAD function.");
        host.tap("OK");
        host.runUntilQuiet();
        assertTrue(host.current() instanceof UpdateUploadActivity);

        // The mode is switched between the two taps, so each function is refused with the name of
        // the other.
        mcu.mode = McuStandIn.Mode.UPDATE;
        host.tap("UPLOAD");
        assertScreenShows("ERROR\nAnother MCU mode. Please use UPDATE function.");
    }

    @Test
    public void aSilentMcuGetsOneResendThenTheConnectionIsLost() throws Exception {
        connect(CLASSIC, BLINK);
        // Set after connect, so only the requests of the transfer go unanswered.
        mcu.silent = true;
        host.tap("UPDATE");
        host.runUntilQuiet();
        host.advance(Duration.ofSeconds(5));
        assertTrue(host.screen(), host.screen().contains("1: REQUEST : $0301010000000"));
        assertTrue(host.screen().contains("Updating..."));

        host.advance(Duration.ofSeconds(5));
        assertScreenShows("ERROR\nLost connection to device");
    }

    @Test
    public void aRefusedRowIsSentAgain() throws Exception {
        connect(CLASSIC, BLINK);
        mcu.garbleNextRow = true;
        host.tap("UPDATE");

        assertScreenShows("Update successful completed.");
        String screen = host.screen();
        assertTrue(screen, screen.contains("5: RESPONSE : $030102000000N"));
        assertTrue(screen, screen.contains("6: REQUEST : $:10000000A54DCA182530BB1D6D132CDED6237B2EC3D6CB953D"));
    }

    @Test
    public void aReplyWhoseLineFeedComesInAReadOfItsOwnStillCompletes() throws Exception {
        connect(CLASSIC, BLINK);
        // Each reply's line feed arrives in a separate read, so the reader has to join the two
        // reads into one reply.
        mcu.splitLineEnds = true;
        host.tap("UPDATE");

        assertScreenShows("SUCCESS\nUpdate successful completed.");
    }

    /** The manager as BluetoothService extends it, recording what it reports. */
    private static class RecordingManager extends BluetoothManager {
        /**
         * Thread-safe fields, because the manager reports from other threads while the test reads
         * these values.
         */
        final List<Integer> states = new CopyOnWriteArrayList<>();
        final AtomicInteger connections = new AtomicInteger();
        final AtomicInteger disconnections = new AtomicInteger();
        volatile boolean reconnecting;

        void connect(String address) {
            connectDevices(new CBluetoothDevice[]{new CBluetoothDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address))});
        }

        @Override public void onReceiveMessage(int connectionNumber, int bytes, byte[] message) {}
        @Override public void onDisconnected(CBluetoothDevice device) { disconnections.incrementAndGet(); }
        @Override public void onConnectionLost(CBluetoothDevice device) {}
        @Override public void onConnected(CBluetoothDevice device) { connections.incrementAndGet(); }
        @Override public void onConnectionFailed(CBluetoothDevice device) {}
        @Override public void onConnectionStarted(CBluetoothDevice device) {}
        @Override public void onReconnecting(CBluetoothDevice device) { reconnecting = true; }
        @Override public void onStateChanged(int connectionNumber, int state) { states.add(state); }
    }

    @Test
    public void aNewConnectReplacesTheAttemptInProgressWithoutAFailure() throws Exception {
        RecordingManager manager = new RecordingManager();
        // The second connect replaces the attempt to ABSENT, which never finds a device. The test
        // then expects no CONNECTION_FAILED state and exactly one connection.
        manager.connect(ABSENT);
        manager.connect(mcu.address);
        assertTrue(host.runUntil(1000, () -> manager.connections.get() > 0));
        // The wait gives a late failure of the replaced attempt time to appear before the states
        // are checked.
        Thread.sleep(300);
        manager.stopAllConnections();

        assertFalse(manager.states.toString(), manager.states.contains(CBluetoothDevice.CONNECTION_FAILED));
        assertEquals(1, manager.connections.get());
    }

    @Test
    public void connectingTheSlotToAnotherDeviceClosesItsConnection() throws Exception {
        RecordingManager manager = new RecordingManager();
        manager.connect(mcu.address);
        assertTrue(host.runUntil(1000, () -> manager.connections.get() > 0));
        // Reusing slot 0 for another address has to close the MCU's open connection, which is seen
        // as a call to onDisconnected.
        manager.connect(ABSENT);

        assertTrue(host.runUntil(1000, () -> manager.disconnections.get() > 0));
        manager.stopAllConnections();
    }

    @Test
    public void stoppingEndsTheReconnectsAfterAFailedConnect() throws Exception {
        RecordingManager manager = new RecordingManager();
        manager.connect(ABSENT);
        assertTrue(host.runUntil(3000, () -> manager.reconnecting));
        Thread.sleep(100);
        // After the stop, a device appears at the old address. Within 1.5 seconds no reconnect may
        // reach it, and the slot stays DISABLED.
        manager.stopConnection(0);
        McuRadio.putInRange(new McuStandIn("MCU 2", ABSENT));

        assertFalse(host.runUntil(1500, () -> manager.connections.get() > 0));
        assertEquals(CBluetoothDevice.DISABLED, BluetoothManager.getDevices()[0].getState());
    }

    @Test
    public void backReturnsToTheDeviceScreenAndDisconnects() throws Exception {
        connect(CLASSIC, BLINK);
        // The system back from the update screen both returns to the device list and ends the
        // connection.
        host.back();
        host.runUntilQuiet();

        assertTrue(host.current() instanceof BluetoothDevicesActivity);
        assertEquals(CBluetoothDevice.DISABLED, BluetoothManager.getDevices()[0].getState());
    }
}
