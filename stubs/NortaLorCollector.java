/*
 * Stand-in for the NortaLor collection server, which can't be had here (JDK only):
 * java stubs/NortaLorCollector.java PORT
 * Takes POSTs on 127.0.0.1, answers 401 to one without both appId and appKey headers, prints and
 * keeps each accepted payload, and answers with how many it holds from that app.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class NortaLorCollector {

    /** Each accepted payload as {appId, appKey, JSON body}. */
    public final BlockingQueue<String[]> received = new LinkedBlockingQueue<>();
    private final Map<String, Integer> counts = new ConcurrentHashMap<>();
    private final HttpServer server;

    public NortaLorCollector(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new NortaLorCollector(Integer.parseInt(args[0]));
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String appId = exchange.getRequestHeaders().getFirst("appId");
        String appKey = exchange.getRequestHeaders().getFirst("appKey");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 405;
        String answer = "{\"code\":405}";
        if (appId == null || appId.isEmpty() || appKey == null || appKey.isEmpty()) {
            status = 401;
            answer = "{\"code\":401}";
        } else if (exchange.getRequestMethod().equals("POST")) {
            status = 200;
            answer = "{\"code\":0,\"appId\":\"" + appId + "\",\"count\":" + counts.merge(appId, 1, Integer::sum) + "}";
            System.out.println(appId + " " + body);
            received.add(new String[] {appId, appKey, body});
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
