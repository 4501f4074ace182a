/*
 * Checks the firmware transfer protocol in two layers: the updater and uploader objects built from
 * a firmware text file, and the two services that pass framed messages through broadcasts. In the
 * file, the last line goes into the header (V1, V2) and the lines before it are the rows. A framed
 * message is '$', the payload, the payload's CRC-32 as eight upper-case hex digits, and CRLF. Rows
 * go out as '$', the row and CRLF, with no checksum. The service tests point the services at a
 * temporary hexavr.txt, send READ_BLUETOOTH_DATA_STATUS broadcasts holding reply text, run the
 * main looper, and check the broadcasts recorded under the service's action.
 */
package obrevia.ie.firmwareupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

import obrevia.ie.firmwareupdater.Activity.FirmwareListActivity;
import obrevia.ie.firmwareupdater.Data.UpdaterFirmware;
import obrevia.ie.firmwareupdater.Data.UploaderFirmware;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FirmwareProtocolTest {

    /**
     * Each test gets a fresh directory that is deleted afterwards, so firmware files and
     * hexavr.txt never carry over from one test to the next.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Lines are joined with "\n" and no trailing newline, so ("row0", "V2") gives "row0\nV2", the
     * same text the service tests write.
     */
    private File firmware(String... lines) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), String.join("\n", lines).getBytes());
        return file;
    }

    private static String frame(String payload) {
        CRC32 crc32 = new CRC32();
        crc32.update(payload.getBytes());
        // %08X pads with zeros, so a CRC of 0x1A2B becomes "00001A2B" and the checksum always
        // takes eight characters.
        return "$" + payload + String.format("%08X", crc32.getValue()) + "\r\n";
    }

    @Test
    public void updaterClearsTheModeThenSendsTheHeaderAndEachRow() throws Exception {
        // The file has three rows and V1, so the header below carries the count 000003.
        UpdaterFirmware updater = new UpdaterFirmware(firmware("row0", "row1", "row2", "V1"));

        // Before any update() call, the request is the mode-clearing command, and the reply it
        // expects ends in Y.
        assertEquals(frame("0301010000000"), updater.getRequest());
        assertEquals(frame("030101000000Y"), updater.getSuccessResponse());
        assertTrue(updater.update());
        assertEquals(frame("030102000003V1"), updater.getRequest());
        assertEquals(frame("030102000000Y"), updater.getSuccessResponse());
        // There are five commands in all: the mode clear, the header and three rows. After the
        // header that is 1 of 5, which is 20; at the last row it is 4 of 5, which is 80.
        assertEquals(20, updater.getUpdateProgress());
        assertTrue(updater.update());
        assertTrue(updater.update());
        // After two more calls the request is the second row, sent without a checksum. Its
        // expected replies carry the row index 000001 with Y or N.
        assertEquals("$row1\r\n", updater.getRequest());
        assertEquals(frame("030102000001Y"), updater.getSuccessResponse());
        assertEquals(frame("030102000001N"), updater.getErrorResponse());
        assertTrue(updater.update());
        assertEquals(80, updater.getUpdateProgress());
        // Once the last row's step is passed, update() returns false and the command index stays
        // at 4.
        assertFalse(updater.update());
        assertEquals(4, updater.getCommandIndex());
        assertEquals(frame("030102000000N"), UpdaterFirmware.MCU_IN_UPLOAD_MODE);
        assertEquals(frame("03010200FFFFY"), UpdaterFirmware.UPDATE_COMPLETE_RESPONSE);
    }

    @Test
    public void uploaderStartsWithTheHeader() throws Exception {
        // There are two rows and V2, so the first request is already the header with count 000002;
        // no mode-clearing step comes first.
        UploaderFirmware uploader = new UploaderFirmware(firmware("row0", "row1", "V2"));

        assertEquals(frame("030102000002V2"), uploader.getRequest());
        assertTrue(uploader.update());
        assertEquals("$row0\r\n", uploader.getRequest());
        // There are three steps (the header and two rows), and one of three rounds down to 33.
        assertEquals(33, uploader.getUploadProgress());
        assertTrue(uploader.update());
        assertFalse(uploader.update());
        assertEquals(frame("030101000000N"), UploaderFirmware.MCU_IN_UPDATE_MODE);
    }

    /**
     * The application context is used both to register the test's receiver and to send the replies
     * the services read.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Writes hexavr.txt where the services read it (no file for null) and records the action's broadcasts. */
    private List<Intent> firmwareFileAndBroadcasts(String text, String action) throws Exception {
        // APP_DIRECTORY_PATH is static, so it must be set before the service is built; it points
        // the service at this test's temporary folder.
        FirmwareListActivity.APP_DIRECTORY_PATH = folder.getRoot().getPath();
        if (text != null) {
            Files.write(new File(folder.getRoot(), "hexavr.txt").toPath(), text.getBytes());
        }
        List<Intent> sent = new ArrayList<>();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, new IntentFilter(action));
        return sent;
    }

    @Test
    public void theServiceJoinsASplitReplyResendsWhenBusyAndEndsOnAnUnknownReply() throws Exception {
        List<Intent> sent = firmwareFileAndBroadcasts("row0\nV1", UpdateFirmwareService.BROADCAST_ACTION);
        // Only create() is run. The unreadable-file test shows that this alone starts the
        // exchange, because its error arrives without any reply being sent.
        Robolectric.buildService(UpdateFirmwareService.class).create();

        String reply = frame("030101000000Y");
        // The reply is split after its tenth character into two broadcasts. The service must join
        // them before it can act, and it answers with the header for the file's single row
        // (000001V1).
        UpdateFirmwareService.sendBroadcast(context, UpdateFirmwareService.READ_BLUETOOTH_DATA_STATUS, reply.substring(0, 10));
        UpdateFirmwareService.sendBroadcast(context, UpdateFirmwareService.READ_BLUETOOTH_DATA_STATUS, reply.substring(10));
        // Broadcasts are delivered on the main looper, so it is idled before the recorded intents
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent last = sent.get(sent.size() - 1);
        assertEquals(UpdateFirmwareService.WRITE_BLUETOOTH_DATA_STATUS, last.getIntExtra(UpdateFirmwareService.STATUS_EXTRAS, 0));
        assertEquals(frame("030102000001V1"), last.getStringExtra(UpdateFirmwareService.DATA_EXTRAS));

        int sentBefore = sent.size();
        // After the busy reply, two more broadcasts are recorded, and the last one is the header
        // sent again.
        UpdateFirmwareService.sendBroadcast(context, UpdateFirmwareService.READ_BLUETOOTH_DATA_STATUS,
                UpdaterFirmware.MCU_BUSY_RESPONSE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(sentBefore + 2, sent.size());
        assertEquals(frame("030102000001V1"), sent.get(sent.size() - 1).getStringExtra(UpdateFirmwareService.DATA_EXTRAS));

        // Two replies in one chunk are taken in turn: the header's reply sends the row, then the
        // unknown reply ends the update.
        UpdateFirmwareService.sendBroadcast(context, UpdateFirmwareService.READ_BLUETOOTH_DATA_STATUS,
                frame("030102000000Y") + frame("030102000005Y"));
        shadowOf(Looper.getMainLooper()).idle();
        // The row is second to last and the error status is last, so the unknown reply is handled
        // after the row was written.
        assertEquals("$row0\r\n", sent.get(sent.size() - 2).getStringExtra(UpdateFirmwareService.DATA_EXTRAS));
        last = sent.get(sent.size() - 1);
        assertEquals(UpdateFirmwareService.ERROR_FIRMWARE_UPDATE_STATUS, last.getIntExtra(UpdateFirmwareService.STATUS_EXTRAS, 0));
    }

    @Test
    public void theUploadServiceTakesAReplyThatEndsInTheChunkStartingTheNext() throws Exception {
        List<Intent> sent = firmwareFileAndBroadcasts("row0\nV2", UploadFirmwareService.BROADCAST_ACTION);
        Robolectric.buildService(UploadFirmwareService.class).create();

        String reply = frame("030102000000Y");
        // The busy reply and the first ten characters of the header's reply come in one chunk, and
        // the rest comes in the next. The final write is the row, so the busy part was consumed
        // and the tail was joined.
        UploadFirmwareService.sendBroadcast(context, UploadFirmwareService.READ_BLUETOOTH_DATA_STATUS,
                UploaderFirmware.MCU_BUSY_RESPONSE + reply.substring(0, 10));
        UploadFirmwareService.sendBroadcast(context, UploadFirmwareService.READ_BLUETOOTH_DATA_STATUS, reply.substring(10));
        shadowOf(Looper.getMainLooper()).idle();
        Intent last = sent.get(sent.size() - 1);
        assertEquals(UploadFirmwareService.WRITE_BLUETOOTH_DATA_STATUS, last.getIntExtra(UploadFirmwareService.STATUS_EXTRAS, 0));
        assertEquals("$row0\r\n", last.getStringExtra(UploadFirmwareService.DATA_EXTRAS));
    }

    @Test
    public void anUnreadableFirmwareFileEndsTheUpdateWithAnError() throws Exception {
        // A null text means no hexavr.txt is written, so the service finds no firmware file.
        List<Intent> sent = firmwareFileAndBroadcasts(null, UpdateFirmwareService.BROADCAST_ACTION);
        Robolectric.buildService(UpdateFirmwareService.class).create();
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly two broadcasts arrive, and the second one carries the error status.
        assertEquals(2, sent.size());
        assertEquals(UpdateFirmwareService.ERROR_FIRMWARE_UPDATE_STATUS, sent.get(1).getIntExtra(UpdateFirmwareService.STATUS_EXTRAS, 0));
    }
}
