/*
 * Stand-in for the microblog service the app was written for, which can't be had here.
 * A small HTTP server on 127.0.0.1 (port chosen at start, state in memory, seeded from a
 * JSON data file such as stubs/seed/seed.json) that the JVM's proxy settings point the
 * app at (useAsProxy), so it answers the app's own URLs unchanged, routed on their host:
 *   api.microblog.example    the API (Api; the wire protocol the app's client speaks)
 *   topics.example           the hot-topic list, "<name>\t<search key>" lines
 *   updates.microblog.example the update check, "<versionCode>;<text>" (404 without one)
 *   exchange.example         the ad stand-in's promotions.json and their apk files
 *   img.microblog.example    the pictures uploaded to it
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MicroBlogServer {
	/** Bytes with their content type: an uploaded picture, an apk file or an answer. */
	static class Blob {
		final String type, fileName;
		final byte[] bytes;

		Blob(String type, String fileName, byte[] bytes) {
			this.type = type;
			this.fileName = fileName;
			this.bytes = bytes;
		}
	}

	private final HttpServer http;
	private final Api api = new Api(this);
	private final Map<String, Blob> pictures = new HashMap<String, Blob>();
	private final Map<String, Blob> apks = new HashMap<String, Blob>();
	private final List<Object> promotions = new ArrayList<Object>();
	private String topics = "";
	private String update;

	@SuppressWarnings("unchecked")
	private MicroBlogServer(String seedText) throws IOException {
		Map<String, Object> seed;
		try {
			seed = (Map<String, Object>) plain(new JSONTokener(seedText).nextValue());
		} catch (JSONException e) {
			throw new IOException("unreadable seed: " + e.getMessage(), e);
		}
		api.load(seed);
		for (Object o : Api.list(seed, "topics")) {
			Map<String, Object> t = (Map<String, Object>) o;
			topics += t.get("name") + "\t" + t.get("key") + "\n";
		}
		Map<String, Object> u = (Map<String, Object>) seed.get("update");
		if (u != null)
			update = u.get("version") + ";" + u.get("text");
		for (Object o : Api.list(seed, "promotions")) {
			Map<String, Object> p = (Map<String, Object>) o;
			String file = (String) p.get("apk");
			apks.put(file, new Blob("application/vnd.android.package-archive", file,
					((String) p.get("content")).getBytes(StandardCharsets.UTF_8)));
			Map<String, Object> ad = new LinkedHashMap<String, Object>();
			ad.put("adName", p.get("adName"));
			ad.put("apk", "http://exchange.example/apk/" + file);
			promotions.add(ad);
		}
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", this::serve);
		http.start();
	}

	/** A JSON value as Api reads it: objects as maps, arrays as lists, null for JSONObject.NULL. */
	private static Object plain(Object v) throws JSONException {
		if (v instanceof JSONObject) {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			for (Iterator<String> keys = ((JSONObject) v).keys(); keys.hasNext();) {
				String k = keys.next();
				m.put(k, plain(((JSONObject) v).get(k)));
			}
			return m;
		}
		if (v instanceof JSONArray) {
			List<Object> l = new ArrayList<Object>();
			for (int i = 0; i < ((JSONArray) v).length(); i++)
				l.add(plain(((JSONArray) v).get(i)));
			return l;
		}
		return v == JSONObject.NULL ? null : v;
	}

	/** Maps, lists and plain values written as JSON. */
	private static byte[] json(Object v) {
		return String.valueOf(JSONObject.wrap(v)).getBytes(StandardCharsets.UTF_8);
	}

	public static MicroBlogServer start(File seed) throws IOException {
		try (InputStream in = new FileInputStream(seed)) {
			return start(in);
		}
	}

	public static MicroBlogServer start(InputStream seed) throws IOException {
		return new MicroBlogServer(new String(seed.readAllBytes(), StandardCharsets.UTF_8));
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** Sends every http:// URL of this JVM to this server. */
	public void useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(getPort()));
		System.clearProperty("http.nonProxyHosts");
	}

	/** Runs the server alone: java stubserver.MicroBlogServer [seed.json] */
	public static void main(String[] args) throws IOException {
		MicroBlogServer s = start(new File(args.length > 0 ? args[0] : "stubs/seed/seed.json"));
		System.out.println("stand-in microblog server: proxy 127.0.0.1:" + s.getPort());
	}

	/** Keeps a picture and answers the URL that serves it. */
	synchronized String store(Blob p) {
		String name = p.fileName == null ? "" : p.fileName;
		String ext = name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.')) : ".png";
		String key = "pic/" + (pictures.size() + 1) + ext;
		pictures.put(key, p);
		return Api.IMG + key;
	}

	private void serve(HttpExchange ex) throws IOException {
		int status = 200;
		String type = "application/json; charset=UTF-8";
		byte[] body;
		try {
			URI uri = ex.getRequestURI();
			String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
			host = host == null ? "" : host.replaceFirst(":\\d+$", "");
			String path = uri.getPath().replaceFirst("^/+", "");
			byte[] in = ex.getRequestBody().readAllBytes();
			Blob answer = null;
			synchronized (this) {
				if (host.equals("api.microblog.example")) {
					Api.Req r = new Api.Req();
					r.path = path;
					r.token = ex.getRequestHeaders().getFirst("X-Auth-Token");
					r.secret = ex.getRequestHeaders().getFirst("X-Auth-Secret");
					form(uri.getRawQuery(), r.params);
					String ct = ex.getRequestHeaders().getFirst("Content-Type");
					if (ct != null && ct.startsWith("multipart/form-data"))
						multipart(in, ct.substring(ct.indexOf("boundary=") + 9).replace("\"", ""), r);
					else
						form(new String(in, StandardCharsets.UTF_8), r.params);
					answer = new Blob(type, null, json(api.handle(r)));
				} else if (host.equals("topics.example") && path.equals("searchkey/"))
					answer = new Blob("text/plain; charset=UTF-8", null, topics.getBytes(StandardCharsets.UTF_8));
				else if (host.equals("updates.microblog.example") && path.equals("latestversion") && update != null)
					answer = new Blob("text/plain; charset=UTF-8", null, update.getBytes(StandardCharsets.UTF_8));
				else if (host.equals("exchange.example") && path.equals("promotions.json"))
					answer = new Blob(type, null, json(promotions));
				else if (host.equals("exchange.example") && path.startsWith("apk/"))
					answer = apks.get(path.substring(4));
				else if (host.equals("img.microblog.example"))
					answer = pictures.get(path);
			}
			if (answer == null)
				throw new Api.Fail(404, "not found");
			type = answer.type;
			body = answer.bytes;
		} catch (Api.Fail f) {
			status = f.status;
			body = json(Collections.singletonMap("error", f.getMessage()));
		} catch (RuntimeException e) {
			status = 500;
			body = json(Collections.singletonMap("error", String.valueOf(e)));
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** Adds the fields of a query string or url-encoded form (UTF-8). */
	private static void form(String s, Map<String, String> into) {
		if (s == null || s.length() == 0)
			return;
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	/** Splits a multipart/form-data body into text fields and files. */
	private static void multipart(byte[] in, String boundary, Api.Req r) {
		// with a CRLF in front, every boundary line is CRLF "--" boundary
		byte[] body = new byte[in.length + 2];
		body[0] = '\r';
		body[1] = '\n';
		System.arraycopy(in, 0, body, 2, in.length);
		byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 2 > body.length || (body[start] == '-' && body[start + 1] == '-'))
				return;
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = headEnd < 0 ? -1 : indexOf(body, delim, headEnd);
			if (next < 0)
				throw new Api.Fail(400, "bad multipart body");
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			String name = attribute(head, "name"), file = attribute(head, "filename");
			String type = "application/octet-stream";
			for (String line : head.split("\r\n"))
				if (line.toLowerCase().startsWith("content-type:"))
					type = line.substring(13).trim();
			byte[] part = Arrays.copyOfRange(body, headEnd + 4, next);
			if (file != null)
				r.files.put(name, new Blob(type, file, part));
			else if (name != null)
				r.params.put(name, new String(part, StandardCharsets.UTF_8));
			pos = next;
		}
	}

	private static String attribute(String head, String name) {
		int i = head.indexOf("; " + name + "=\"");
		if (i < 0)
			return null;
		i += name.length() + 4;
		return head.substring(i, head.indexOf('"', i));
	}

	private static int indexOf(byte[] data, byte[] what, int from) {
		outer: for (int i = from; i <= data.length - what.length; i++) {
			for (int j = 0; j < what.length; j++)
				if (data[i + j] != what[j])
					continue outer;
			return i;
		}
		return -1;
	}
}
