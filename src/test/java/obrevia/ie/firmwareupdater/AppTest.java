package obrevia.ie.firmwareupdater;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.time.Duration;

import obrevia.ie.firmwareupdater.stubs.AndroidHost;
import obrevia.ie.firmwareupdater.stubs.FirmwareServer;
import obrevia.ie.firmwareupdater.stubs.McuRadio;
import obrevia.ie.firmwareupdater.stubs.McuStandIn;

/**
 * The app as a user runs it: the host, the firmware server and an MCU in range.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static final int CLASSIC = 1;
    protected static final int LOW_ENERGY = 2;
    protected static final int BLINK = 1;
    protected static final int THERMOSTAT = 2;
    /** An address with no device in range. */
    protected static final String ABSENT = "00:11:22:33:44:66";

    protected final AndroidHost host = new AndroidHost();
    protected final McuStandIn mcu = new McuStandIn("MCU", "00:11:22:33:44:55");
    private FirmwareServer server;

    @Before
    public void putMcuInRange() {
        McuRadio.putInRange(mcu);
    }

    @After
    public void closeApp() {
        host.close();
        if (server != null) {
            server.stop();
        }
    }

    protected void launchWithServer() throws IOException {
        server = FirmwareServer.start(RuntimeEnvironment.getApplication().getString(R.string.firmware_list_url),
                FirmwareServer.FIRMWARE_FOLDER);
        host.launch();
    }

    /** From the launcher: picks a mode and a firmware and presses NEXT. */
    protected void choose(int mode, int firmware) throws IOException {
        launchWithServer();
        host.pick(1, mode);
        host.pick(2, firmware);
        host.tap("NEXT");
        host.runUntilQuiet();
    }

    /** Chooses the firmware, lets the device screen scan and taps the MCU. */
    protected void connect(int mode, int firmware) throws IOException {
        choose(mode, firmware);
        host.advance(Duration.ofSeconds(1));
        assertTrue(host.tap("MCU"));
        host.runUntilQuiet();
        host.advance(Duration.ofSeconds(mode == LOW_ENERGY ? 3 : 0));
        assertScreenShows("Connected to : MCU");
    }

    protected void assertScreenShows(String text) {
        assertTrue(host.screen(), host.runUntil(() -> host.screen().contains(text)));
    }
}
