// Stand-in for Google sign-in and Google Drive v3, which can't be had here: a small JDK-only server
// for the calls the program makes and no more. Start: java GoogleDriveStandIn.java PORT DIR [QUOTA_BYTES]
// Uploaded bytes are stored under DIR; file metadata and tokens live in memory, so a restarted
// stand-in knows none of the tokens it issued before.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class GoogleDriveStandIn {

    private static final long MAX_UPLOAD_SIZE = 5L * 1024 * 1024 * 1024 * 1024;
    // Short, so that a token stored by the program is refreshed at its next run, as Google's are.
    private static final int TOKEN_LIFETIME_SECONDS = 300;

    private final int port;
    private final Path dir;
    private final long quota;
    private final Map<String, Map<String, Object>> files = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> uploads = new HashMap<>();
    private final List<String> codes = new ArrayList<>();
    private final List<String> refreshTokens = new ArrayList<>();
    private final List<String> accessTokens = new ArrayList<>();

    GoogleDriveStandIn(int port, Path dir, long quota) {
        this.port = port;
        this.dir = dir;
        this.quota = quota;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path dir = Files.createDirectories(Path.of(args[1]));
        long quota = args.length > 2 ? Long.parseLong(args[2]) : 15L * 1024 * 1024 * 1024;
        new GoogleDriveStandIn(port, dir, quota).start();
        System.out.println("Google Drive stand-in on http://localhost:" + port + "/ storing under " + dir + ", quota " + quota + " bytes");
    }

    void start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception ex) {
                ex.printStackTrace();
                send(exchange, 500, error(500, String.valueOf(ex)));
            }
        });
        server.start();
    }

    private synchronized void handle(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        System.out.println(method + " " + exchange.getRequestURI());
        if (path.equals("/o/oauth2/auth")) {
            authorize(exchange, query);
            return;
        }
        if (path.equals("/token")) {
            token(exchange, form(new String(read(exchange), StandardCharsets.UTF_8)));
            return;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        // An access token stays valid for as long as this server runs, unlike Google's, which are
        // refused once their expires_in has passed.
        if (authorization == null || !accessTokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
            send(exchange, 401, error(401, "Request had invalid authentication credentials."));
            return;
        }
        if (path.equals("/drive/v3/about") && method.equals("GET")) {
            long usage = files.values().stream().mapToLong(file -> Long.parseLong((String) file.getOrDefault("size", "0"))).sum();
            send(exchange, 200, json(Map.of("kind", "drive#about", "maxUploadSize", String.valueOf(MAX_UPLOAD_SIZE),
                    "storageQuota", Map.of("limit", String.valueOf(quota), "usage", String.valueOf(usage)))));
        } else if (path.equals("/drive/v3/files") && method.equals("GET")) {
            list(exchange, query.getOrDefault("q", ""));
        } else if (path.equals("/drive/v3/files") && method.equals("POST")) {
            // Responses carry the whole stored metadata whatever the fields parameter asks for.
            // Drive v3 returns only the requested fields, or just kind, id, name and mimeType when
            // none are named.
            send(exchange, 200, json(newFile(body(exchange))));
        } else if (path.equals("/upload/drive/v3/files") && method.equals("POST")) {
            String uploadId = UUID.randomUUID().toString();
            Map<String, Object> upload = new HashMap<>(Map.of("metadata", body(exchange), "received", 0L));
            uploads.put(uploadId, upload);
            exchange.getResponseHeaders().add("Location", "http://localhost:" + port + "/upload/drive/v3/files?uploadType=resumable&upload_id=" + uploadId);
            send(exchange, 200, "");
        } else if (path.equals("/upload/drive/v3/files") && method.equals("PUT") && uploads.containsKey(query.get("upload_id"))) {
            // Chunks are stored whatever their size. Drive refuses an upload beyond the storage
            // quota, but this server reports the quota only through about.
            chunk(exchange, query.get("upload_id"));
        } else if (path.matches("/drive/v3/files/[^/]+") && method.equals("DELETE") && files.containsKey(id(path))) {
            files.remove(id(path));
            Files.deleteIfExists(dir.resolve(id(path)));
            send(exchange, 204, null);
        } else if (path.matches("/drive/v3/files/[^/]+/permissions") && method.equals("POST") && files.containsKey(id(path))) {
            Map<String, String> permission = body(exchange);
            files.get(id(path)).put("shared", true);
            send(exchange, 200, json(Map.of("kind", "drive#permission", "id", permission.get("type") + "WithLink",
                    "type", permission.get("type"), "role", permission.get("role"))));
        } else {
            send(exchange, 404, error(404, "Not found: " + method + " " + path));
        }
    }

    private static String id(String path) {
        return path.split("/")[4];
    }

    private void authorize(HttpExchange exchange, Map<String, String> query) throws IOException {
        // Google first shows a consent page and checks the client and redirect URI. Here the
        // redirect comes at once, with a fresh single-use code.
        String code = UUID.randomUUID().toString();
        codes.add(code);
        String location = query.get("redirect_uri") + "?code=" + code
                + (query.containsKey("state") ? "&state=" + URLEncoder.encode(query.get("state"), StandardCharsets.UTF_8) : "");
        exchange.getResponseHeaders().add("Location", location);
        send(exchange, 302, "");
    }

    private void token(HttpExchange exchange, Map<String, String> params) throws IOException {
        boolean byCode = "authorization_code".equals(params.get("grant_type")) && codes.remove(params.get("code"));
        boolean byRefresh = "refresh_token".equals(params.get("grant_type")) && refreshTokens.contains(params.get("refresh_token"));
        if (!byCode && !byRefresh) {
            send(exchange, 400, json(Map.of("error", "invalid_grant", "error_description", "Token has been expired or revoked.")));
            return;
        }
        String accessToken = UUID.randomUUID().toString();
        accessTokens.add(accessToken);
        Map<String, Object> response = new LinkedHashMap<>(Map.of("access_token", accessToken, "token_type", "Bearer",
                "expires_in", TOKEN_LIFETIME_SECONDS));
        if (byCode) {
            String refreshToken = UUID.randomUUID().toString();
            refreshTokens.add(refreshToken);
            response.put("refresh_token", refreshToken);
        }
        send(exchange, 200, json(response));
    }

    /**
     * The q forms the program sends: conditions joined by "and", each of name='x', mimeType='x',
     * 'id' in parents, or trashed = false.
     */
    private void list(HttpExchange exchange, String q) throws IOException {
        Matcher condition = Pattern.compile("(\\w+)\\s*=\\s*'((?:[^'\\\\]|\\\\.)*)'|'((?:[^'\\\\]|\\\\.)*)'\\s+in\\s+parents|trashed\\s*=\\s*false").matcher(q);
        // A condition in another form, such as contains or an or, is skipped here, while Drive
        // would apply it. trashed = false matches but filters nothing, as nothing is ever trashed.
        List<Map<String, Object>> found = new ArrayList<>(files.values());
        while (condition.find()) {
            String field = condition.group(1);
            String parent = condition.group(3);
            if (field != null) {
                String value = unescape(condition.group(2));
                found.removeIf(file -> !value.equals(file.get(field)));
            } else if (parent != null) {
                found.removeIf(file -> !((List<?>) file.get("parents")).contains(unescape(parent)));
            }
        }
        send(exchange, 200, json(Map.of("kind", "drive#fileList", "files", found)));
    }

    private void chunk(HttpExchange exchange, String uploadId) throws Exception {
        Map<String, Object> upload = uploads.get(uploadId);
        Path part = dir.resolve(uploadId + ".part");
        byte[] bytes = read(exchange);
        Files.write(part, bytes, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        long received = (Long) upload.get("received") + bytes.length;
        upload.put("received", received);
        // Content-Range: bytes FIRST-LAST/TOTAL, or bytes */TOTAL; the total is * while unknown
        Matcher range = Pattern.compile("/(\\d+|\\*)$").matcher(exchange.getRequestHeaders().getFirst("Content-Range"));
        if (!range.find() || range.group(1).equals("*") || received < Long.parseLong(range.group(1))) {
            exchange.getResponseHeaders().add("Range", "bytes=0-" + (received - 1));
            send(exchange, 308, "");
            return;
        }
        uploads.remove(uploadId);
        @SuppressWarnings("unchecked")
        Map<String, Object> file = newFile((Map<String, String>) upload.get("metadata"));
        Files.move(part, dir.resolve((String) file.get("id")));
        file.put("size", String.valueOf(received));
        file.put("md5Checksum", HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(dir.resolve((String) file.get("id"))))));
        send(exchange, 200, json(file));
    }

    private Map<String, Object> newFile(Map<String, String> metadata) {
        String id = UUID.randomUUID().toString().replace("-", "");
        Map<String, Object> file = new LinkedHashMap<>();
        file.put("kind", "drive#file");
        file.put("id", id);
        file.put("name", metadata.get("name"));
        file.put("mimeType", metadata.getOrDefault("mimeType", "application/octet-stream"));
        file.put("parents", metadata.containsKey("parents") ? List.of(metadata.get("parents")) : List.of("root"));
        file.put("webViewLink", "http://localhost:" + port + "/file/" + id + "/view");
        files.put(id, file);
        return file;
    }

    /**
     * The JSON bodies the program sends are flat: string fields, and parents as a list of one id.
     */
    private static Map<String, String> body(HttpExchange exchange) throws IOException {
        String text = new String(read(exchange), StandardCharsets.UTF_8);
        Map<String, String> values = new HashMap<>();
        Matcher field = Pattern.compile("\"(\\w+)\"\\s*:\\s*\\[?\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(text);
        while (field.find()) {
            values.put(field.group(1), unescape(field.group(2)));
        }
        return values;
    }

    /**
     * The client gzips what it sends unless told not to.
     */
    private static byte[] read(HttpExchange exchange) throws IOException {
        boolean gzip = "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"));
        return (gzip ? new GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody()).readAllBytes();
    }

    private static String unescape(String text) {
        return text.replaceAll("\\\\(.)", "$1");
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] parts = pair.split("=", 2);
                values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    private static String error(int code, String message) {
        return json(Map.of("error", Map.of("code", code, "message", message)));
    }

    private static String json(Object value) {
        if (value instanceof Map<?, ?> map) {
            List<String> members = new ArrayList<>();
            map.forEach((key, member) -> members.add(json(key) + ":" + json(member)));
            return "{" + String.join(",", members) + "}";
        }
        if (value instanceof List<?> list) {
            List<String> items = new ArrayList<>();
            list.forEach(item -> items.add(json(item)));
            return "[" + String.join(",", items) + "]";
        }
        if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        return "\"" + value.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (!body.isEmpty()) {
            exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
