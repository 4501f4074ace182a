/*
 * Tests the launcher screen: the spinner rows filled from the server, the hexavr.txt write and the
 * device screen opened for each mode, the prompts for spinners left unchosen, and an unreachable
 * server. launchWithServer starts the stub server first, while anUnreachableServerGivesAMessage
 * calls host.launch with no server running.
 */
package obrevia.ie.firmwareupdater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import obrevia.ie.firmwareupdater.Activity.BluetoothDevicesActivity;
import obrevia.ie.firmwareupdater.Activity.FirmwareListActivity;
import obrevia.ie.firmwareupdater.Activity.LeBluetoothDevicesActivity;
import obrevia.ie.firmwareupdater.stubs.AndroidHost;
import obrevia.ie.firmwareupdater.stubs.FirmwareServer;

public class FirmwareListActivityTest extends AppTest {

    @Test
    public void startShowsTheModesAndTheServersFirmwareTitles() throws Exception {
        launchWithServer();

        FirmwareListActivity activity = (FirmwareListActivity) host.current();
        // Row 0 of each spinner is the prompt; the firmware titles follow in the server's order.
        assertEquals(
                "[Please select communication mode, Bluetooth classic, Bluetooth low energy]",
                AndroidHost.rows((Spinner) activity.findViewById(R.id.sp_communication_mode)).toString());
        assertEquals("[Please select target firmware, Blink, Thermostat]",
                AndroidHost.rows((Spinner) activity.findViewById(R.id.sp_firmware)).toString());
    }

    @Test
    public void choosingWritesTheFirmwareAndOpensTheDeviceScreenOfTheMode() throws Exception {
        choose(CLASSIC, THERMOSTAT);
        assertTrue(host.current() instanceof BluetoothDevicesActivity);
        File hexFile = new File(FirmwareListActivity.APP_DIRECTORY_PATH, "hexavr.txt");
        // The written file must be byte-for-byte the same as the server's firmware file.
        assertArrayEquals(Files.readAllBytes(new File(FirmwareServer.FIRMWARE_FOLDER, "Thermostat.txt").toPath()),
                Files.readAllBytes(hexFile.toPath()));

        // A second choice from the launcher overwrites the same file with the other firmware.
        host.back();
        host.runUntilQuiet();
        host.pick(1, LOW_ENERGY);
        host.pick(2, BLINK);
        host.tap("NEXT");
        host.runUntilQuiet();
        assertTrue(host.current() instanceof LeBluetoothDevicesActivity);
        assertArrayEquals(Files.readAllBytes(new File(FirmwareServer.FIRMWARE_FOLDER, "Blink.txt").toPath()),
                Files.readAllBytes(hexFile.toPath()));
    }

    @Test
    public void aSpinnerLeftOnItsPromptIsNamedAndNothingOpens() throws Exception {
        launchWithServer();
        // With nothing chosen, the mode prompt is reported first and the firmware check is never
        // reached.
        host.tap("NEXT");
        host.runUntilQuiet();
        assertEquals("Please select communication mode", host.latestToast());

        host.pick(1, CLASSIC);
        host.tap("NEXT");
        host.runUntilQuiet();
        assertEquals("Please select target firmware", host.latestToast());
        assertTrue(host.current() instanceof FirmwareListActivity);
    }

    @Test
    public void anUnreachableServerGivesAMessage() {
        // No server is started, so the request fails and the activity gets the broadcast with no
        // list.
        host.launch();

        assertTrue(host.runUntil(() -> "Firmware list could not be loaded from the server".equals(host.latestToast())));
        Spinner firmwareSpinner = (Spinner) host.current().findViewById(R.id.sp_firmware);
        // On failure nothing is added, so the firmware spinner has no rows at all, not even the
        // prompt.
        assertEquals(0, firmwareSpinner.getCount());
    }
}
