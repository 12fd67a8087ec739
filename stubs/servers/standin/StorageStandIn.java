// Stand-in for Cloud Storage and Google's OAuth token endpoint: an HTTPS server on 127.0.0.1:443 that
// speaks the part of the Storage JSON API that google-cloud-storage sends (resumable upload, object
// metadata, media download, customer-supplied encryption keys) and issues access tokens at POST /token.
// Objects live in memory; the JVM reaches it through -Djdk.net.hosts.file and trusts it through
// -Djavax.net.ssl.trustStore (see pom.xml).
package standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves uploads, metadata and media reads from in-memory maps. Every request except the token
 * request needs a token this server issued.
 */
public final class StorageStandIn {
	private static final ObjectMapper JSON = new ObjectMapper();
	private static final String KEY = "x-goog-encryption-key";

	/** An object: its metadata as the JSON API shows it, its bytes and its customer-supplied encryption key. */
	private static final class StoredObject {
		final Map<String, Object> resource;
		final byte[] data;
		final String key;

		StoredObject(Map<String, Object> resource, byte[] data, String key) {
			this.resource = resource;
			this.data = data;
			this.key = key;
		}
	}

	/** An upload session: the object's metadata, the bytes received so far and the encryption key it is sent with. */
	private static final class Upload {
		final Map<String, Object> resource;
		final java.io.ByteArrayOutputStream received = new java.io.ByteArrayOutputStream();
		final String key;

		Upload(Map<String, Object> resource, String key) {
			this.resource = resource;
			this.key = key;
		}
	}

	private final Map<String, StoredObject> objects = new ConcurrentHashMap<>();
	private final Map<String, Upload> uploads = new ConcurrentHashMap<>();
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private final AtomicLong generations = new AtomicLong(1);
	private HttpsServer server;

	public void start() throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
			keys.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, "changeit".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", this::handle);
		server.start();
	}

	public synchronized void clear() {
		objects.clear();
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getRawPath();
			Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
			String method = exchange.getRequestMethod();
			if (path.equals("/token") && method.equals("POST")) {
				issueToken(exchange);
			} else if (!tokens.contains(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")))) {
				error(exchange, 401, "Invalid Credentials");
			} else if (path.startsWith("/upload/storage/v1/b/") && query.containsKey("upload_id")) {
				continueUpload(exchange, query.get("upload_id"));
			} else if (path.startsWith("/upload/storage/v1/b/") && "resumable".equals(query.get("uploadType"))) {
				startUpload(exchange, segment(path, 5), query.get("name"));
			} else if (path.startsWith("/storage/v1/b/") && path.contains("/o/") && method.equals("GET")) {
				read(exchange, segment(path, 4), segment(path, 6), "media".equals(query.get("alt")));
			} else if (path.startsWith("/download/storage/v1/b/") && method.equals("GET")) {
				read(exchange, segment(path, 5), segment(path, 7), true);
			} else {
				// Listing, deleting and the other calls Cloud Storage serves get 404 here.
				error(exchange, 404, "Not Found: " + method + " " + path);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			error(exchange, 500, e.toString());
		}
	}

	private void issueToken(HttpExchange exchange) throws IOException {
		Map<String, String> form = query(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		// Any assertion is accepted without checking its signature, where Google's token endpoint
		// verifies the signed JWT. Tokens issued here never expire.
		if (form.get("assertion") == null) {
			error(exchange, 400, "assertion missing");
			return;
		}
		String token = "stand-in-" + UUID.randomUUID();
		tokens.add("Bearer " + token);
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("access_token", token);
		answer.put("expires_in", 3600);
		answer.put("token_type", "Bearer");
		send(exchange, 200, JSON.writeValueAsBytes(answer), "application/json");
	}

	@SuppressWarnings("unchecked")
	private void startUpload(HttpExchange exchange, String bucket, String name) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		Map<String, Object> resource = body.length == 0 ? new HashMap<>() : JSON.readValue(body, Map.class);
		resource.put("bucket", bucket);
		resource.putIfAbsent("name", name);
		// A null metadata value names a key to leave out.
		if (resource.get("metadata") instanceof Map) {
			((Map<String, Object>) resource.get("metadata")).values().removeIf(java.util.Objects::isNull);
		}
		String id = UUID.randomUUID().toString();
		uploads.put(id, new Upload(resource, exchange.getRequestHeaders().getFirst(KEY)));
		exchange.getResponseHeaders().add("Location",
				"https://storage.googleapis.com/upload/storage/v1/b/" + bucket + "/o?uploadType=resumable&upload_id=" + id);
		send(exchange, 200, new byte[0], null);
	}

	private void continueUpload(HttpExchange exchange, String id) throws IOException {
		Upload upload = uploads.get(id);
		if (upload == null) {
			error(exchange, 404, "No such upload");
			return;
		}
		// Chunks are appended without checking their Content-Range offsets, which Cloud Storage
		// validates against the bytes it already holds.
		upload.received.write(exchange.getRequestBody().readAllBytes());
		// "bytes 0-99/*" is one more chunk; a range that names the total ("bytes 0-99/100", "bytes */100") ends it.
		String range = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Range"));
		if (range.endsWith("/*")) {
			exchange.getResponseHeaders().add("Range", "bytes=0-" + (upload.received.size() - 1));
			send(exchange, 308, new byte[0], null);
			return;
		}
		uploads.remove(id);
		byte[] data = upload.received.toByteArray();
		Map<String, Object> resource = upload.resource;
		// The stored resource lacks the md5Hash and crc32c fields that Cloud Storage returns.
		resource.put("kind", "storage#object");
		resource.put("generation", String.valueOf(generations.incrementAndGet()));
		resource.put("metageneration", "1");
		resource.put("size", String.valueOf(data.length));
		resource.put("id", resource.get("bucket") + "/" + resource.get("name") + "/" + resource.get("generation"));
		objects.put(resource.get("bucket") + "/" + resource.get("name"), new StoredObject(resource, data, upload.key));
		send(exchange, 200, JSON.writeValueAsBytes(resource), "application/json");
	}

	private void read(HttpExchange exchange, String bucket, String name, boolean media) throws IOException {
		StoredObject object = objects.get(bucket + "/" + name);
		if (object == null) {
			error(exchange, 404, "No such object: " + bucket + "/" + name);
			return;
		}
		String key = exchange.getRequestHeaders().getFirst(KEY);
		// Only the key itself is compared. The algorithm and key-hash headers that Cloud Storage
		// also requires are not read.
		if (media && object.key != null && !object.key.equals(key)) {
			error(exchange, 400, "The target object is encrypted by a customer-supplied encryption key"
					+ (key == null ? "." : " other than the one provided."));
			return;
		}
		if (!media) {
			send(exchange, 200, JSON.writeValueAsBytes(object.resource), "application/json");
			return;
		}
		exchange.getResponseHeaders().add("x-goog-generation", String.valueOf(object.resource.get("generation")));
		// A Range header is ignored and the whole object is always sent, where Cloud Storage
		// returns only the range asked for.
		send(exchange, 200, object.data, String.valueOf(object.resource.getOrDefault("contentType", "application/octet-stream")));
	}

	private static String segment(String path, int index) {
		return URLDecoder.decode(path.split("/")[index], StandardCharsets.UTF_8);
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> values = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				String[] parts = pair.split("=", 2);
				values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
						parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
			}
		}
		return values;
	}

	private static void error(HttpExchange exchange, int code, String message) throws IOException {
		Map<String, Object> error = new LinkedHashMap<>();
		error.put("code", code);
		error.put("message", message);
		send(exchange, code, JSON.writeValueAsBytes(Map.of("error", error)), "application/json");
	}

	private static void send(HttpExchange exchange, int code, byte[] body, String contentType) throws IOException {
		if (contentType != null) {
			exchange.getResponseHeaders().add("Content-Type", contentType);
		}
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
