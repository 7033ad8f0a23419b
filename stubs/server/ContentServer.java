/*
 * Stands in for the event's content server (the CloudDirectory setting), which can't be had here:
 * serves the files of a folder over HTTP on 127.0.0.1, with Content-Length and Last-Modified, and
 * keeps what is posted to it. Started by the tests, and by the README:
 *   java -cp target/classes server.ContentServer <folder> [port]
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ContentServer implements HttpHandler {
	public static final int PORT = 8097;

	/** What a client posted: the request path and its body. */
	public static class Posted {
		public final String path;
		public final String body;

		Posted(String path, String body) {
			this.path = path;
			this.body = body;
		}
	}

	private final File folder;
	private final HttpServer http;
	public final List<Posted> posted = Collections.synchronizedList(new ArrayList<Posted>());

	protected ContentServer(File folder, int port) throws IOException {
		this.folder = folder;
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this);
		http.start();
	}

	public static ContentServer start(File folder, int port) throws IOException {
		return new ContentServer(folder, port);
	}

	public void stop() {
		http.stop(0);
	}

	/** Answers a path with other content than a file; a null answer serves the file. */
	protected byte[] answer(String path, String query, String body) {
		return null;
	}

	public static String contentType(String name) {
		if (name.endsWith(".xml") || name.endsWith(".rss")) {
			return "text/xml";
		} else if (name.endsWith(".json")) {
			return "application/json";
		} else if (name.endsWith(".html")) {
			return "text/html";
		}
		return "application/octet-stream";
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = exchange.getRequestBody();
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) != -1) {
			body.write(buffer, 0, read);
		}
		String text = body.toString("UTF-8");
		if (exchange.getRequestMethod().equals("POST") || exchange.getRequestMethod().equals("PUT")) {
			posted.add(new Posted(path, text));
		}
		byte[] content = answer(path, query, text);
		File file = new File(folder, path);
		if (content == null && file.isFile()) {
			content = Files.readAllBytes(file.toPath());
			SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("GMT"));
			exchange.getResponseHeaders().set("Last-Modified", format.format(new Date(file.lastModified())));
			exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
		}
		if (content == null) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		if (!exchange.getResponseHeaders().containsKey("Content-Type")) {
			exchange.getResponseHeaders().set("Content-Type", "text/plain");
		}
		boolean head = exchange.getRequestMethod().equals("HEAD");
		exchange.sendResponseHeaders(200, head ? -1 : content.length);
		if (!head) {
			OutputStream out = exchange.getResponseBody();
			out.write(content);
			out.close();
		}
		exchange.close();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 1 ? Integer.parseInt(args[1]) : PORT;
		start(new File(args[0]), port);
		System.out.println("Serving " + args[0] + " on http://127.0.0.1:" + port + "/");
	}
}
