/*
 * Stand-in for the push gateway's REST server, which can't be had here: a small HTTPS server on
 * localhost (JDK HttpsServer, key from the build's localhost keystore named by
 * javax.net.ssl.trustStore) that serves the paths the SDK's Gateway and Utils call, over an
 * in-memory store of devices, logged users, locations, queued notifications and read marks.
 * Every answer is one line of JSON with statusCode, errors (violationType) and extras.
 */
package gateway;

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
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GatewayServer {

	public static final String BASE = "/pushnotification/rest/device/v1";
	private static final String SDK_VERSION = "100";

	/** What the gateway keeps of one registered device. */
	public static class Device {
		public final String uuid;
		public String token;
		public String mac;
		public List<String> users = new ArrayList<String>();
		public Double latitude;
		public Double longitude;
		public final List<Map<String, String>> queued = new ArrayList<Map<String, String>>();
		public final Set<Long> delivered = new HashSet<Long>();
		public final Set<Long> read = new HashSet<Long>();

		Device(String uuid) {
			this.uuid = uuid;
		}
	}

	private final ObjectMapper mapper = new ObjectMapper();
	private final Map<String, Device> devices = new HashMap<String, Device>();
	private final Set<String> refusedTokens = new HashSet<String>();
	private final HttpsServer server;
	private final String appKey;
	private long nextNotificationId = 1;

	public GatewayServer(int port, String appKey) throws Exception {
		this.appKey = appKey;
		final char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
		final KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			keyStore.load(in, password);
		}
		final KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		final SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext(BASE, this::handle);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized Device getDevice(String uuid) {
		return devices.get(uuid);
	}

	/** Forgets a device, as a gateway that has dropped it would. */
	public synchronized void removeDevice(String uuid) {
		devices.remove(uuid);
	}

	/** Refuses to register a platform token, as a gateway that holds it invalid would. */
	public synchronized void refuseToken(String token) {
		refusedTokens.add(token);
	}

	/** Queues a notification for a device until its next fetch; returns its id. */
	public synchronized long queue(String uuid, String type, String delivery, String msg) {
		final Map<String, String> notification = new LinkedHashMap<String, String>();
		final long id = nextNotificationId++;
		notification.put("id", String.valueOf(id));
		notification.put("type", type);
		notification.put("delivery", delivery);
		notification.put("msg", msg);
		devices.get(uuid).queued.add(notification);
		return id;
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		final String path = exchange.getRequestURI().getPath().substring(BASE.length());
		final Map<String, Object> answer = answer(exchange, path.split("/"), query(exchange.getRequestURI().getRawQuery()));
		final byte[] body = (answer == null) ? new byte[0] : (mapper.writeValueAsString(answer) + "\n").getBytes(StandardCharsets.UTF_8);
		// No keep-alive: a connection must not outlive a stopped server.
		exchange.getResponseHeaders().add("Connection", "close");
		exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** The answer to one call, parts being the path after BASE split at '/' (parts[0] is ""). */
	private Map<String, Object> answer(HttpExchange exchange, String[] parts, Map<String, String> query) throws IOException {
		final Map<String, String> extras = new HashMap<String, String>();
		if (parts.length == 4 && parts[1].equals("utils") && parts[2].equals("server") && parts[3].equals("time")) {
			extras.put("serverTime", String.valueOf(System.currentTimeMillis()));
			return success(extras);
		}
		final Device device = (parts.length > 1) ? devices.get(parts[1]) : null;
		// {uuid}/notifications/{id}/readed carries no app key
		if (parts.length == 5 && parts[2].equals("notifications") && parts[4].equals("readed")) {
			if (device == null) {
				return failure("INVALID_DEVICE_ID");
			}
			final Long id = Long.valueOf(parts[3]);
			if (!device.delivered.contains(id)) {
				return failure("INVALID_NOTIFICATION_ID");
			}
			device.read.add(id);
			return success(extras);
		}
		if (!appKey.equals(query.get("appUUID"))) {
			return failure("INVALID_APP_KEY");
		}
		final String call = (parts.length == 3) ? parts[2] : "";
		if (parts.length == 3 && parts[1].equals("registration") && parts[2].equals("simple")) {
			if (refusedTokens.contains(exchange.getRequestHeaders().getFirst("platformToken"))) {
				return failure("INVALID_DEVICE_ID");
			}
			final Device created = new Device(UUID.randomUUID().toString());
			created.token = exchange.getRequestHeaders().getFirst("platformToken");
			created.mac = exchange.getRequestHeaders().getFirst("deviceMAC");
			devices.put(created.uuid, created);
			extras.put("uuid", created.uuid);
			return versions(extras);
		}
		if (device == null) {
			return failure("INVALID_DEVICE_ID");
		}
		switch (call) {
			case "token":
				device.token = exchange.getRequestHeaders().getFirst("platformToken");
				return versions(extras);
			case "users":
				device.users = mapper.readValue(exchange.getRequestBody(), ArrayList.class);
				return success(extras);
			case "location":
				device.latitude = Double.valueOf(exchange.getRequestHeaders().getFirst("latitude"));
				device.longitude = Double.valueOf(exchange.getRequestHeaders().getFirst("longitude"));
				return success(extras);
			case "notifications":
				for (Map<String, String> notification : device.queued) {
					extras.put(notification.get("id"), mapper.writeValueAsString(notification));
					device.delivered.add(Long.valueOf(notification.get("id")));
				}
				device.queued.clear();
				return success(extras);
			default:
				return null;
		}
	}

	private static Map<String, Object> versions(Map<String, String> extras) {
		extras.put("MOST_RECENT_SDK_VERSION", SDK_VERSION);
		extras.put("SUPPORTED_SDK_VERSION", SDK_VERSION);
		return success(extras);
	}

	private static Map<String, Object> success(Map<String, String> extras) {
		final Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("statusCode", "SUCCESS");
		answer.put("errors", Collections.emptyList());
		answer.put("extras", extras);
		return answer;
	}

	private static Map<String, Object> failure(String violationType) {
		final Map<String, Object> answer = success(new HashMap<String, String>());
		answer.put("statusCode", "VALIDATION_FAILED");
		answer.put("errors", Collections.singletonList(Collections.singletonMap("violationType", violationType)));
		return answer;
	}

	private static Map<String, String> query(String rawQuery) throws IOException {
		final Map<String, String> query = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				final int equals = pair.indexOf('=');
				query.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
			}
		}
		return query;
	}
}
