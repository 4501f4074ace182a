/*
 * Converts JSON strings to objects through one shared Jackson ObjectMapper, turning parse failures
 * into unchecked exceptions after printing them.
 */
package obrevia.ie.firmwareupdater.Http;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;

public class ResponseParser {

    /**
     * Created once and reused by every parse call, so changing its configuration through
     * defaultMapper affects all of them.
     */
    private static ObjectMapper sObjectMapper = new ObjectMapper();

    public static <T> T parseJson(String data, Class<T> clazz) {
        try {
            return defaultMapper().readValue(data, clazz);
        } catch (IOException e) {
            e.printStackTrace();
            // Wraps the IOException so callers need no throws clause but still see the cause.
            throw new RuntimeException(e);
        }
    }

    /**
     * Takes a TypeReference because a Class cannot carry the list's element type, which erasure
     * would lose.
     */
    public static <T> ArrayList<T> parseJsonList(String data, TypeReference<ArrayList<T>> typeReference) {
        try {
            return defaultMapper().readValue(data, typeReference);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }


    public static ObjectMapper defaultMapper() {
        return sObjectMapper;
    }
}
