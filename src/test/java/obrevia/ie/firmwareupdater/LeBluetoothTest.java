/*
 * Drives the app through AndroidHost against an McuStandIn over Bluetooth Low Energy. It covers
 * scanning and connecting, complete update and upload runs that end in a success dialog, a device
 * that never connects, and sending a logged request again by tapping its row. The host, mcu,
 * choose, connect, assertScreenShows and the device constants come from AppTest.
 */
package obrevia.ie.firmwareupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import obrevia.ie.firmwareupdater.Activity.LeBluetoothDevicesActivity;
import obrevia.ie.firmwareupdater.Activity.LeUpdateUploadActivity;
import obrevia.ie.firmwareupdater.LeBluetooth.LeBluetoothDevice;
import obrevia.ie.firmwareupdater.stubs.McuStandIn;

public class LeBluetoothTest extends AppTest {

    @Test
    public void theScanListsTheMcuAndATapConnectsToIt() throws Exception {
        choose(LOW_ENERGY, BLINK);
        // The host's screen text joins lines with " / ", which is why name and address appear that
        // way. Passing the screen as the message prints it if the assertion fails.
        assertTrue(host.screen(), host.screen().contains("0: MCU / 00:11:22:33:44:55"));

        host.tap("MCU");
        host.runUntilQuiet();
        assertTrue(host.current() instanceof LeUpdateUploadActivity);
        // Three seconds lets the connection check run before the screen is read.
        host.advance(Duration.ofSeconds(3));
        assertScreenShows("Connected to : MCU");
    }

    @Test
    public void updateSendsEveryRowAndEndsInSuccess() throws Exception {
        connect(LOW_ENERGY, BLINK);
        host.tap("UPDATE");

        assertScreenShows("SUCCESS\nUpdate successful completed.");
        // Row 11 of the log is the MCU's completion reply, framed with its checksum.
        assertTrue(host.screen().contains("11: RESPONSE: $03010200FFFFY286E81C7"));
        host.tap("OK");
        host.runUntilQuiet();
        assertTrue(host.current() instanceof LeBluetoothDevicesActivity);
        // OK returns to the device list, and no dialog stays open.
        assertTrue(host.showingDialogs().isEmpty());
    }

    @Test
    public void uploadSendsEveryRowAndEndsInSuccess() throws Exception {
        // The mode is set before connecting, so the MCU answers as one in upload mode from the
        // first exchange.
        mcu.mode = McuStandIn.Mode.UPLOAD;
        connect(LOW_ENERGY, THERMOSTAT);
        host.tap("UPLOAD");

        assertScreenShows("SUCCESS\nUpload successful completed.");
        assertTrue(host.screen().contains("13: RESPONSE: $03010200FFFFY"));
    }

    private void openTheScreenForAnAbsentDevice() {
        // This device is opened directly, without a scan, so the screen waits for a connection
        // that never comes.
        BluetoothDevice absent = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ABSENT);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LeUpdateUploadActivity.class)
                .putExtra(LeBluetoothDevice.TAG, new LeBluetoothDevice(absent))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        RuntimeEnvironment.getApplication().startActivity(intent);
        host.runUntilQuiet();
    }

    @Test
    public void noConnectionWithinThreeSecondsShowsTheDeviceDisconnected() {
        openTheScreenForAnAbsentDevice();
        host.advance(Duration.ofSeconds(3));

        assertTrue(host.screen(), host.screen().contains("ERROR\nBluetooth device disconnected"));
        host.tap("OK");
        host.runUntilQuiet();
        assertTrue(host.current() instanceof LeBluetoothDevicesActivity);
    }

    @Test
    public void backBeforeTheConnectionCheckLeavesNoDialogBehind() {
        openTheScreenForAnAbsentDevice();
        // Back is pressed before the three-second check. Advancing the clock afterwards shows that
        // the check leaves no dialog once the screen is gone.
        host.back();
        host.runUntilQuiet();
        host.advance(Duration.ofSeconds(3));

        assertTrue(host.current() instanceof LeBluetoothDevicesActivity);
        assertTrue(host.screen(), host.showingDialogs().isEmpty());
    }

    @Test
    public void aTappedLogRowIsSentAgain() throws Exception {
        connect(LOW_ENERGY, BLINK);
        host.tap("UPLOAD");
        // Without mcu.mode set to UPLOAD, pressing UPLOAD gets this refusal, and the header
        // request and reply stay in the log.
        assertScreenShows("Another MCU mode. Please use UPDATE function.");
        host.tap("OK");
        // The log row holds the request as written, CRLF included.
        String header = "REQUEST : $0301020000040100C2C5ADAE\r\n";

        // The host trims row text before matching, so the label is trimmed too.
        assertTrue(host.tap(header.trim()));
        host.runUntilQuiet();
        LeUpdateUploadActivity activity = (LeUpdateUploadActivity) host.current();
        BluetoothDevice device = ((LeBluetoothDevice) activity.getIntent().getParcelableExtra(LeBluetoothDevice.TAG)).getBluetoothDevice();
        // The bytes last written to the first GATT equal the logged request without the "REQUEST :
        // " prefix, so the tap sends the same message again, line ending and all.
        assertEquals(header.substring("REQUEST : ".length()), new String(shadowOf(shadowOf(device).getBluetoothGatts().get(0)).getLatestWrittenBytes()));
        assertTrue(host.screen(), host.screen().contains("2: RESPONSE: $030101000000N34ED235E"));
    }
}
