/*
 * Stand-in for the remote permit APIs that ApiPermitSourceAdapter.fetch reads (permit sources of
 * type API, endpoint_or_location = http://127.0.0.1:8093/sources/{name}). GET /sources/{name}
 * answers the JSON array of permit records in {dataDir}/{name}.json (objects shaped like
 * RawPermitRecord, ISO dates); HEAD on the same path, as sent by the source "validate" check,
 * answers the same status without a body. Unknown names give 404, other methods 405.
 * Run from the repo root: java stubs/PermitApiStub.java [port=8093] [dataDir=stubs/permit-api]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PermitApiStub {

    private static final Pattern SOURCE = Pattern.compile("^/sources/([A-Za-z0-9_-]{1,64})$");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8093;
        Path dataDir = Path.of(args.length > 1 ? args[1] : "stubs/permit-api");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> handle(exchange, dataDir));
        server.start();
        System.out.println("Permit API stub on http://127.0.0.1:" + port + "/sources/{name} serving " + dataDir);
    }

    private static void handle(HttpExchange exchange, Path dataDir) throws IOException {
        try (exchange) {
            String method = exchange.getRequestMethod();
            if (!"GET".equals(method) && !"HEAD".equals(method)) {
                exchange.getResponseHeaders().set("Allow", "GET, HEAD");
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            Matcher matcher = SOURCE.matcher(exchange.getRequestURI().getPath());
            Path file = matcher.matches() ? dataDir.resolve(matcher.group(1) + ".json") : null;
            if (file == null || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            if ("HEAD".equals(method)) {
                exchange.sendResponseHeaders(200, -1);
                return;
            }
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
    }
}
