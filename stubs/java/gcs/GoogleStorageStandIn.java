/*
 * Stand-in for Google Cloud Storage (which can't be reached from here): a small server on loopback
 * that keeps buckets and objects in memory and answers the JSON API requests that ProviderGoogle's
 * calls make through google-cloud-storage: bucket get, insert and delete; object upload (multipart
 * and resumable), metadata and media get with a byte range, list with prefix, delimiter, page token
 * and page size, delete (also in a batch), compose and rewrite; and the OAuth token endpoint that a
 * service-account key's token_uri names. Requests must carry a token it gave out.
 */
package gcs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32C;
import java.util.zip.GZIPInputStream;

public class GoogleStorageStandIn {

    private static class StoredObject {
        final String bucket;
        final String name;
        final byte[] data;
        final long generation;
        final String storageClass;
        final String created = Instant.now().toString();

        StoredObject(String bucket, String name, byte[] data, long generation, String storageClass) {
            this.bucket = bucket;
            this.name = name;
            this.data = data;
            this.generation = generation;
            this.storageClass = storageClass == null ? "STANDARD" : storageClass;
        }

        JsonObject json() {
            JsonObject o = new JsonObject();
            o.addProperty("kind", "storage#object");
            o.addProperty("id", bucket + "/" + name + "/" + generation);
            o.addProperty("name", name);
            o.addProperty("bucket", bucket);
            o.addProperty("generation", Long.toString(generation));
            o.addProperty("metageneration", "1");
            o.addProperty("contentType", "application/octet-stream");
            o.addProperty("storageClass", storageClass);
            o.addProperty("size", Integer.toString(data.length));
            o.addProperty("crc32c", crc32c(data));
            o.addProperty("md5Hash", md5(data));
            o.addProperty("etag", crc32c(data) + generation);
            o.addProperty("timeCreated", created);
            o.addProperty("updated", created);
            return o;
        }
    }

    private static class Upload {
        final String bucket;
        final JsonObject metadata;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();

        Upload(String bucket, JsonObject metadata) {
            this.bucket = bucket;
            this.metadata = metadata;
        }
    }

    /** A response, written to the exchange or into a batch answer. */
    private static class Answer {
        final int status;
        final Map<String, String> headers = new HashMap<String, String>();
        final byte[] body;

        Answer(int status, byte[] body) {
            this.status = status;
            this.body = body;
        }

        Answer(int status, JsonElement json) {
            this(status, json.toString().getBytes(StandardCharsets.UTF_8));
            headers.put("Content-Type", "application/json; charset=UTF-8");
        }

        Answer header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    private static class Fault extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Fault(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final Map<String, TreeMap<String, StoredObject>> buckets = new TreeMap<String, TreeMap<String, StoredObject>>();
    private final Map<String, Upload> uploads = new ConcurrentHashMap<String, Upload>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private long lastGeneration = System.currentTimeMillis() * 1000;
    private final HttpServer server;

    public GoogleStorageStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getEndpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** A service-account key with a new RSA key, in the JSON form GoogleClientManager reads; its token_uri names this stand-in. */
    public String serviceAccountKey() throws NoSuchAlgorithmException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        String pem = "-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded())
                + "\n-----END PRIVATE KEY-----\n";
        JsonObject json = new JsonObject();
        json.addProperty("type", "service_account");
        json.addProperty("project_id", "test-project");
        json.addProperty("private_key_id", "test-key-1");
        json.addProperty("private_key", pem);
        json.addProperty("client_email", "tester@test-project.iam.gserviceaccount.com");
        json.addProperty("client_id", "1");
        json.addProperty("token_uri", getEndpoint() + "/token");
        return json.toString();
    }

    /** Arguments: PORT KEYFILE. Starts the stand-in on loopback, writes a key for it to KEYFILE, and runs until it is stopped. */
    public static void main(String[] args) throws Exception {
        GoogleStorageStandIn standIn = new GoogleStorageStandIn(Integer.parseInt(args[0]));
        standIn.start();
        Files.writeString(Path.of(args[1]), standIn.serviceAccountKey());
        System.out.println("Google Cloud Storage stand-in at " + standIn.getEndpoint() + ", key in " + args[1]);
    }

    static String crc32c(byte[] data) {
        CRC32C crc = new CRC32C();
        crc.update(data);
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    static String md5(byte[] data) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            byte[] body = ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))
                    ? new GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody()).readAllBytes();
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            answer = answer(exchange.getRequestMethod(), exchange.getRequestURI(), authorization, exchange.getRequestHeaders().getFirst("Content-Type"),
                    exchange.getRequestHeaders().getFirst("Content-Range"), exchange.getRequestHeaders().getFirst("Range"), body);
        } catch (RuntimeException e) {
            answer = error(e);
        }
        answer.headers.forEach((name, value) -> exchange.getResponseHeaders().add(name, value));
        exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer.body);
        }
    }

    private static Answer error(RuntimeException e) {
        int status = e instanceof Fault ? ((Fault) e).status : 400;
        JsonObject reason = new JsonObject();
        reason.addProperty("message", String.valueOf(e.getMessage()));
        reason.addProperty("reason", status == 404 ? "notFound" : status == 409 ? "conflict" : status == 401 ? "authError" : "invalid");
        JsonArray errors = new JsonArray();
        errors.add(reason);
        JsonObject error = new JsonObject();
        error.addProperty("code", status);
        error.addProperty("message", String.valueOf(e.getMessage()));
        error.add("errors", errors);
        JsonObject json = new JsonObject();
        json.add("error", error);
        return new Answer(status, json);
    }

    private static Map<String, String> query(URI uri) {
        Map<String, String> query = new HashMap<String, String>();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                int eq = pair.indexOf('=');
                query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return query;
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    private synchronized Answer answer(String method, URI uri, String authorization, String contentType, String contentRange, String range, byte[] body) {
        Map<String, String> query = query(uri);
        List<String> path = new ArrayList<String>();
        for (String segment : uri.getRawPath().split("/")) {
            if (!segment.isEmpty()) {
                path.add(decode(segment));
            }
        }
        if (path.equals(Arrays.asList("token")) && method.equals("POST")) {
            return token(new String(body, StandardCharsets.UTF_8));
        }
        if (path.size() >= 2 && path.get(0).equals("batch")) {
            return batch(contentType, body, authorization);
        }
        if (authorization == null || !tokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
            throw new Fault(401, "No valid token");
        }
        if (path.size() >= 1 && (path.get(0).equals("upload") || path.get(0).equals("download"))) {
            path = path.subList(1, path.size());
        }
        if (path.size() < 3 || !path.get(0).equals("storage") || !path.get(1).equals("v1") || !path.get(2).equals("b")) {
            throw new Fault(404, "No such API: " + uri.getPath());
        }
        path = path.subList(3, path.size());
        if (path.isEmpty()) {
            return createBucket(JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject().get("name").getAsString());
        }
        String bucket = path.get(0);
        if (path.size() == 1) {
            return method.equals("DELETE") ? deleteBucket(bucket) : getBucket(bucket);
        }
        if (path.size() == 2 && method.equals("POST")) {
            return upload(bucket, query, contentType, body);
        }
        if (path.size() == 2 && method.equals("PUT")) {
            return resume(query.get("upload_id"), contentRange, body);
        }
        if (path.size() == 2) {
            return list(bucket, query);
        }
        String name = path.get(2);
        if (path.size() == 4 && path.get(3).equals("compose")) {
            return compose(bucket, name, JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject());
        }
        if (path.size() == 8 && path.get(3).equals("rewriteTo")) {
            return rewrite(object(bucket, name, query.get("sourceGeneration")), path.get(5), path.get(7),
                    body.length == 0 ? new JsonObject() : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject());
        }
        StoredObject object = object(bucket, name, query.get("generation"));
        if (method.equals("DELETE")) {
            objects(bucket).remove(name);
            return new Answer(204, new byte[0]);
        }
        return "media".equals(query.get("alt")) ? media(object, range) : new Answer(200, object.json());
    }

    private Answer token(String form) {
        if (!form.contains("assertion=")) {
            throw new Fault(400, "No assertion");
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        JsonObject json = new JsonObject();
        json.addProperty("access_token", token);
        json.addProperty("token_type", "Bearer");
        json.addProperty("expires_in", 3600);
        return new Answer(200, json);
    }

    private TreeMap<String, StoredObject> objects(String bucket) {
        TreeMap<String, StoredObject> objects = buckets.get(bucket);
        if (objects == null) {
            throw new Fault(404, "No such bucket: " + bucket);
        }
        return objects;
    }

    private StoredObject object(String bucket, String name, String generation) {
        StoredObject object = objects(bucket).get(name);
        if (object == null || (generation != null && Long.parseLong(generation) != object.generation)) {
            throw new Fault(404, "No such object: " + bucket + "/" + name);
        }
        return object;
    }

    private static JsonObject bucketJson(String bucket) {
        JsonObject json = new JsonObject();
        json.addProperty("kind", "storage#bucket");
        json.addProperty("id", bucket);
        json.addProperty("name", bucket);
        json.addProperty("storageClass", "STANDARD");
        return json;
    }

    private Answer getBucket(String bucket) {
        objects(bucket);
        return new Answer(200, bucketJson(bucket));
    }

    private Answer createBucket(String bucket) {
        if (buckets.containsKey(bucket)) {
            throw new Fault(409, "Bucket exists: " + bucket);
        }
        buckets.put(bucket, new TreeMap<String, StoredObject>());
        return new Answer(200, bucketJson(bucket));
    }

    private Answer deleteBucket(String bucket) {
        if (!objects(bucket).isEmpty()) {
            throw new Fault(409, "Bucket not empty: " + bucket);
        }
        buckets.remove(bucket);
        return new Answer(204, new byte[0]);
    }

    private StoredObject store(String bucket, JsonObject metadata, byte[] data) {
        String name = metadata.get("name").getAsString();
        objects(bucket);
        StoredObject object = new StoredObject(bucket, name, data, ++lastGeneration,
                metadata.has("storageClass") ? metadata.get("storageClass").getAsString() : null);
        objects(bucket).put(name, object);
        return object;
    }

    private Answer upload(String bucket, Map<String, String> query, String contentType, byte[] body) {
        String type = query.get("uploadType");
        if ("resumable".equals(type)) {
            JsonObject metadata = body.length == 0 ? new JsonObject() : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            if (query.containsKey("name")) {
                metadata.addProperty("name", query.get("name"));
            }
            objects(bucket);
            String id = UUID.randomUUID().toString();
            uploads.put(id, new Upload(bucket, metadata));
            return new Answer(200, new byte[0]).header("Location", getEndpoint() + "/upload/storage/v1/b/" + bucket + "/o?uploadType=resumable&upload_id=" + id);
        }
        if ("multipart".equals(type)) {
            List<byte[]> parts = multipart(contentType, body);
            JsonObject metadata = JsonParser.parseString(new String(body(parts.get(0)), StandardCharsets.UTF_8)).getAsJsonObject();
            return new Answer(200, store(bucket, metadata, body(parts.get(1))).json());
        }
        JsonObject metadata = new JsonObject();
        metadata.addProperty("name", query.get("name"));
        return new Answer(200, store(bucket, metadata, body).json());
    }

    /** A chunk of a resumable upload; the last one, whose range names the total, makes the object. */
    private Answer resume(String id, String contentRange, byte[] body) {
        Upload upload = uploads.get(id);
        if (upload == null) {
            throw new Fault(404, "No such upload: " + id);
        }
        upload.data.write(body, 0, body.length);
        String total = contentRange == null ? null : contentRange.substring(contentRange.indexOf('/') + 1);
        if (total != null && !total.equals("*") && Long.parseLong(total) == upload.data.size()) {
            uploads.remove(id);
            return new Answer(200, store(upload.bucket, upload.metadata, upload.data.toByteArray()).json());
        }
        Answer answer = new Answer(308, new byte[0]);
        return upload.data.size() == 0 ? answer : answer.header("Range", "bytes=0-" + (upload.data.size() - 1));
    }

    private Answer media(StoredObject object, String range) {
        int from = 0;
        int to = object.data.length - 1;
        if (range != null && range.startsWith("bytes=")) {
            String[] bounds = range.substring(6).split("-", -1);
            from = Integer.parseInt(bounds[0]);
            if (!bounds[1].isEmpty()) {
                to = Math.min(to, Integer.parseInt(bounds[1]));
            }
            if (from >= object.data.length && object.data.length > 0) {
                throw new Fault(416, "Range not satisfiable: " + range);
            }
        }
        Answer answer = new Answer(range == null ? 200 : 206, Arrays.copyOfRange(object.data, from, Math.max(from, to + 1)))
                .header("Content-Type", "application/octet-stream")
                .header("x-goog-generation", Long.toString(object.generation))
                .header("x-goog-metageneration", "1")
                .header("x-goog-stored-content-length", Integer.toString(object.data.length))
                .header("x-goog-hash", "crc32c=" + crc32c(object.data) + ",md5=" + md5(object.data));
        return range == null ? answer : answer.header("Content-Range", "bytes " + from + "-" + to + "/" + object.data.length);
    }

    private Answer list(String bucket, Map<String, String> query) {
        String prefix = query.getOrDefault("prefix", "");
        String delimiter = query.get("delimiter");
        int max = query.containsKey("maxResults") ? Integer.parseInt(query.get("maxResults")) : 1000;
        String after = query.get("pageToken");
        JsonArray items = new JsonArray();
        Set<String> prefixes = new TreeSet<String>();
        String next = null;
        for (StoredObject object : objects(bucket).tailMap(after == null ? "" : after, after == null).values()) {
            if (!object.name.startsWith(prefix)) {
                continue;
            }
            if (items.size() + prefixes.size() == max) {
                next = object.name;
                break;
            }
            int cut = delimiter == null ? -1 : object.name.indexOf(delimiter, prefix.length());
            if (cut >= 0) {
                prefixes.add(object.name.substring(0, cut + delimiter.length()));
            } else {
                items.add(object.json());
            }
        }
        JsonObject json = new JsonObject();
        json.addProperty("kind", "storage#objects");
        json.add("items", items);
        JsonArray prefixArray = new JsonArray();
        prefixes.forEach(prefixArray::add);
        json.add("prefixes", prefixArray);
        if (next != null) {
            json.addProperty("nextPageToken", objects(bucket).lowerKey(next));
        }
        return new Answer(200, json);
    }

    private Answer compose(String bucket, String name, JsonObject request) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (JsonElement source : request.getAsJsonArray("sourceObjects")) {
            JsonObject s = source.getAsJsonObject();
            byte[] bytes = object(bucket, s.get("name").getAsString(), s.has("generation") ? s.get("generation").getAsString() : null).data;
            data.write(bytes, 0, bytes.length);
        }
        JsonObject metadata = request.has("destination") ? request.getAsJsonObject("destination") : new JsonObject();
        metadata.addProperty("name", name);
        return new Answer(200, store(bucket, metadata, data.toByteArray()).json());
    }

    private Answer rewrite(StoredObject source, String bucket, String name, JsonObject metadata) {
        metadata.addProperty("name", name);
        if (!metadata.has("storageClass")) {
            metadata.addProperty("storageClass", source.storageClass);
        }
        StoredObject object = store(bucket, metadata, source.data);
        JsonObject json = new JsonObject();
        json.addProperty("kind", "storage#rewriteResponse");
        json.addProperty("totalBytesRewritten", Integer.toString(object.data.length));
        json.addProperty("objectSize", Integer.toString(object.data.length));
        json.addProperty("done", true);
        json.add("resource", object.json());
        return new Answer(200, json);
    }

    /** The parts of a multipart body, each with its headers. */
    private static List<byte[]> multipart(String contentType, byte[] body) {
        String boundary = "--" + contentType.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        List<byte[]> parts = new ArrayList<byte[]>();
        int start = text.indexOf(boundary);
        while (start >= 0) {
            int from = text.indexOf("\r\n", start) + 2;
            int end = text.indexOf("\r\n" + boundary, from);
            if (text.startsWith("--", start + boundary.length()) || end < 0) {
                break;
            }
            parts.add(Arrays.copyOfRange(body, from, end));
            start = end + 2;
        }
        return parts;
    }

    /** What follows the headers of a part. */
    private static byte[] body(byte[] part) {
        String text = new String(part, StandardCharsets.ISO_8859_1);
        return Arrays.copyOfRange(part, text.indexOf("\r\n\r\n") + 4, part.length);
    }

    /** A batch: each part is a request of its own, answered in a part of the answer. */
    private Answer batch(String contentType, byte[] body, String batchAuthorization) {
        String boundary = "batch_" + UUID.randomUUID();
        StringBuilder out = new StringBuilder();
        int n = 0;
        for (byte[] part : multipart(contentType, body)) {
            String request = new String(body(part), StandardCharsets.UTF_8);
            String[] lines = request.split("\r\n");
            String[] requestLine = lines[0].split(" ");
            String authorization = batchAuthorization;
            for (String line : lines) {
                if (line.toLowerCase().startsWith("authorization:")) {
                    authorization = line.substring(line.indexOf(':') + 1).trim();
                }
            }
            Answer answer;
            try {
                answer = answer(requestLine[0], URI.create(requestLine[1]), authorization, null, null, null, new byte[0]);
            } catch (RuntimeException e) {
                answer = error(e);
            }
            out.append("--").append(boundary).append("\r\nContent-Type: application/http\r\nContent-ID: response-").append(++n).append("\r\n\r\n");
            out.append("HTTP/1.1 ").append(answer.status).append(answer.status < 300 ? " OK" : " Error").append("\r\n");
            answer.headers.forEach((name, value) -> out.append(name).append(": ").append(value).append("\r\n"));
            out.append("Content-Length: ").append(answer.body.length).append("\r\n\r\n");
            out.append(new String(answer.body, StandardCharsets.UTF_8)).append("\r\n");
        }
        out.append("--").append(boundary).append("--\r\n");
        return new Answer(200, out.toString().getBytes(StandardCharsets.UTF_8)).header("Content-Type", "multipart/mixed; boundary=" + boundary);
    }
}
