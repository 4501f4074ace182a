package obrevia.ie.firmwareupdater.stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the firmware server, which is not here: a small HTTP server on this machine that
 * answers a POST to the app's firmware list URL with the JSON list of the firmware text files in
 * its folder (stubs/firmware): the title from each file's name, the data from its content.
 */
public class FirmwareServer {

    public static final File FIRMWARE_FOLDER = new File("stubs/firmware");

    private final HttpServer httpServer;

    private FirmwareServer(HttpServer httpServer) {
        this.httpServer = httpServer;
    }

    public static FirmwareServer start(String url, File folder) throws IOException {
        URI uri = URI.create(url);
        HttpServer httpServer = HttpServer.create(new InetSocketAddress("localhost", uri.getPort()), 0);
        httpServer.createContext(uri.getPath(), exchange -> answer(exchange, folder));
        httpServer.start();
        return new FirmwareServer(httpServer);
    }

    public void stop() {
        httpServer.stop(0);
    }

    private static void answer(HttpExchange exchange, File folder) throws IOException {
        byte[] body = new byte[0];
        int status = 405;
        exchange.getRequestBody().readAllBytes();
        if ("POST".equals(exchange.getRequestMethod())) {
            File[] files = folder.listFiles((dir, name) -> name.endsWith(".txt"));
            Arrays.sort(files);
            List<Map<String, String>> firmwareList = new ArrayList<>();
            for (File file : files) {
                Map<String, String> firmware = new LinkedHashMap<>();
                firmware.put("title", file.getName().substring(0, file.getName().length() - 4));
                firmware.put("data", new String(Files.readAllBytes(file.toPath())));
                firmwareList.add(firmware);
            }
            body = new ObjectMapper().writeValueAsBytes(firmwareList);
            status = 200;
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
