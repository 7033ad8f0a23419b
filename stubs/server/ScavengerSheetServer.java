/*
 * Stands in for the scavenger hunt's submission sheet (the ScavGDocURL setting: a web form whose
 * entries land in a spreadsheet), which can't be had here: a content server whose form path keeps
 * each posted entry (its entry.N.single fields) as a row of the sheet, and answers a GET of that
 * path with the stored rows, one a line, fields separated by tabs in field order.
 */
package server;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ScavengerSheetServer extends ContentServer {
	public static final String FORM_PATH = "/scavenger/formResponse";

	/** The rows of the sheet: each entry's fields by name (entry.0.single, entry.1.single, ...). */
	public final List<Map<String, String>> rows = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	protected ScavengerSheetServer(File folder, int port) throws IOException {
		super(folder, port);
	}

	public static ScavengerSheetServer start(File folder, int port) throws IOException {
		return new ScavengerSheetServer(folder, port);
	}

	@Override
	protected byte[] answer(String path, String query, String body) {
		if (!FORM_PATH.equals(path)) {
			return null;
		}
		StringBuilder text = new StringBuilder();
		if (body.length() > 0) {
			rows.add(parse(body));
			text.append("Your response has been recorded.\n");
		} else {
			synchronized (rows) {
				for (Map<String, String> row : rows) {
					text.append(String.join("\t", row.values())).append('\n');
				}
			}
		}
		return text.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
	}

	private static Map<String, String> parse(String form) {
		Map<String, String> fields = new TreeMap<String, String>();
		for (String pair : form.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				try {
					fields.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return fields;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 1 ? Integer.parseInt(args[1]) : PORT;
		start(new File(args[0]), port);
		System.out.println("Scavenger sheet at http://127.0.0.1:" + port + FORM_PATH + ", serving " + args[0]);
	}
}
