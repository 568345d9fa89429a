/*
 * Stand-in for Facebook's Graph API servers, which no machine here reaches. It serves the one account in
 * stubs/graph (account.json, pictures/, photos/) on 127.0.0.1: HTTPS on 443 for the SDK's
 * https://graph.facebook.com/v2.2/... requests (/me, /me/friends, /me/home, /<post id>, and the SDK's batch
 * POST), HTTP on 80 for http://graph.facebook.com/<user id>/picture and the post pictures. Answers are
 * computed from the data and the request: only the asked fields, the feed in pages of `limit` posts.
 * The JVM finds it through -Djdk.net.hosts.file=stubs/hosts; it trusts its key through the key store
 * (target/graph.p12) that build.sh makes, given as javax.net.ssl.trustStore.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GraphStandIn {
	static final File DATA = new File("stubs/graph");
	private static final int DEFAULT_LIMIT = 25;

	private final JSONObject account;

	private GraphStandIn() throws IOException, JSONException {
		account = new JSONObject(new String(Files.readAllBytes(new File(DATA, "account.json").toPath()),
				StandardCharsets.UTF_8));
	}

	/** Starts both servers, once per JVM (the ports stay bound until the JVM ends). */
	public static synchronized void start() throws Exception {
		if (System.getProperty("graph.standin") != null) {
			return;
		}
		GraphStandIn graph = new GraphStandIn();
		InetAddress loopback = InetAddress.getByName("127.0.0.1");

		HttpsServer api = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
		api.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		api.createContext("/", graph::api);
		api.start();

		HttpServer pictures = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
		pictures.createContext("/", graph::picture);
		pictures.start();
		System.setProperty("graph.standin", "running");
	}

	private static SSLContext sslContext() throws Exception {
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			keys.load(in, password);
		}
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keys, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(factory.getKeyManagers(), null, null);
		return context;
	}

	/**
	 * Real Graph answers /<id>/picture with a redirect to the image by default; here the PNG
	 * itself comes back with 200, and a missing file gives 404.
	 */
	private void picture(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		File file = null;
		if (path.matches("/[0-9]+/picture")) {
			file = new File(DATA, "pictures/" + path.split("/")[1] + ".png");
		} else if (path.matches("/photos/[A-Za-z0-9_]+\\.png")) {
			file = new File(DATA, path.substring(1));
		}
		if (file == null || !file.isFile()) {
			send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
		} else {
			send(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
		}
	}

	/**
	 * Every POST is taken as a batch, whatever its path, and the access_token is never checked,
	 * whereas real Graph publishes on POST and rejects bad tokens.
	 */
	private void api(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Answer answer;
		try {
			if (exchange.getRequestMethod().equals("POST")) {
				answer = batch(readBody(exchange));
			} else {
				answer = get(path, query(exchange.getRequestURI().getRawQuery()));
			}
		} catch (JSONException e) {
			answer = error(400, e.getMessage());
		}
		send(exchange, answer.code, "application/json", answer.body.getBytes(StandardCharsets.UTF_8));
	}

	private Answer get(String path, Map<String, String> query) throws JSONException {
		String fields = query.get("fields");
		JSONObject me = account.getJSONObject("me");
		String[] parts = path.replaceFirst("^/+v[0-9.]+/", "").replaceAll("^/+|/+$", "").split("/");
		String node = parts[0].equals("me") ? me.getString("id") : parts[0];
		if (parts.length == 1 && node.equals(me.getString("id"))) {
			return new Answer(200, select(me, fields).toString());
		}
		if (parts.length == 2 && node.equals(me.getString("id")) && parts[1].equals("friends")) {
			JSONArray friends = account.getJSONArray("friends");
			JSONObject page = new JSONObject().put("data", selectAll(friends, fields));
			page.put("summary", new JSONObject().put("total_count", friends.length()));
			return new Answer(200, page.toString());
		}
		if (parts.length == 2 && node.equals(me.getString("id")) && parts[1].equals("home")) {
			return new Answer(200, home(node, query).toString());
		}
		JSONArray home = account.getJSONArray("home");
		for (int i = 0; parts.length == 1 && i < home.length(); i++) {
			if (home.getJSONObject(i).getString("id").equals(node)) {
				return new Answer(200, select(home.getJSONObject(i), fields).toString());
			}
		}
		return error(404, "Unsupported get request. Object with ID '" + node + "' does not exist");
	}

	/** The feed, newest first, from the `until` time on, `limit` posts a page, with Graph's paging links. */
	private JSONObject home(String user, Map<String, String> query) throws JSONException {
		int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : DEFAULT_LIMIT;
		long until = query.containsKey("until") ? Long.parseLong(query.get("until")) : Long.MAX_VALUE;
		JSONArray home = account.getJSONArray("home");
		JSONArray data = new JSONArray();
		long last = until;
		for (int i = 0; i < home.length() && data.length() < limit; i++) {
			long time = seconds(home.getJSONObject(i).getString("created_time"));
			if (time <= until) {
				data.put(select(home.getJSONObject(i), query.get("fields")));
				last = time - 1;
			}
		}
		Map<String, String> next = new HashMap<String, String>(query);
		next.remove("access_token");
		next.put("limit", String.valueOf(limit));
		next.put("until", String.valueOf(last));
		StringBuilder link = new StringBuilder("https://graph.facebook.com/v2.2/" + user + "/home?");
		for (Map.Entry<String, String> entry : next.entrySet()) {
			link.append(encode(entry.getKey())).append('=').append(encode(entry.getValue())).append('&');
		}
		// Only a next link is given, without the previous link real Graph also returns, and a
		// since parameter is ignored.
		JSONObject paging = new JSONObject().put("next", link.substring(0, link.length() - 1));
		return new JSONObject().put("data", data).put("paging", paging);
	}

	/** The SDK's batch: a `batch` form field holding [{method, relative_url}], answered as [{code, body}]. */
	private Answer batch(String form) throws JSONException {
		JSONArray requests = new JSONArray(formField(form, "batch"));
		JSONArray answers = new JSONArray();
		for (int i = 0; i < requests.length(); i++) {
			// The entry's method is not read: each request is answered as a GET, and each answer
			// holds only code and body, without the headers list real batch answers carry.
			String[] url = requests.getJSONObject(i).getString("relative_url").split("\\?", 2);
			Answer answer = get("/" + url[0], query(url.length > 1 ? url[1] : null));
			answers.put(new JSONObject().put("code", answer.code).put("body", answer.body));
		}
		return new Answer(200, answers.toString());
	}

	/** Keeps `id` and the asked fields; `name.fields(a,b)` selects inside an object or a list of them. */
	static JSONObject select(JSONObject object, String fields) throws JSONException {
		if (fields == null) {
			return object;
		}
		JSONObject selected = new JSONObject();
		if (object.has("id")) {
			selected.put("id", object.get("id"));
		}
		for (String field : splitFields(fields)) {
			String name = field.replaceFirst("\\..*", "");
			String inner = field.contains(".fields(") ? field.substring(field.indexOf('(') + 1, field.length() - 1) : null;
			Object value = object.opt(name);
			if (value instanceof JSONObject && ((JSONObject) value).has("data")) {
				value = new JSONObject().put("data", selectAll(((JSONObject) value).getJSONArray("data"), inner));
			} else if (value instanceof JSONObject) {
				value = select((JSONObject) value, inner);
			}
			if (value != null) {
				selected.put(name, value);
			}
		}
		return selected;
	}

	private static JSONArray selectAll(JSONArray objects, String fields) throws JSONException {
		JSONArray selected = new JSONArray();
		for (int i = 0; i < objects.length(); i++) {
			selected.put(select(objects.getJSONObject(i), fields));
		}
		return selected;
	}

	/** Splits on the commas that stand outside parentheses. */
	private static List<String> splitFields(String fields) {
		List<String> parts = new ArrayList<String>();
		int depth = 0;
		int start = 0;
		for (int i = 0; i <= fields.length(); i++) {
			char c = i < fields.length() ? fields.charAt(i) : ',';
			depth += c == '(' ? 1 : c == ')' ? -1 : 0;
			if (c == ',' && depth == 0) {
				if (i > start) {
					parts.add(fields.substring(start, i).trim());
				}
				start = i + 1;
			}
		}
		return parts;
	}

	private static long seconds(String time) throws JSONException {
		try {
			return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(time).getTime() / 1000;
		} catch (java.text.ParseException e) {
			throw new JSONException("bad created_time " + time);
		}
	}

	private static Answer error(int code, String message) {
		return new Answer(code, "{\"error\":{\"message\":" + JSONObject.quote(message)
				+ ",\"type\":\"GraphMethodException\",\"code\":100}}");
	}

	private static String readBody(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
			in = new GZIPInputStream(in);
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1; ) {
			body.write(buffer, 0, n);
		}
		return body.toString("UTF-8");
	}

	/** A field of the SDK's form body (application/x-www-form-urlencoded). */
	private static String formField(String form, String name) throws JSONException {
		String value = query(form).get(name);
		if (value == null) {
			throw new JSONException("missing form field " + name);
		}
		return value;
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> query = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
			}
		}
		return query;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static final class Answer {
		final int code;
		final String body;

		Answer(int code, String body) {
			this.code = code;
			this.body = body;
		}
	}
}
