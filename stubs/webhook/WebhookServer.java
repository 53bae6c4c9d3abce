// Stand-in for the app's n8n webhook server (n8n can't be had here). It serves, under /webhook on
// this machine:
// - POST sync-fcm-topic {fcm_token, user_id, username}: the user's topics come from a small file,
//   read at each request, one line a user: "user_id: topic, topic". The answer subscribes them and
//   unsubscribes the topics this token was sent before that the user no longer has.
// - POST track-deeplink: keeps each event and prints it, one line each.
// Run: java stubs/webhook/WebhookServer.java [port, 8080] [topics file, stubs/webhook/topics.txt]
package webhook;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class WebhookServer {
    private static final Map<String, Set<String>> topicsSentToToken = new HashMap<>();
    private static final List<String> events = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path topicsFile = Path.of(args.length > 1 ? args[1] : "stubs/webhook/topics.txt");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/webhook/sync-fcm-topic", exchange -> {
            String body = read(exchange);
            String token = field(body, "fcm_token");
            if (token == null || token.isEmpty()) {
                answer(exchange, 400, "{\"error\":\"fcm_token is required\"}");
                return;
            }
            String userId = field(body, "user_id");
            Set<String> wanted = topicsOf(topicsFile, userId);
            Set<String> dropped;
            synchronized (topicsSentToToken) {
                dropped = new TreeSet<>(topicsSentToToken.getOrDefault(token, Set.of()));
                dropped.removeAll(wanted);
                topicsSentToToken.put(token, wanted);
            }
            System.out.println("sync-fcm-topic user " + userId + ": subscribe " + wanted + ", unsubscribe " + dropped);
            answer(exchange, 200, "{\"to_subscribe\":" + array(wanted) + ",\"to_unsubscribe\":" + array(dropped) + "}");
        });
        server.createContext("/webhook/track-deeplink", exchange -> {
            String event = read(exchange).replace('\n', ' ');
            synchronized (events) {
                events.add(event);
                System.out.println("track-deeplink #" + events.size() + " " + event);
            }
            answer(exchange, 200, "{\"received\":true}");
        });
        server.start();
        System.out.println("Webhook server on http://localhost:" + port + "/webhook, topics from " + topicsFile);
    }

    private static Set<String> topicsOf(Path file, String userId) throws IOException {
        for (String line : Files.readAllLines(file)) {
            String[] parts = line.split(":", 2);
            if (parts.length == 2 && parts[0].trim().equals(userId)) {
                return Pattern.compile(",").splitAsStream(parts[1]).map(String::trim)
                        .filter(t -> !t.isEmpty()).collect(Collectors.toCollection(TreeSet::new));
            }
        }
        return new TreeSet<>();
    }

    /** A string field of a flat JSON object, or null. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static String array(Set<String> items) {
        return items.stream().map(t -> "\"" + t + "\"").collect(Collectors.joining(",", "[", "]"));
    }

    private static String read(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
