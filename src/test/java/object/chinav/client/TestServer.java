/*
 * Keeps one BackendServer per sandbox. get and register query it directly over HTTP, outside the
 * app, so tests can set up accounts and check what the app saved.
 */
package object.chinav.client;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import object.chinav.stubs.backend.BackendServer;

import org.json.JSONObject;

/**
 * Starts the backend stand-in for a test class and points the app's settings (chinav.api.url,
 * chinav.service.url) at it. Call start() before any app class reads VisionManager.API_BASE_URL,
 * e.g. in @BeforeClass. VisionManager keeps the base it read for as long as Robolectric keeps its
 * sandbox (shared by test classes of the same configuration), so every start after the first one
 * in a sandbox stops the previous server and takes its port again, with fresh state.
 */
public final class TestServer {

	/**
	 * The server started last; null before the first start.
	 */
	private static BackendServer sServer;
	/**
	 * Zero until the first start, then the port that server reported, reused by every later start.
	 */
	private static int sPort;

	private TestServer() {
	}

	public static synchronized BackendServer start() throws IOException {
		if (sServer != null) {
			// Stopping first frees the port so the new server can bind it again.
			sServer.stop();
		}
		sServer = BackendServer.start(sPort);
		sPort = sServer.getPort();
		System.setProperty("chinav.api.url", sServer.getBaseUrl());
		System.setProperty("chinav.service.url", sServer.getServiceUrl());
		return sServer;
	}

	/** A plain GET of an API call on the running server, e.g. get("p/list_person", "openid", "1", "openkey", key). */
	public static JSONObject get(String api, String... keyValues) throws Exception {
		StringBuilder sb = new StringBuilder(sServer.getBaseUrl()).append("?api=").append(api);
		for (int i = 0; i < keyValues.length; i += 2) {
			// Keys and values are URL-encoded as UTF-8; api is appended as given.
			sb.append('&').append(URLEncoder.encode(keyValues[i], "UTF-8")).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
		}
		try (InputStream in = new URL(sb.toString()).openStream()) {
			// The whole body must be one JSON object, otherwise the constructor throws
			// JSONException.
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/**
	 * Registers an account as the app does (MD5 of the password) and returns its login data, which
	 * UserManager.onLoginSuccess stores to log the app in.
	 */
	public static JSONObject register(String name, String email, String password) throws Exception {
		// getJSONObject throws if the reply has no "data" object, so a refused registration fails
		// the test here.
		return get("u/register", "client_id", "test", "name", name, "password", BackendServer.md5(password), "email", email)
				.getJSONObject("data");
	}
}
