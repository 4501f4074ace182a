/*
 * Builds the same kind of frame sequence as UpdaterFirmware from a firmware text file, but starts
 * directly with the update-mode frame and then adds one frame per data row, with no
 * clear-update-mode step. The constructor reads all lines, generates the commands and loads
 * command 0 into the request and response fields. Each update call advances one command, and the
 * getters expose the current frames. Each frame is "$" followed by the payload, the payload's
 * CRC32 in hex, and CRLF.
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

public class UploaderFirmware {

    public static final String MCU_IN_UPDATE_MODE = "$030101000000N34ED235E\r\n";
    public static final String MCU_BUSY_RESPONSE = "$0401010000000F7C896EA\r\n";
    public static final String UPDATE_COMPLETE_RESPONSE = "$03010200FFFFY286E81C7\r\n";

    /**
     * Lines in file order; the last holds the version and is never sent as a row.
     */
    private List<String> rowDataList = new ArrayList<String>();
    private List<Command> commandList = new ArrayList<Command>();
    /**
     * Index of the command whose frames are loaded into the fields below; only update changes it.
     */
    private int commandIndex = 0;
    /**
     * Left as empty strings when reading the file throws an IOException, because command
     * generation and loading are then skipped.
     */
    private String request = "";
    private String successResponse = "";
    private String errorResponse = "";

    public UploaderFirmware(File file) {
        // The reader is a resource of the try, so a failed read closes the file too.
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(file))) {

            while (true) {
                String line = bufferedReader.readLine();

                if (line == null) {
                    break;
                }

                rowDataList.add(line);
            }

            // Must run after all lines are read. An empty file makes getFirmwareVersion ask for
            // index -1, and the resulting IndexOutOfBoundsException escapes the constructor since
            // only IOException is caught.
            generateCommandList();

            request = commandList.get(commandIndex).getRequest();
            successResponse = commandList.get(commandIndex).getSuccessResponse();
            errorResponse = commandList.get(commandIndex).getErrorResponse();

        } catch (IOException ioException) {
        }
    }

    private String getNumberOfRowDataLines() {
        int rowCount = rowDataList.size();
        // Excludes the version line: a 5-line file reports 4 rows as "0004". The 20-bit mask lets
        // counts above 0xFFFF print as five digits.
        return String.format("%04X", (rowCount - 1) & 0xFFFFF);
    }

    // The last line of the firmware file holds the version
    private String getFirmwareVersion() {
        return rowDataList.get(rowDataList.size() - 1);
    }

    // Every frame is "$" + payload + CRC32 of the payload + CRLF
    private void generateCommandList() {
        Command updateModeCommand = new Command();

        StringBuilder updateModeCommandRequest = new StringBuilder();
        updateModeCommandRequest.append("03010200");
        updateModeCommandRequest.append(getNumberOfRowDataLines());
        // The version line is appended as read, and the CRC below covers prefix, count and version
        // together.
        updateModeCommandRequest.append(getFirmwareVersion());
        updateModeCommandRequest.append(getCRC32(updateModeCommandRequest.toString()));
        updateModeCommandRequest.append("\r");
        updateModeCommandRequest.append("\n");
        // "$" goes in front only after the CRC is taken, so the CRC never includes it.
        updateModeCommandRequest.insert(0, "$");

        updateModeCommand.setRequest(updateModeCommandRequest.toString());

        StringBuilder updateModeCommandSuccessResponse = new StringBuilder();
        updateModeCommandSuccessResponse.append("03010200");
        // Acknowledges with row field "0000", the same success frame that data row 0 expects.
        updateModeCommandSuccessResponse.append(String.format("%04X", 0));
        updateModeCommandSuccessResponse.append("Y");
        updateModeCommandSuccessResponse.append(getCRC32(updateModeCommandSuccessResponse.toString()));
        updateModeCommandSuccessResponse.append("\r");
        updateModeCommandSuccessResponse.append("\n");
        updateModeCommandSuccessResponse.insert(0, "$");

        updateModeCommand.setSuccessResponse(updateModeCommandSuccessResponse.toString());

        commandList.add(updateModeCommand);

        for (int index = 0; index < rowDataList.size() - 1; index++) {
            Command rowDataCommand = new Command();

            StringBuilder rowDataCommandRequest = new StringBuilder();
            // Sent as read between "$" and CRLF, with no CRC computed for it.
            rowDataCommandRequest.append(rowDataList.get(index));

            rowDataCommandRequest.append("\r");
            rowDataCommandRequest.append("\n");
            rowDataCommandRequest.insert(0, "$");

            rowDataCommand.setRequest(rowDataCommandRequest.toString());

            StringBuilder rowDataCommandSuccessResponse = new StringBuilder();
            rowDataCommandSuccessResponse.append("03010200");
            // Expected replies echo the zero-based row index in four hex digits, so index 300
            // gives "012C", then "Y" for success or "N" for error.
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

    private String getCRC32(String data) {
        // Uses the platform default charset for the bytes the CRC runs over.
        byte[] bytes = data.getBytes();
        Checksum checksum = new CRC32();
        checksum.update(bytes, 0, bytes.length);
        long crcValue = checksum.getValue();
        // The unsigned 32-bit CRC is padded to eight uppercase hex digits.
        return String.format("%08X", crcValue);
    }

    public boolean update() {
        // At the last command this returns false and leaves every field as it is.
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

    public int getUploadProgress() {
        // Floors the percentage: 5 commands at index 4 give 80, the highest value reachable; an
        // empty list throws ArithmeticException from the division by zero.
        return (commandIndex * 100) / commandList.size();
    }
}
