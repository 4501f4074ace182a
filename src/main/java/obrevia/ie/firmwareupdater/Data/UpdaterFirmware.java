/*
 * Turns a firmware text file into an ordered list of request frames, each paired with the response
 * frames the device is expected to send back, and walks that list one step at a time. The
 * constructor reads every line, builds the list through generateCommandList, and loads command 0
 * into the request, successResponse and errorResponse fields. Each later update call moves to the
 * next command and reloads those fields. The order is a clear-update-mode frame, then an
 * update-mode frame carrying the row count and version, then one frame per data row.
 */
package obrevia.ie.firmwareupdater.Data;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class UpdaterFirmware {

    public static final String MCU_BUSY_RESPONSE = "$0401010000000F7C896EA\r\n";
    public static final String MCU_IN_UPLOAD_MODE = "$030102000000NBA6224BD\r\n";
    public static final String UPDATE_COMPLETE_RESPONSE = "$03010200FFFFY286E81C7\r\n";

    /**
     * Raw lines of the file in order; the last line is the version and every earlier line is a
     * data row.
     */
    private List<String> rowDataList = new ArrayList<String>();
    private List<Command> commandList = new ArrayList<Command>();
    /**
     * Position in commandList of the command currently loaded into the three frame fields below;
     * it starts at 0 and only update moves it.
     */
    private int commandIndex = 0;
    /**
     * These stay empty strings if reading the file throws an IOException, since
     * generateCommandList and the loads below are then skipped.
     */
    private String request = "";
    private String successResponse = "";
    private String errorResponse = "";

    public UpdaterFirmware(File file) {
        // The reader is a resource of the try, so a failed read closes the file too.
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(file))) {

            while (true) {
                String line = bufferedReader.readLine();

                if (line == null) {
                    break;
                }

                rowDataList.add(line);
            }

            // Needs rowDataList filled first, because both the row count and the version come from
            // it. An empty file makes getFirmwareVersion read index -1, and the
            // IndexOutOfBoundsException leaves the constructor because only IOException is caught.
            generateCommandList();

            request = commandList.get(commandIndex).getRequest();
            successResponse = commandList.get(commandIndex).getSuccessResponse();
            errorResponse = commandList.get(commandIndex).getErrorResponse();

        } catch (IOException ioException) {
        }
    }

    private String getNumberOfRowDataLines() {
        int rowCount = rowDataList.size();
        // Counts data rows only, leaving out the version line: 11 lines give 10 rows, formatted
        // "000A". The mask keeps 20 bits, so a count above 0xFFFF prints as five digits.
        return String.format("%04X", (rowCount - 1) & 0xFFFFF);
    }

    // The last line of the firmware file holds the version
    private String getFirmwareVersion() {
        return rowDataList.get(rowDataList.size() - 1);
    }

    // Every frame is "$" + payload + CRC32 of the payload + CRLF
    private void generateCommandList() {

        // First command: its request payload is fixed and its success response ends in "Y"; no
        // error response is set for it.
        Command clearUpdateModeCommand = new Command();

        StringBuilder clearUpdateModeCommandRequest = new StringBuilder();
        clearUpdateModeCommandRequest.append("0301010000000");
        clearUpdateModeCommandRequest.append(getCRC32(clearUpdateModeCommandRequest.toString()));
        clearUpdateModeCommandRequest.append("\r");
        clearUpdateModeCommandRequest.append("\n");
        // The "$" is inserted only after the CRC was computed from the builder's text, so the CRC
        // covers just the payload and not the "$" or the CRLF.
        clearUpdateModeCommandRequest.insert(0, "$");

        clearUpdateModeCommand.setRequest(clearUpdateModeCommandRequest.toString());

        StringBuilder clearUpdateModeCommandSuccessResponse = new StringBuilder();
        clearUpdateModeCommandSuccessResponse.append("030101000000");
        clearUpdateModeCommandSuccessResponse.append("Y");
        clearUpdateModeCommandSuccessResponse.append(getCRC32(clearUpdateModeCommandSuccessResponse.toString()));
        clearUpdateModeCommandSuccessResponse.append("\r");
        clearUpdateModeCommandSuccessResponse.append("\n");
        clearUpdateModeCommandSuccessResponse.insert(0, "$");

        clearUpdateModeCommand.setSuccessResponse(clearUpdateModeCommandSuccessResponse.toString());

        commandList.add(clearUpdateModeCommand);

        Command updateModeCommand = new Command();

        StringBuilder updateModeCommandRequest = new StringBuilder();
        updateModeCommandRequest.append("03010200");
        // The payload is the prefix, the four-digit row count, then the version line as read, so
        // the version's length changes the frame's length.
        updateModeCommandRequest.append(getNumberOfRowDataLines());
        updateModeCommandRequest.append(getFirmwareVersion());
        updateModeCommandRequest.append(getCRC32(updateModeCommandRequest.toString()));
        updateModeCommandRequest.append("\r");
        updateModeCommandRequest.append("\n");
        updateModeCommandRequest.insert(0, "$");

        updateModeCommand.setRequest(updateModeCommandRequest.toString());

        StringBuilder updateModeCommandSuccessResponse = new StringBuilder();
        updateModeCommandSuccessResponse.append("03010200");
        // The acknowledged row field is "0000", which makes this success frame identical to the
        // one expected for data row 0.
        updateModeCommandSuccessResponse.append(String.format("%04X", 0));
        updateModeCommandSuccessResponse.append("Y");
        updateModeCommandSuccessResponse.append(getCRC32(updateModeCommandSuccessResponse.toString()));
        updateModeCommandSuccessResponse.append("\r");
        updateModeCommandSuccessResponse.append("\n");
        updateModeCommandSuccessResponse.insert(0, "$");

        updateModeCommand.setSuccessResponse(updateModeCommandSuccessResponse.toString());

        commandList.add(updateModeCommand);

        // Stops before the last line so the version line is never sent as a data row; a file of N
        // lines gives N-1 row commands.
        for (int index = 0; index < rowDataList.size() - 1; index++) {
            Command rowDataCommand = new Command();

            StringBuilder rowDataCommandRequest = new StringBuilder();
            // The row is framed as it stands with "$" and CRLF; unlike the other frames, no CRC is
            // appended here.
            rowDataCommandRequest.append(rowDataList.get(index));

            rowDataCommandRequest.append("\r");
            rowDataCommandRequest.append("\n");
            rowDataCommandRequest.insert(0, "$");

            rowDataCommand.setRequest(rowDataCommandRequest.toString());

            StringBuilder rowDataCommandSuccessResponse = new StringBuilder();
            rowDataCommandSuccessResponse.append("03010200");
            // Responses echo the zero-based row index in hex: row 26 expects "001A" followed by
            // "Y" on success or "N" on error, each with its own CRC.
            rowDataCommandSuccessResponse.append(String.format("%04X", index & 0xFFFFF));
            rowDataCommandSuccessResponse.append("Y");
            rowDataCommandSuccessResponse.append(getCRC32(rowDataCommandSuccessResponse.toString()));
            rowDataCommandSuccessResponse.append("\r");
            rowDataCommandSuccessResponse.append("\n");
            rowDataCommandSuccessResponse.insert(0, "$");

            rowDataCommand.setSuccessResponse(rowDataCommandSuccessResponse.toString());

            StringBuilder rowDataCommandErrorResponse = new StringBuilder();
            rowDataCommandErrorResponse.append("03010200");
            rowDataCommandErrorResponse.append(String.format("%04X", index & 0xFFFFF));
            rowDataCommandErrorResponse.append("N");
            rowDataCommandErrorResponse.append(getCRC32(rowDataCommandErrorResponse.toString()));
            rowDataCommandErrorResponse.append("\r");
            rowDataCommandErrorResponse.append("\n");
            rowDataCommandErrorResponse.insert(0, "$");

            rowDataCommand.setErrorResponse(rowDataCommandErrorResponse.toString());

            commandList.add(rowDataCommand);
        }
    }

    private String getCRC32(String data)
    {
        // getBytes encodes with the platform default charset, and the CRC is taken over those
        // bytes.
        byte[] bytes = data.getBytes();
        Checksum checksum = new CRC32();
        checksum.update(bytes,0,bytes.length);
        long crcValue = checksum.getValue();
        // The CRC is an unsigned 32-bit value held in a long; %08X pads it to eight uppercase hex
        // digits, so 0x1A2B becomes "00001A2B".
        return String.format("%08X", crcValue);
    }

    public boolean update() {
        // Returns false without moving once the last command is loaded, so the fields keep the
        // last row's frames; with an empty list the test is 0 < -1, which also returns false.
        if (commandIndex < commandList.size() - 1) {
            commandIndex++;

            request = commandList.get(commandIndex).getRequest();
            successResponse = commandList.get(commandIndex).getSuccessResponse();
            errorResponse = commandList.get(commandIndex).getErrorResponse();

            return true;
        }

        return false;
    }

    public String getRequest() {
        return request;
    }

    public String getSuccessResponse() {
        return successResponse;
    }

    public String getErrorResponse() {
        return errorResponse;
    }

    public int getCommandIndex() {
        return commandIndex;
    }

    public int getUpdateProgress() {
        // Integer percentage of commands passed: 12 commands at index 6 give 50, and the last
        // index 11 gives 91, so 100 is never reached here. An empty command list makes this divide
        // by zero.
        return (commandIndex * 100) / commandList.size();
    }
}
