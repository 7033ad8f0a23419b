/*
 * Stands in for the link-shortening service the app's share screen uses (the ShortenUrlService
 * setting), which can't be had here. GET <service>?longUrl=<link> answers, as plain text, a short
 * link on this server (the same long link always gets the same short one); GET on a short link
 * redirects (301) to its long link. Started by the tests, and by the README:
 *   java -cp target/classes server.ShortenServer [port]
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShortenServer implements HttpHandler {
	public static final int PORT = 8194;
	private static final String DIGITS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

	private final HttpServer http;
	private final List<String> links = Collections.synchronizedList(new ArrayList<String>());
	private final Map<String, String> codes = Collections.synchronizedMap(new HashMap<String, String>());

	private ShortenServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this);
		http.start();
	}

	public static ShortenServer start(int port) throws IOException {
		return new ShortenServer(port);
	}

	public void stop() {
		http.stop(0);
	}

	/** The long link a short one stands for, or null. */
	public String expand(String shortLink) {
		String code = shortLink.substring(shortLink.lastIndexOf('/') + 1);
		long index = 0;
		for (char c : code.toCharArray()) {
			index = index * DIGITS.length() + DIGITS.indexOf(c);
		}
		return index > 0 && index <= links.size() ? links.get((int) index - 1) : null;
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		String longUrl = null;
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.startsWith("longUrl=")) {
					longUrl = URLDecoder.decode(pair.substring(8), "UTF-8");
				}
			}
		}
		if (path.equals("/shorten")) {
			if (longUrl == null || !(longUrl.startsWith("http://") || longUrl.startsWith("https://"))) {
				send(exchange, 400, "INVALID_URI");
				return;
			}
			String code = codes.get(longUrl);
			if (code == null) {
				links.add(longUrl);
				code = encode(links.size());
				codes.put(longUrl, code);
			}
			send(exchange, 200, "http://127.0.0.1:" + http.getAddress().getPort() + "/" + code);
			return;
		}
		String target = expand(path);
		if (target == null) {
			send(exchange, 404, "NOT_FOUND");
			return;
		}
		exchange.getResponseHeaders().set("Location", target);
		exchange.sendResponseHeaders(301, -1);
		exchange.close();
	}

	private static String encode(long index) {
		StringBuilder code = new StringBuilder();
		while (index > 0) {
			code.insert(0, DIGITS.charAt((int) (index % DIGITS.length())));
			index /= DIGITS.length();
		}
		return code.toString();
	}

	private static void send(HttpExchange exchange, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		start(port);
		System.out.println("Link shortener on http://127.0.0.1:" + port + "/shorten");
	}
}
