/*
 * Stands in for the feedback form that SettingsActivity posts to (the FeedbackFormURL setting; in
 * the code a Google Docs spreadsheet form), which can't be had here: a form handler on 127.0.0.1
 * that stores each submission (its form fields, entry.N.single) and answers 200. Started by the
 * tests, and by the README:
 *   java -cp target/classes server.FeedbackFormServer [port]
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FeedbackFormServer implements HttpHandler {
	public static final int PORT = 8181;

	private final HttpServer http;
	/** Each stored submission: its form fields by name. */
	public final List<Map<String, String>> submissions = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	private FeedbackFormServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/formResponse", this);
		http.start();
	}

	public static FeedbackFormServer start(int port) throws IOException {
		return new FeedbackFormServer(port);
	}

	public void stop() {
		http.stop(0);
	}

	/** The fields of a form body (application/x-www-form-urlencoded). */
	static Map<String, String> formFields(String body) {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return fields;
	}

	static void reply(HttpExchange exchange, int status, String contentType, String text) throws IOException {
		byte[] content = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, content.length == 0 ? -1 : content.length);
		if (content.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(content);
			out.close();
		}
		exchange.close();
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> fields = formFields(body);
		if (!exchange.getRequestMethod().equals("POST") || fields.isEmpty()) {
			reply(exchange, 400, "text/plain", "");
			return;
		}
		submissions.add(fields);
		reply(exchange, 200, "text/xml", "<response>Your response has been recorded.</response>");
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		start(port);
		System.out.println("Feedback form on http://127.0.0.1:" + port + "/formResponse");
	}
}
