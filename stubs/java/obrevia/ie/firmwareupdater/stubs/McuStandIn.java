package obrevia.ie.firmwareupdater.stubs;

import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

/**
 * Stand-in for the microcontroller (a device, not rebuilt here): the firmware protocol's state
 * machine, reached over classic Bluetooth through McuSocketShadow and over BLE through McuRadio.
 * A frame is "$" + payload + CRLF; commands and replies end their payload with the CRC32 of the
 * rest ("%08X"), and each firmware row ends with the CRC32 of its own text. The MCU reads a
 * line from its "$" on, and every reply is computed from the frame received.
 */
public class McuStandIn {

    public enum Mode { UPDATE, UPLOAD }

    private static final String CLEAR_UPDATE_MODE = "0301010000000";
    private static final String FIRMWARE_HEADER = "03010200";

    public final String name;
    public final String address;

    /** The mode the MCU is in; UPDATE answers the clear command, UPLOAD takes a header at once. */
    public volatile Mode mode = Mode.UPDATE;
    /** A silent MCU takes every frame and answers none. */
    public volatile boolean silent;
    /** Line noise: the next firmware row has one character changed before the MCU reads it. */
    public volatile boolean garbleNextRow;
    /** The classic link hands on each reply's line feed in a read of its own. */
    public volatile boolean splitLineEnds;

    private final StringBuilder input = new StringBuilder();
    private boolean updateModeCleared;
    private int rowCount;
    private int rowIndex = -1;

    public McuStandIn(String name, String address) {
        this.name = name;
        this.address = address;
    }

    /**
     * Takes text as it arrives on the link and returns the reply frames to every frame it
     * completes, in order.
     */
    public synchronized List<String> receive(String text) {
        input.append(text);
        List<String> replies = new ArrayList<>();
        int end;
        while ((end = input.indexOf("\r\n")) >= 0) {
            String line = input.substring(0, end);
            input.delete(0, end + 2);
            int start = line.indexOf('$');
            String reply = start < 0 ? null : answer(line.substring(start + 1));
            if (reply != null && !silent) {
                replies.add("$" + reply + crc(reply) + "\r\n");
            }
        }
        return replies;
    }

    private String answer(String payload) {
        if (payload.length() < 8) {
            return null;
        }
        if (rowIndex >= 0 && garbleNextRow) {
            garbleNextRow = false;
            payload = (payload.startsWith("0") ? "1" : "0") + payload.substring(1);
        }
        String text = payload.substring(0, payload.length() - 8);
        boolean crcMatches = crc(text).equals(payload.substring(payload.length() - 8));

        if (rowIndex >= 0) {
            String row = String.format("%04X", rowIndex);
            if (!crcMatches) {
                return FIRMWARE_HEADER + row + "N";
            }
            if (++rowIndex < rowCount) {
                return FIRMWARE_HEADER + row + "Y";
            }
            rowIndex = -1;
            updateModeCleared = false;
            return FIRMWARE_HEADER + "FFFFY";
        }
        if (!crcMatches) {
            return null;
        }
        if (text.equals(CLEAR_UPDATE_MODE)) {
            if (mode == Mode.UPLOAD) {
                return "030102000000N";
            }
            updateModeCleared = true;
            return "030101000000Y";
        }
        if (text.startsWith(FIRMWARE_HEADER) && text.length() >= 12) {
            if (mode == Mode.UPDATE && !updateModeCleared) {
                return "030101000000N";
            }
            rowCount = Integer.parseInt(text.substring(8, 12), 16);
            rowIndex = rowCount > 0 ? 0 : -1;
            return "030102000000Y";
        }
        return null;
    }

    public static String crc(String text) {
        CRC32 crc32 = new CRC32();
        crc32.update(text.getBytes());
        return String.format("%08X", crc32.getValue());
    }
}
