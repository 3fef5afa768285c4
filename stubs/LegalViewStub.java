// Stand-in for LegalView's public document API (https://www.saas-legalview.fr/api/public/legalview),
// where La Clusaz publishes its urbanism notices. It serves the three GET routes that
// LegalViewDocumentClient calls, computed from a catalogue folder holding, per document, <id>.json
// (the document object, whose "_id" is <id>) and <id>.pdf:
//   GET /api/public/legalview/org/{org}/theme/{theme}?page=P&limit=L  one listing page
//   GET /api/public/legalview/{org}/document/{id}                      {"document": <id>.json}
//   GET /api/public/legalview/doc/{id}/file                            <id>.pdf as application/pdf
// The catalogue is read again for each request: the answers stay the same while the folder does,
// and a document removed from it is gone from the next listing.
// Run: java stubs/LegalViewStub.java [port] [catalogueDir]  (defaults 8092, stubs/legalview-catalogue)
// and set permit.collection.provider-base-url=http://127.0.0.1:8092.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class LegalViewStub {
    private static final String BASE = "/api/public/legalview/";

    record Document(String json, byte[] pdf) {
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8092;
        Path catalogueDir = Path.of(args.length > 1 ? args[1] : "stubs/legalview-catalogue");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(BASE, exchange -> {
            try {
                handle(exchange, load(catalogueDir));
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("LegalView stand-in on http://127.0.0.1:" + port + " serving " + catalogueDir);
    }

    /** Sorted by id, so pages keep the same order on every pass. */
    private static TreeMap<String, Document> load(Path dir) throws IOException {
        TreeMap<String, Document> catalogue = new TreeMap<>();
        try (Stream<Path> files = Files.list(dir)) {
            for (Path file : files.filter(f -> f.getFileName().toString().endsWith(".json")).toList()) {
                String name = file.getFileName().toString();
                String id = name.substring(0, name.length() - ".json".length());
                String json = Files.readString(file, StandardCharsets.UTF_8).strip();
                Path pdf = dir.resolve(id + ".pdf");
                if (!Pattern.compile("\"_id\"\\s*:\\s*\"" + Pattern.quote(id) + "\"").matcher(json).find()
                        || !Files.isRegularFile(pdf)) {
                    throw new IllegalStateException(name + " needs \"_id\": \"" + id + "\" and " + id + ".pdf");
                }
                catalogue.put(id, new Document(json, Files.readAllBytes(pdf)));
            }
        }
        return catalogue;
    }

    private static void handle(HttpExchange exchange, TreeMap<String, Document> catalogue) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "application/json", error("method not allowed"));
            return;
        }
        String[] segments = exchange.getRequestURI().getRawPath().substring(BASE.length()).split("/", -1);
        for (int i = 0; i < segments.length; i++) {
            segments[i] = URLDecoder.decode(segments[i].replace("+", "%2B"), StandardCharsets.UTF_8);
        }
        if (segments.length == 4 && segments[0].equals("org") && segments[2].equals("theme")) {
            listing(exchange, catalogue, segments[3]);
            return;
        }
        Document document = segments.length != 3 ? null
                : segments[1].equals("document") ? catalogue.get(segments[2])
                : segments[0].equals("doc") && segments[2].equals("file") ? catalogue.get(segments[1]) : null;
        if (document == null) {
            send(exchange, 404, "application/json", error("not found"));
        } else if (segments[1].equals("document")) {
            send(exchange, 200, "application/json; charset=utf-8",
                    ("{\"document\":" + document.json() + "}").getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, "application/pdf", document.pdf());
        }
    }

    private static void listing(HttpExchange exchange, TreeMap<String, Document> catalogue, String theme)
            throws IOException {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        int page;
        int limit;
        try {
            page = Integer.parseInt(query.getOrDefault("page", "1"));
            limit = Integer.parseInt(query.getOrDefault("limit", "100"));
        } catch (NumberFormatException exception) {
            page = 0;
            limit = 0;
        }
        if (page < 1 || limit < 1 || limit > 100) {
            send(exchange, 400, "application/json", error("invalid page or limit"));
            return;
        }
        List<Document> all = new ArrayList<>(catalogue.values());
        int total = all.size();
        int totalPages = (total + limit - 1) / limit;
        int from = (int) Math.min((long) (page - 1) * limit, total);
        List<String> documents = all.subList(from, Math.min(from + limit, total)).stream()
                .map(Document::json).toList();
        String body = "{\"theme\":{\"_id\":\"" + escape(theme) + "\"},"
                + "\"pagination\":{\"page\":" + page + ",\"limit\":" + limit + ",\"total\":" + total
                + ",\"totalPages\":" + totalPages + ",\"hasMore\":" + (page < totalPages) + "},"
                + "\"documents\":[" + String.join(",", documents) + "]}";
        send(exchange, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length == 2 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    private static String escape(String value) {
        StringBuilder escaped = new StringBuilder();
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') {
                escaped.append('\\').append(c);
            } else if (c < 0x20) {
                escaped.append(String.format("\\u%04x", (int) c));
            } else {
                escaped.append(c);
            }
        }
        return escaped.toString();
    }

    private static byte[] error(String message) {
        return ("{\"error\":\"" + message + "\"}").getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }
}
