// Stand-in for the update server behind UpdateChecker.UPDATE_URL, which cannot be had here.
// Run: java stubs/UpdateServer.java PORT NEWEST_VERSION; it listens on loopback.
// GET /gpro/update_check.php?app=A&version=V answers with a message naming A and the newest
// version when V is older, else with an empty body.

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class UpdateServer {

	public static void main(String[] args) throws Exception {
		String newest = args[1];
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/gpro/update_check.php", exchange -> {
			Map<String, String> query = new HashMap<>();
			String raw = exchange.getRequestURI().getRawQuery();
			for (String pair : raw == null ? new String[0] : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
			String version = query.getOrDefault("version", "");
			byte[] body = compare(version, newest) < 0
					? ("A new version of " + query.get("app") + " is out: " + newest + " (you have " + version + ").")
							.getBytes(StandardCharsets.UTF_8)
					: new byte[0];
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.out.println("Update server stand-in on 127.0.0.1:" + args[0] + ", newest version " + newest);
	}

	/** Compares dotted versions numerically, part by part; a missing part counts as 0. */
	static int compare(String a, String b) {
		String[] pa = a.split("\\."), pb = b.split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			int c = Integer.compare(part(pa, i), part(pb, i));
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	static int part(String[] parts, int i) {
		return i < parts.length && parts[i].matches("\\d+") ? Integer.parseInt(parts[i]) : 0;
	}
}
