/*
 * Stand-in for the GCM push server, which cannot be had here: a JDK HTTP server on 127.0.0.1 that
 * answers GCM's plain-text protocol. It knows one API key and the registration ids that count as
 * registered, and records (and prints) what each registered device received.
 */
package host;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class GcmServer implements AutoCloseable {

    /** One entry per delivery: the registration id, then the data fields it carried. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    private final HttpServer server;

    public GcmServer(final String apiKey, final String... registeredIds) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/gcm/send", exchange -> {
            int code = 200;
            String answer;
            if (!("key=" + apiKey).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                code = 401;
                answer = "Unauthorized";
            } else {
                Map<String, String> data = new TreeMap<String, String>();
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                for (String field : body.split("&")) {
                    String[] pair = field.split("=", 2);
                    data.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
                }
                String id = data.remove("registration_id");
                if (Arrays.asList(registeredIds).contains(id)) {
                    received.add(id + " " + data);
                    System.out.println("GCM stand-in delivered to " + id + " " + data);
                    answer = "id=" + received.size();
                } else {
                    answer = "Error=NotRegistered";
                }
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/gcm/send";
    }

    public void close() {
        server.stop(0);
    }
}
