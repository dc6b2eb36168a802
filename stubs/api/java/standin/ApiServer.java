/*
 * Stand-in for the app's API server and web feeds, which can't be had here. It answers the calls
 * of APIProvider and Provider (JSON calls, RSS feeds, images) from the seed data in stubs/api/data
 * and the requests it gets, and keeps what it is sent in memory. Tests start it in-process with
 * start(); main() starts it alone at the api_endpoint of src/main/res/values/strings.xml.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {
	/** Where the running server is kept, so a start from another class loader can free its port. */
	private static final String RUNNING = "standin.ApiServer";
	private static final Pattern AUTH = Pattern.compile("email=\"([^\"]*)\", token=\"([^\"]*)\"");
	private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	private static HttpServer server;
	private static ApiServer current;

	private final File dir;
	private final String apiPath;
	public final Map<String, JSONObject> accounts = new LinkedHashMap<String, JSONObject>();
	private final Map<String, String> tokens = new HashMap<String, String>();
	/** Invited address to the ids of the accounts that invited it. */
	public final Map<String, Set<String>> invitations = new HashMap<String, Set<String>>();
	public final Set<String> reminders = new HashSet<String>();
	final Results results;
	private final JSONObject feeds;

	private ApiServer(File dir, String apiPath) throws IOException, JSONException {
		this.dir = dir;
		this.apiPath = apiPath;
		JSONArray seed = new JSONArray(read("data/accounts.json"));
		for (int i = 0; i < seed.length(); i++)
			accounts.put(seed.getJSONObject(i).getString("id"), seed.getJSONObject(i));
		results = new Results(this, new JSONObject(read("data/test.json")), new JSONObject(read("data/factors.json")),
				new JSONObject(read("data/polls.json")));
		feeds = new JSONObject(read("data/feeds.json"));
	}

	/**
	 * Serves the API at endpoint (its host, port and path) with fresh seed data, starting the
	 * server when it isn't running yet.
	 */
	public static synchronized ApiServer start(String endpoint) throws IOException, JSONException {
		URI uri = URI.create(endpoint);
		current = new ApiServer(new File(System.getProperty("standin.dir", "stubs/api")), uri.getPath());
		if (server == null) {
			Object running = System.getProperties().get(RUNNING);
			if (running instanceof HttpServer)
				((HttpServer)running).stop(0);
			server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
			server.createContext("/", exchange -> current.handle(exchange));
			server.start();
			System.getProperties().put(RUNNING, server);
		}
		return current;
	}

	/** Stops serving, as when the network is down, until the next start. */
	public static synchronized void stop() {
		server.stop(0);
		server = null;
		System.getProperties().remove(RUNNING);
	}

	public static void main(String[] args) throws Exception {
		String strings = new String(Files.readAllBytes(new File("src/main/res/values/strings.xml").toPath()), StandardCharsets.UTF_8);
		Matcher m = Pattern.compile("name=\"api_endpoint\">([^<]+)<").matcher(strings);
		if (!m.find())
			throw new IllegalStateException("strings.xml has no api_endpoint");
		start(m.group(1));
		System.out.println("API stand-in listening at " + m.group(1));
	}

	private String read(String name) throws IOException {
		return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
	}

	/** Handled one at a time on the server's dispatcher thread, so the state needs no locks. */
	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String base = "http://" + ex.getRequestHeaders().getFirst("Host");
			if (path.startsWith("/images/")) {
				File image = new File(dir, "images/" + new File(path).getName());
				send(ex, image.isFile() ? 200 : 404, "image/png", image.isFile() ? Files.readAllBytes(image.toPath()) : new byte[0]);
			} else if (path.startsWith("/feeds/") && feeds.has(path.substring(7))) {
				send(ex, 200, "application/rss+xml; charset=utf-8", feed(path.substring(7), feeds.getJSONObject(path.substring(7)), base).getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith(apiPath)) {
				String[] call = path.substring(apiPath.length()).split("/", 2);
				JSONObject body = null;
				if (ex.getRequestMethod().equals("POST")) {
					String type = ex.getRequestHeaders().getFirst("Content-Type");
					Charset charset = type != null && type.toUpperCase().contains("ISO-8859-1") ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8;
					body = new JSONObject(new String(ex.getRequestBody().readAllBytes(), charset));
				}
				Object result = call(call[0], call.length > 1 ? URLDecoder.decode(call[1], "UTF-8") : null, body,
						ex.getRequestHeaders().getFirst("x-api-auth"), base);
				int status = result == null ? 404 : result instanceof JSONObject && ((JSONObject)result).has("errors") ? 400 : 200;
				send(ex, status, "application/json; charset=utf-8", String.valueOf(result == null ? errors("Not found") : result).getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 404, "text/plain", new byte[0]);
			}
		} catch (JSONException e) {
			send(ex, 400, "application/json; charset=utf-8", errors("Malformed request: " + e.getMessage()).toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	static JSONObject errors(String error) {
		try {
			return new JSONObject().put("errors", new JSONArray().put(error));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	static JSONObject success() throws JSONException {
		return new JSONObject().put("success", true);
	}

	private Object call(String name, String arg, JSONObject body, String auth, String base) throws JSONException {
		if (name.equals("authenticate"))
			return authenticate(body);
		if (name.equals("user"))
			return register(body);
		if (name.equals("passwordReminder"))
			return passwordReminder(body);

		JSONObject me = authenticated(auth);
		if (me == null)
			return errors("Authentication failed");
		switch (name) {
		case "addFacebook": return addFacebook(me, body.getString("fb_token"));
		case "test": return body == null ? results.questions() : results.submitTest(me, body.getJSONObject("answers"));
		case "testResults": return results.testResults(me);
		case "polls":
			if (arg == null)
				return results.polls(base);
			return body == null ? results.poll(me, arg, base) : results.submitPoll(me, arg, body.getJSONObject("answers"));
		case "pollResults": return results.pollResults(arg);
		case "friends": return friends(me, base);
		case "compareFriends": return results.compare(me, arg);
		case "inviteFriend": return invite(me, body.getJSONArray("emails"));
		default: return null;
		}
	}

	private JSONObject signIn(JSONObject account) throws JSONException {
		String token = UUID.randomUUID().toString();
		tokens.put(token, account.getString("id"));
		return new JSONObject().put("token", token).put("email", account.getString("email")).put("firstName", account.getString("firstName"));
	}

	/** The account of the x-api-auth header's token, when its email matches; otherwise null. */
	private JSONObject authenticated(String auth) throws JSONException {
		Matcher m = AUTH.matcher(auth == null ? "" : auth);
		if (!m.find() || !tokens.containsKey(m.group(2)))
			return null;
		JSONObject account = accounts.get(tokens.get(m.group(2)));
		return account.getString("email").equalsIgnoreCase(m.group(1)) ? account : null;
	}

	private JSONObject byEmail(String email) throws JSONException {
		for (JSONObject account : accounts.values())
			if (account.getString("email").equalsIgnoreCase(email.trim()))
				return account;
		return null;
	}

	private JSONObject authenticate(JSONObject body) throws JSONException {
		if (body.has("fb_token")) {
			for (JSONObject account : accounts.values())
				if (body.getString("fb_token").equals(account.optString("fb_token", null)))
					return signIn(account);
			return errors("No account is attached to that Facebook account.");
		}
		JSONObject account = byEmail(body.optString("email"));
		if (account == null || !account.getString("password").equals(body.optString("password")))
			return errors("Invalid email address or password.");
		return signIn(account);
	}

	private JSONObject register(JSONObject body) throws JSONException {
		String email = body.isNull("emailAddress") ? "" : body.getString("emailAddress").trim();
		if (email.isEmpty())
			return errors("An email address is required.");
		if (byEmail(email) != null)
			return errors("That email address is already registered.");
		if (body.isNull("password") || body.getString("password").isEmpty())
			return errors("A password is required.");

		String id = String.valueOf(accounts.size() + 1);
		JSONObject account = new JSONObject().put("id", id).put("email", email).put("password", body.getString("password"))
				.put("friends", new JSONArray()).put("photo", JSONObject.NULL);
		for (String field : new String[] { "firstName", "lastName", "gender", "country", "postalCode" })
			account.put(field, body.isNull(field) ? "" : body.getString(field));
		JSONObject dob = body.optJSONObject("dateOfBirth");
		if (dob != null)
			account.put("dateOfBirth", String.format("%04d-%02d-%02d", dob.getInt("year") + 1900, dob.getInt("month") + 1, dob.getInt("day")));
		accounts.put(id, account);

		Set<String> inviters = invitations.remove(email.toLowerCase());
		if (inviters != null)
			for (String inviter : inviters) {
				account.getJSONArray("friends").put(inviter);
				accounts.get(inviter).getJSONArray("friends").put(id);
			}
		return signIn(account);
	}

	private JSONObject passwordReminder(JSONObject body) throws JSONException {
		JSONObject account = byEmail(body.optString("email"));
		if (account == null)
			return errors("No account uses that email address.");
		reminders.add(account.getString("email"));
		return success();
	}

	private JSONObject addFacebook(JSONObject me, String fbToken) throws JSONException {
		for (JSONObject account : accounts.values())
			if (account != me && fbToken.equals(account.optString("fb_token", null)))
				return errors("That Facebook account is already connected to another account.");
		me.put("fb_token", fbToken);
		return success();
	}

	private JSONArray friends(JSONObject me, String base) throws JSONException {
		JSONArray friends = new JSONArray();
		JSONArray ids = me.getJSONArray("friends");
		for (int i = 0; i < ids.length(); i++) {
			JSONObject friend = accounts.get(ids.getString(i));
			friends.put(new JSONObject().put("id", friend.getString("id"))
					.put("name", friend.getString("firstName") + " " + friend.getString("lastName"))
					.put("photo", friend.isNull("photo") ? JSONObject.NULL : base + "/images/" + friend.getString("photo")));
		}
		return friends;
	}

	private JSONObject invite(JSONObject me, JSONArray emails) throws JSONException {
		for (int i = 0; i < emails.length(); i++)
			if (!EMAIL.matcher(emails.getString(i).trim()).matches())
				return errors("Not a valid email address: " + emails.getString(i).trim());
		for (int i = 0; i < emails.length(); i++) {
			String email = emails.getString(i).trim().toLowerCase();
			if (!invitations.containsKey(email))
				invitations.put(email, new HashSet<String>());
			invitations.get(email).add(me.getString("id"));
		}
		return success();
	}

	/** An RSS 2.0 feed of the items of the entry name of feeds.json. */
	private static String feed(String name, JSONObject data, String base) throws JSONException {
		SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.UK);
		rfc822.setTimeZone(TimeZone.getTimeZone("GMT"));
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<rss version=\"2.0\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\"><channel>");
		xml.append("<title>").append(escape(data.getString("title"))).append("</title>");
		JSONArray items = data.getJSONArray("items");
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			String link = base + "/feeds/" + name + "#" + (i + 1);
			xml.append("<item><title>").append(escape(item.getString("title"))).append("</title>")
					.append("<link>").append(escape(link)).append("</link><guid>").append(escape(link)).append("</guid>")
					.append("<description>").append(escape(item.optString("summary"))).append("</description>")
					.append("<content:encoded>").append(escape(item.getString("content"))).append("</content:encoded>")
					.append("<pubDate>").append(rfc822.format(Date.from(Instant.parse(item.getString("date"))))).append("</pubDate>");
			if (item.has("author"))
				xml.append("<author>").append(escape(item.getString("author"))).append("</author>");
			if (item.has("category"))
				xml.append("<category>").append(escape(item.getString("category"))).append("</category>");
			xml.append("</item>");
		}
		return xml.append("</channel></rss>").toString();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
