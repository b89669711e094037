// Stand-in for the analytics service (config, tracking, concurrency, resume and balancer), not
// the real service: a small HTTP server on 127.0.0.1 that tests and the example start. It records
// each request it answers but the configuration's, in order, and keeps play times and concurrency
// sessions in memory.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class AnalyticsService {

    /** The paths HttpManager sends its hits to. */
    public static final List<String> TRACKING_PATHS = Arrays.asList("start", "joinTime", "pause",
            "resume", "bufferUnderrun", "seek", "error", "ping", "stop", "ads");

    /** A concurrency session counts as live while its pings come at least this often. */
    private static final long LIVE_MILLIS = 25000;

    /** One request the service received: its path without the leading slash and its query. */
    public static class Hit {
        public final String path;
        public final Map<String, String> params;

        Hit(String path, Map<String, String> params) {
            this.path = path;
            this.params = params;
        }

        @Override
        public String toString() {
            return path + " " + params;
        }
    }

    private final int pingSeconds;
    private final String[] cdnHosts;
    private final Random random = new Random();
    private final List<Hit> hits = new ArrayList<Hit>();
    private final Map<String, Long> playTimes = new HashMap<String, Long>();
    private final Map<String, Map<String, Long>> concurrencySessions = new HashMap<String, Map<String, Long>>();
    private HttpServer server;

    /**
     * @param pingSeconds the ping time the config answer gives
     * @param cdnHosts the hosts the balancer offers each resource on, in this order
     */
    public AnalyticsService(int pingSeconds, String... cdnHosts) {
        this.pingSeconds = pingSeconds;
        this.cdnHosts = cdnHosts;
    }

    /** Starts listening on 127.0.0.1 at the given port, or a free one when it is 0. */
    public AnalyticsService start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String host() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public String url(String path) {
        return "http://" + host() + "/" + path;
    }

    /** Every request answered so far but the configuration's, in arrival order. */
    public synchronized List<Hit> hits() {
        return new ArrayList<Hit>(hits);
    }

    /** The requests answered on one path, in arrival order. */
    public synchronized List<Hit> hits(String path) {
        List<Hit> result = new ArrayList<Hit>();
        for (Hit hit : hits) {
            if (hit.path.equals(path)) {
                result.add(hit);
            }
        }
        return result;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
        int status = 200;
        String body;
        if (path.equals("data")) {
            body = config();
        } else if (path.equals("cping")) {
            body = cping(params);
        } else if (path.equals("playTime")) {
            body = playTime(params);
        } else if (path.equals("resume") && params.containsKey("userId")) { // not the tracking hit
            body = resume(params);
        } else if (path.equals("balancer")) {
            body = balance(params);
        } else if (TRACKING_PATHS.contains(path)) {
            body = "";
        } else {
            status = 404;
            body = "";
        }
        if (status == 200 && !path.equals("data")) {
            synchronized (this) {
                hits.add(new Hit(path, params));
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** JSONP with a fresh view code, this server as the tracking host and the ping time. */
    private String config() {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            code.append((char) ('a' + random.nextInt(26)));
        }
        return "callback({\"q\":{\"c\":\"" + code + "\",\"h\":\"" + host() + "\",\"pt\":\""
                + pingSeconds + "\"}})\n";
    }

    /** "1" when more sessions than the maximum are live on the concurrency code, else "0". */
    private synchronized String cping(Map<String, String> params) {
        String code = params.get("concurrencyCode");
        int max = Integer.parseInt(params.get("concurrencyMaxCount"));
        long now = System.currentTimeMillis();
        Map<String, Long> sessions = concurrencySessions.get(code);
        if (sessions == null) {
            sessions = new HashMap<String, Long>();
            concurrencySessions.put(code, sessions);
        }
        sessions.put(params.get("concurrencySessionId"), now);
        sessions.values().removeIf(lastPing -> now - lastPing > LIVE_MILLIS);
        return sessions.size() > max ? "1" : "0";
    }

    /** Keeps the last play time of a user and content; -1 clears it. */
    private synchronized String playTime(Map<String, String> params) {
        String key = params.get("userId") + "/" + params.get("contentId");
        long time = Long.parseLong(params.get("playTime"));
        if (time == -1) {
            playTimes.remove(key);
        } else {
            playTimes.put(key, time);
        }
        return "";
    }

    /** The kept play time of a user and content, or "null". */
    private synchronized String resume(Map<String, String> params) {
        Long time = playTimes.get(params.get("userId") + "/" + params.get("contentId"));
        return time == null ? "null" : time.toString();
    }

    /** The resource's path on each CDN host, as a JSON array; empty for an invalid request. */
    private String balance(Map<String, String> params) {
        URL resource;
        try {
            resource = new URL(params.get("resource"));
        } catch (MalformedURLException | NullPointerException e) {
            return "";
        }
        if (!"balance".equals(params.get("type"))) {
            return "";
        }
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < cdnHosts.length; i++) {
            if (i > 0) {
                json.append(',');
            }
            json.append('"').append(resource.getProtocol()).append("://").append(cdnHosts[i])
                    .append(resource.getFile()).append('"');
        }
        return json.append(']').toString();
    }

    private static Map<String, String> parseQuery(String query) throws UnsupportedEncodingException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return params;
    }
}
