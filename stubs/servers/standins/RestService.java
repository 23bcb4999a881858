package standins;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the app's REST service at api.example (a server that can't be had here): HTTP on 127.0.0.1
 * port 80. get_Fish_Records answers with the fish data file (500 when it can't be read); set_IRT_Reports
 * keeps the reports posted as a JSON array and answers how many it kept.
 */
public class RestService implements Closeable {
    private static final String PATH = "/RestService/RestServiceImpl.svc/";

    private final HttpServer server;
    private final List<JsonElement> reports = Collections.synchronizedList(new ArrayList<>());

    public RestService(Path fishData) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        server.createContext(PATH + "get_Fish_Records", exchange -> {
            try {
                reply(exchange, 200, Files.readAllBytes(fishData));
            } catch (IOException unreadable) {
                reply(exchange, 500, "{\"Error\":\"no fish data\"}".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext(PATH + "set_IRT_Reports", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            int kept = 0;
            for (JsonElement report : JsonParser.parseString(body).getAsJsonArray()) {
                reports.add(report);
                kept++;
            }
            reply(exchange, 200, ("{\"Saved\":" + kept + "}").getBytes(StandardCharsets.UTF_8));
        });
        server.start();
    }

    public List<JsonElement> reports() {
        return reports;
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
