/*
 * Stand-in for the app's web API (the real service can't be had here). A small HTTP server on
 * 127.0.0.1 (the JDK's com.sun.net.httpserver) that answers every AppAPI call by computing the
 * answer from the request and a data file: stubs/data/api.json, or the file named by the system
 * property dradeto.stub.data. It also serves the files under the data file's folder files/, and
 * the data's "/files/..." URLs are made to point at it.
 */
package jp.dradeto.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {

	private static ApiServer sShared;

	private final HttpServer mServer;
	private final String mBaseUrl;
	private final List<String> mRequests = Collections.synchronizedList(new ArrayList<String>());
	private volatile long mFileDelay;

	/**
	 * The server at the address of the system property dradeto.endpoint, started on first call.
	 */
	public static synchronized ApiServer shared() throws IOException {
		if (sShared == null) {
			URI endpoint = URI.create(System.getProperty("dradeto.endpoint", "http://127.0.0.1:18089"));
			String data = System.getProperty("dradeto.stub.data", "stubs/data/api.json");
			sShared = new ApiServer(endpoint.getPort(), new File(data));
		}
		return sShared;
	}

	public ApiServer(int port, File dataFile) throws IOException {
		setDataFile(dataFile);
		mBaseUrl = "http://127.0.0.1:" + port;
		HttpServer server;
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		} catch (BindException e) {
			// Another copy of this server (another class loader of the same run) serves the port.
			server = null;
		}
		mServer = server;
		if (mServer != null) {
			mServer.createContext("/", this::handle);
			mServer.start();
		}
	}

	/**
	 * Answers from now on from another data file. It is kept in the system property, so that the
	 * copy serving the port follows it when this is another class loader's copy.
	 */
	public void setDataFile(File dataFile) {
		System.setProperty("dradeto.stub.data", dataFile.getPath());
	}

	private static File dataFile() {
		return new File(System.getProperty("dradeto.stub.data", "stubs/data/api.json"));
	}

	/**
	 * Files are served after this many milliseconds from now on, as over a slow network.
	 */
	public void setDelay(long millis) {
		mFileDelay = millis;
	}

	/**
	 * The path and query of every request served, oldest first.
	 */
	public List<String> requests() {
		return mRequests;
	}

	public void stop() {
		if (mServer != null) mServer.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		mRequests.add(uri.getRawPath() + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : ""));
		try {
			String path = uri.getPath();
			if (path.startsWith("/files/")) {
				sleep(mFileDelay);
				File file = new File(new File(dataFile().getParentFile(), "files"), path.substring("/files/".length()));
				if (!file.isFile() || path.contains("..")) {
					send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				} else {
					send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
				}
				return;
			}

			Map<String, String> query = parseQuery(uri.getRawQuery());
			JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile().toPath()), StandardCharsets.UTF_8));
			String lang = query.containsKey("lang") ? query.get("lang") : "en";
			JSONObject answer;
			int status = 200;
			switch (path) {
			case "/metadata.php": answer = metadata(data, lang); break;
			case "/posts.php": answer = posts(data, lang, query); break;
			case "/post.php":
				JSONObject post = findPost(data, intParam(query, "post_id"));
				if (post == null) {
					status = 404;
					answer = new JSONObject().put("error", "post not found");
				} else {
					answer = new JSONObject().put("post", post(post, lang, true));
				}
				break;
			case "/related_posts.php": answer = relatedPosts(data, lang, intParam(query, "post_id")); break;
			case "/informations.php": answer = informations(data, lang, query.get("more_newer_at")); break;
			case "/ad.php": answer = ad(data, query.get("type"), intParam(query, "region")); break;
			default:
				send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				return;
			}
			send(exchange, status, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
		} catch (JSONException e) {
			send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	// ====================
	// = Answers          =
	// ====================

	private JSONObject metadata(JSONObject data, String lang) throws JSONException {
		JSONObject answer = new JSONObject();
		answer.put("regions", titled(data.getJSONArray("regions"), lang));
		answer.put("tags", titled(data.getJSONArray("tags"), lang));
		JSONArray categories = new JSONArray();
		JSONArray source = data.getJSONArray("categories");
		for (int i = 0; i < source.length(); i++) {
			JSONObject c = source.getJSONObject(i);
			categories.put(new JSONObject().put("id", c.getInt("id")).put("slug", c.getString("slug"))
					.put("sub_categories", titled(c.getJSONArray("sub_categories"), lang)));
		}
		answer.put("categories", categories);
		answer.put("kawase", titled(data.getJSONArray("kawase"), lang));
		answer.put("offline_ads", absolute(new JSONArray(data.getJSONArray("offline_ads").toString())));
		answer.put("tax", data.getString("tax"));
		return answer;
	}

	private JSONObject posts(JSONObject data, String lang, Map<String, String> query) throws JSONException {
		int region = intParam(query, "region");
		int category = intParam(query, "category");
		int subCategory = intParam(query, "sub_category");
		int tag = intParam(query, "tag");
		String search = query.get("search");
		final boolean popular = "popular".equals(query.get("orderby"));
		int perPage = intParam(query, "posts_per_page");
		if (perPage <= 0) perPage = 10;
		int page = Math.max(1, intParam(query, "page"));

		List<JSONObject> found = new ArrayList<JSONObject>();
		JSONArray all = data.getJSONArray("posts");
		for (int i = 0; i < all.length(); i++) {
			JSONObject p = all.getJSONObject(i);
			if (region > 0 && !contains(p.optJSONArray("regions"), String.valueOf(region))) continue;
			if (category > 0 && !contains(p.optJSONArray("categories"), String.valueOf(category))) continue;
			if (subCategory > 0 && !contains(p.optJSONArray("sub_categories"), String.valueOf(subCategory))) continue;
			if (tag > 0 && !contains(p.optJSONArray("tags"), String.valueOf(tag))) continue;
			if (search != null) {
				String text = (text(p.get("title"), lang) + " " + text(p.get("description"), lang)).toLowerCase(Locale.ROOT);
				if (!text.contains(search.toLowerCase(Locale.ROOT))) continue;
			}
			found.add(p);
		}
		Collections.sort(found, (a, b) -> popular
				? Integer.compare(b.optInt("num_views"), a.optInt("num_views"))
				: b.optString("created_at").compareTo(a.optString("created_at")));

		JSONArray posts = new JSONArray();
		for (int i = (page - 1) * perPage; i < Math.min(found.size(), page * perPage); i++) {
			posts.put(post(found.get(i), lang, false));
		}
		return new JSONObject().put("posts", posts)
				.put("num_all_pages", (found.size() + perPage - 1) / perPage);
	}

	private JSONObject relatedPosts(JSONObject data, String lang, int postId) throws JSONException {
		JSONArray posts = new JSONArray();
		JSONObject post = findPost(data, postId);
		JSONArray related = (post != null) ? post.optJSONArray("related") : null;
		for (int i = 0; related != null && i < related.length(); i++) {
			JSONObject p = findPost(data, related.getInt(i));
			if (p != null) posts.put(post(p, lang, false));
		}
		return new JSONObject().put("posts", posts);
	}

	/**
	 * The items created after moreNewerAt, and the time of this answer for the next request.
	 */
	private JSONObject informations(JSONObject data, String lang, String moreNewerAt) throws JSONException {
		JSONArray items = new JSONArray();
		JSONArray all = data.getJSONArray("informations");
		for (int i = 0; i < all.length(); i++) {
			JSONObject info = all.getJSONObject(i);
			if (moreNewerAt == null || info.getString("created_at").compareTo(moreNewerAt) > 0) {
				items.put(new JSONObject().put("id", info.getInt("id"))
						.put("content", text(info.get("content"), lang))
						.put("url", info.optString("url")));
			}
		}
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN).format(new Date());
		return new JSONObject().put("request_at", now).put("informations", items);
	}

	/**
	 * An ad of the type for the region, else one of the type for every region (region 0).
	 */
	private JSONObject ad(JSONObject data, String type, int region) throws JSONException {
		JSONArray ads = data.getJSONArray("ads");
		JSONObject chosen = null;
		for (int i = 0; i < ads.length(); i++) {
			JSONObject ad = ads.getJSONObject(i);
			if (!ad.getString("type").equals(type)) continue;
			if (ad.optInt("region") == region) {
				chosen = ad;
				break;
			}
			if (ad.optInt("region") == 0 && chosen == null) chosen = ad;
		}
		JSONObject answer = new JSONObject();
		if (chosen != null) {
			answer.put("ad", new JSONObject().put("image_url", url(chosen.getString("image_url")))
					.put("link_url", chosen.optString("link_url")));
		}
		return answer;
	}

	private JSONObject post(JSONObject p, String lang, boolean withContents) throws JSONException {
		JSONObject post = new JSONObject();
		post.put("id", p.getInt("id"));
		post.put("title", text(p.get("title"), lang));
		post.put("description", text(p.get("description"), lang));
		post.put("thumb_url", url(p.optString("thumb_url")));
		post.put("categories", new JSONArray(p.getJSONArray("categories").toString()));
		post.put("tags", new JSONArray(p.getJSONArray("tags").toString()));
		post.put("num_views", p.optInt("num_views"));
		post.put("is_display_ad", p.optBoolean("is_display_ad", true));
		for (String date : new String[] { "publish_begin", "publish_end", "created_at", "updated_at" }) {
			post.put(date, p.getString(date));
		}
		JSONArray contents = p.optJSONArray("contents");
		boolean video = false;
		JSONArray answered = new JSONArray();
		for (int i = 0; contents != null && i < contents.length(); i++) {
			JSONObject content = contents.getJSONObject(i);
			video |= "video".equals(content.optString("type"));
			JSONObject c = new JSONObject();
			for (String key : keys(content)) {
				Object value = content.get(key);
				c.put(key, key.endsWith("url") ? url(value.toString()) : text(value, lang));
			}
			answered.put(c);
		}
		post.put("is_including_video", video);
		if (withContents) post.put("contents", answered);
		return post;
	}

	// ====================
	// = Helpers          =
	// ====================

	private static JSONObject findPost(JSONObject data, int id) throws JSONException {
		JSONArray all = data.getJSONArray("posts");
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getInt("id") == id) return all.getJSONObject(i);
		}
		return null;
	}

	/**
	 * A copy of the items with every per-language value put in the request's language and every
	 * "/files/" URL made absolute.
	 */
	private JSONArray titled(JSONArray items, String lang) throws JSONException {
		JSONArray result = new JSONArray();
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			JSONObject copy = new JSONObject();
			for (String key : keys(item)) {
				Object value = item.get(key);
				if (value instanceof JSONObject) value = text(value, lang);
				if (key.endsWith("url")) value = url(value.toString());
				copy.put(key, value);
			}
			result.put(copy);
		}
		return result;
	}

	private JSONArray absolute(JSONArray items) throws JSONException {
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			for (String key : keys(item)) {
				if (key.endsWith("url")) item.put(key, url(item.getString(key)));
			}
		}
		return items;
	}

	/**
	 * A per-language value {"en": ..., "zh": ..., "zh-hans": ...} in the language asked, English
	 * when it has none; other values as they are.
	 */
	private static String text(Object value, String lang) {
		if (value instanceof JSONObject) {
			JSONObject texts = (JSONObject) value;
			return texts.has(lang) ? texts.optString(lang) : texts.optString("en");
		}
		return value.toString();
	}

	private static List<String> keys(JSONObject object) {
		List<String> keys = new ArrayList<String>();
		for (java.util.Iterator<String> it = object.keys(); it.hasNext();) keys.add(it.next());
		return keys;
	}

	private String url(String value) {
		return value.startsWith("/files/") ? mBaseUrl + value : value;
	}

	private static boolean contains(JSONArray array, String value) {
		for (int i = 0; array != null && i < array.length(); i++) {
			if (value.equals(array.opt(i).toString())) return true;
		}
		return false;
	}

	private static int intParam(Map<String, String> query, String name) {
		try {
			return Integer.parseInt(query.get(name));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery == null) return query;
		for (String pair : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			if (eq < 0) continue;
			query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
					URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return query;
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static String contentType(String name) {
		if (name.endsWith(".png")) return "image/png";
		if (name.endsWith(".mp4")) return "video/mp4";
		return "application/octet-stream";
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
