/*
 * Stands in for the web-sync API that SettingsActivity and SyncActivity call (the WebSyncAPIURL
 * setting; the code names a fixed address), which can't be had here. On 127.0.0.1 it
 * keeps accounts (user name, password, id) and each account's favourite events (by SyncID):
 *   GET  current_user.xml?key=K       with Basic auth: <user><id>ID</id>...</user>; 401 for an
 *                                     unknown user or a wrong password
 *   GET  users/ID.json?key=K          the account's favourites:
 *                                     {"user":{"id":"ID","upcoming_events":{"event":[{"id":"5"}]}}}
 *   POST users/ID/votes.xml?key=K     form field votes=<votes><vote><event>5</event><action>1</action>
 *                                     </vote>...</votes>, applied in order (1 adds, 0 removes);
 *                                     answers <success>true</success>
 * With facebook=true in the query the id is a Facebook id, which has no account here. Unknown ids
 * answer 404. Started by the tests, and by the README:
 *   java -cp target/classes server.WebSyncServer [port] [user:password:id ...]
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebSyncServer implements HttpHandler {
	public static final int PORT = 8182;

	private static final Pattern USER_PATH = Pattern.compile("/users/([^/]+)(\\.json|/votes\\.xml)");
	private static final Pattern VOTE = Pattern.compile("<vote><event>(\\d+)</event><action>(\\d)</action></vote>");

	private final HttpServer http;
	private final Map<String, String[]> accounts = new HashMap<String, String[]>();
	private final Map<String, Set<String>> favorites = new HashMap<String, Set<String>>();

	private WebSyncServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this);
		http.start();
	}

	public static WebSyncServer start(int port) throws IOException {
		return new WebSyncServer(port);
	}

	public void stop() {
		http.stop(0);
	}

	public synchronized void addUser(String name, String password, String id) {
		accounts.put(name, new String[] { password, id });
		favorites.put(id, new LinkedHashSet<String>());
	}

	/** The SyncIDs of the account's favourite events, in the order they were added. */
	public synchronized Set<String> favorites(String id) {
		return favorites.get(id);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getQuery();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		synchronized (this) {
			if (path.equals("/current_user.xml")) {
				String id = authenticate(exchange.getRequestHeaders().getFirst("Authorization"));
				if (id == null) {
					FeedbackFormServer.reply(exchange, 401, "text/xml", "<error>Invalid user name or password</error>");
				} else {
					FeedbackFormServer.reply(exchange, 200, "text/xml", "<user><id>" + id + "</id></user>");
				}
				return;
			}
			Matcher user = USER_PATH.matcher(path);
			boolean facebook = query != null && query.contains("facebook=true");
			if (!user.matches() || facebook || !favorites.containsKey(user.group(1))) {
				FeedbackFormServer.reply(exchange, 404, "text/plain", "");
				return;
			}
			Set<String> events = favorites.get(user.group(1));
			if (user.group(2).equals(".json")) {
				StringBuilder json = new StringBuilder("{\"user\":{\"id\":\"").append(user.group(1))
						.append("\",\"upcoming_events\":{\"event\":[");
				for (String event : events) {
					json.append(json.charAt(json.length() - 1) == '[' ? "" : ",").append("{\"id\":\"").append(event).append("\"}");
				}
				FeedbackFormServer.reply(exchange, 200, "application/json", json.append("]}}}").toString());
			} else {
				String votes = FeedbackFormServer.formFields(body).get("votes");
				Matcher vote = VOTE.matcher(votes == null ? "" : votes);
				while (vote.find()) {
					if (vote.group(2).equals("1")) {
						events.add(vote.group(1));
					} else {
						events.remove(vote.group(1));
					}
				}
				FeedbackFormServer.reply(exchange, 200, "text/xml", "<success>" + (votes != null) + "</success>");
			}
		}
	}

	/** The account id for a Basic Authorization header with a known user and the right password. */
	private String authenticate(String authorization) {
		if (authorization == null || !authorization.startsWith("Basic ")) {
			return null;
		}
		String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
		String[] account = accounts.get(credentials[0]);
		return account != null && credentials.length == 2 && account[0].equals(credentials[1]) ? account[1] : null;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		WebSyncServer server = start(port);
		for (int i = 1; i < args.length; i++) {
			String[] account = args[i].split(":", 3);
			server.addUser(account[0], account[1], account[2]);
		}
		System.out.println("Web-sync API on http://127.0.0.1:" + port + "/");
	}
}
