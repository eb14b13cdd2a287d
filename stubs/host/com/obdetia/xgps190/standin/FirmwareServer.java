// Stand-in for the firmware servers (tests and launcher only): one loopback HTTPS server answering the receiver's
// getFirmwareInfo Lambda call, the HUD's OTA info and the firmware files, with a certificate made at run time.
package com.obdetia.xgps190.standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Paths: the Lambda invoke path of any function (getFirmwareInfo answered), {@link #HUD_INFO_PATH}
 * (POST with an x-api-key header) and /firmware/<model>-<version>.bin, /hud/<model>-<system>-<ble>.dat.
 * The app finds it through the system properties lambda.endpoint = {@link #baseUrl()} and
 * hud.info.url = {@link #hudInfoUrl()}; {@link #trustInHost()} makes the host trust its certificate.
 */
public final class FirmwareServer {
	public static final String HUD_INFO_PATH = "/xgps/getHudFirmwareInfo";
	private static final String LAMBDA_PREFIX = "/2015-03-31/functions/";
	private static final String PASSWORD = "standin";

	private static final Gson sGson = new Gson();
	/** model -> latest receiver firmware version */
	private static final Map<String, String> sLatestFirmware = new ConcurrentHashMap<>();
	private static volatile String sHudModel;
	private static volatile String sHudSystemVersion;
	private static volatile String sHudBleVersion;
	private static volatile int sHudImageSize;

	private static HttpsServer sServer;
	private static SSLContext sSslContext;
	private static Certificate sCertificate;

	static {
		resetCatalog();
	}

	private FirmwareServer() {
	}

	public static synchronized void start() throws Exception {
		if (sServer != null) {
			return;
		}
		if (sSslContext == null) {
			sSslContext = makeSslContext();
		}
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(sSslContext));
		// Each request on its own thread, as a real server answers them concurrently.
		server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, "FirmwareServer");
				thread.setDaemon(true);
				return thread;
			}
		}));
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					route(exchange);
				} catch (RuntimeException e) {
					reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
				} finally {
					exchange.close();
				}
			}
		});
		server.start();
		sServer = server;
	}

	public static synchronized void stop() {
		if (sServer != null) {
			sServer.stop(0);
			sServer = null;
		}
	}

	public static String baseUrl() {
		return "https://127.0.0.1:" + sServer.getAddress().getPort();
	}

	public static String hudInfoUrl() {
		return baseUrl() + HUD_INFO_PATH;
	}

	/** The host's part: HTTPS connections made by default trust the stand-in's certificate (only it). */
	public static synchronized void trustInHost() throws Exception {
		if (sSslContext == null) {
			sSslContext = makeSslContext();
		}
		KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
		trusted.load(null, null);
		trusted.setCertificateEntry("standin", sCertificate);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trusted);
		SSLContext client = SSLContext.getInstance("TLS");
		client.init(null, tmf.getTrustManagers(), new SecureRandom());
		SSLContext.setDefault(client);
		HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
	}

	public static void setLatestFirmware(String model, String version) {
		sLatestFirmware.put(model, version);
	}

	public static void setLatestHud(String model, String systemVersion, String bleVersion, int imageSize) {
		sHudModel = model;
		sHudSystemVersion = systemVersion;
		sHudBleVersion = bleVersion;
		sHudImageSize = imageSize;
	}

	public static void resetCatalog() {
		sLatestFirmware.clear();
		sLatestFirmware.put("XGPS150", "3.2.0");
		sLatestFirmware.put("XGPS160", "3.6.0");
		sLatestFirmware.put("XGPS170", "1.6.0");
		sLatestFirmware.put("XGPS170D", "1.6.0");
		sLatestFirmware.put("XGPS190", "1.4.0");
		setLatestHud("XHUD", "1.3.0", "1.0.3", 200 * 1024);
	}

	private static void route(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		// Unlike AWS Lambda, which refuses requests not signed with AWS Signature Version 4, this
		// route answers any POST to an invocations path. It also ignores X-Amz-Invocation-Type, so
		// an Event invocation gets the synchronous 200 answer rather than Lambda's 202.
		if (method.equals("POST") && path.startsWith(LAMBDA_PREFIX) && path.endsWith("/invocations")) {
			String function = path.substring(LAMBDA_PREFIX.length(), path.length() - "/invocations".length());
			invokeFunction(exchange, function, new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
		} else if (method.equals("POST") && path.equals(HUD_INFO_PATH)) {
			String key = exchange.getRequestHeaders().getFirst("x-api-key");
			if (key == null || key.isEmpty()) {
				reply(exchange, 403, "application/json", "{\"message\":\"Forbidden\"}".getBytes(StandardCharsets.UTF_8));
				return;
			}
			JsonObject info = new JsonObject();
			info.addProperty("model", sHudModel);
			info.addProperty("system_version", sHudSystemVersion);
			info.addProperty("ble_version", sHudBleVersion);
			info.addProperty("url", baseUrl() + "/hud/" + sHudModel + "-" + sHudSystemVersion + "-" + sHudBleVersion + ".dat");
			info.addProperty("size", sHudImageSize);
			reply(exchange, 200, "application/json", sGson.toJson(info).getBytes(StandardCharsets.UTF_8));
		} else if (path.startsWith("/firmware/") && path.endsWith(".bin")) {
			String name = path.substring("/firmware/".length(), path.length() - 4);
			int dash = name.lastIndexOf('-');
			String model = dash > 0 ? name.substring(0, dash) : "";
			if (dash < 0 || !name.substring(dash + 1).equals(sLatestFirmware.get(model))) {
				reply(exchange, 404, "text/plain", "no such firmware".getBytes(StandardCharsets.UTF_8));
				return;
			}
			// within the receiver's limits: 48..80 KB
			reply(exchange, 200, "application/octet-stream", image(name, 48 * 1024 + (name.hashCode() & 0x7FFF)));
		} else if (path.equals("/hud/" + sHudModel + "-" + sHudSystemVersion + "-" + sHudBleVersion + ".dat")) {
			reply(exchange, 200, "application/octet-stream", image(path, sHudImageSize));
		} else {
			reply(exchange, 404, "text/plain", ("not found: " + method + " " + path).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** A Lambda function: errors are answered as the service does, HTTP 200 with X-Amz-Function-Error. */
	private static void invokeFunction(HttpExchange exchange, String function, String payload) throws IOException {
		if (!function.equals("getFirmwareInfo")) {
			reply(exchange, 404, "application/json",
					("{\"Message\":\"Function not found: " + function + "\"}").getBytes(StandardCharsets.UTF_8));
			return;
		}
		JsonObject request = payload.isEmpty() ? null : sGson.fromJson(payload, JsonObject.class);
		if (request == null || !request.has("model") || !request.has("firmwareVersion")) {
			exchange.getResponseHeaders().set("X-Amz-Function-Error", "Unhandled");
			reply(exchange, 200, "application/json",
					"{\"errorMessage\":\"model and firmwareVersion are required\"}".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String model = request.get("model").getAsString();
		String version = request.get("firmwareVersion").getAsString();
		String latest = sLatestFirmware.get(model);
		JsonObject response = new JsonObject();
		response.addProperty("model", model);
		if (latest == null) {
			response.addProperty("result", 1);
			response.addProperty("message", "No firmware is published for " + model + ".");
		} else if (compareVersions(latest, version) > 0) {
			response.addProperty("result", 2);
			response.addProperty("message", "Firmware " + latest + " is available for your " + model
					+ " (it has " + version + "). Update now?");
			response.addProperty("url", baseUrl() + "/firmware/" + model + "-" + latest + ".bin");
		} else {
			response.addProperty("result", 0);
			response.addProperty("message", "Your " + model + " firmware " + version + " is up to date.");
		}
		reply(exchange, 200, "application/json", sGson.toJson(response).getBytes(StandardCharsets.UTF_8));
	}

	/** Dotted numeric versions; missing parts count as 0. */
	static int compareVersions(String a, String b) {
		String[] pa = a.trim().split("[.]");
		String[] pb = b.trim().split("[.]");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			int va = i < pa.length ? Integer.parseInt(pa[i].replaceAll("\\D", "0")) : 0;
			int vb = i < pb.length ? Integer.parseInt(pb[i].replaceAll("\\D", "0")) : 0;
			if (va != vb) {
				return va < vb ? -1 : 1;
			}
		}
		return 0;
	}

	private static byte[] image(String name, int size) {
		byte[] data = new byte[size];
		new Random(name.hashCode()).nextBytes(data);
		return data;
	}

	private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		int count;
		while ((count = in.read(chunk)) != -1) {
			buffer.write(chunk, 0, count);
		}
		return buffer.toByteArray();
	}

	/** A self-signed certificate for 127.0.0.1/localhost made by the JDK's keytool. */
	private static SSLContext makeSslContext() throws Exception {
		File store = File.createTempFile("standin", ".p12");
		store.delete();
		store.deleteOnExit();
		String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "EC",
				"-groupname", "secp256r1", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1,dns:localhost",
				"-validity", "30", "-storetype", "PKCS12", "-keystore", store.getPath(),
				"-storepass", PASSWORD, "-keypass", PASSWORD).redirectErrorStream(true).start();
		String output = new String(readAll(process.getInputStream()), StandardCharsets.UTF_8);
		if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
			throw new IOException("keytool failed: " + output);
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(store)) {
			keyStore.load(in, PASSWORD.toCharArray());
		}
		store.delete();
		sCertificate = keyStore.getCertificate("standin");
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, PASSWORD.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, new SecureRandom());
		return context;
	}
}
