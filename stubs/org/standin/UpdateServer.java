/*
 * Stand-in for the game's update server (http://update.example/check.php, reached through
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=N). Any path ending in check.php answers the body
 * "no" when the query's vr (the game's MIDlet-Version) is not older than --latest, else the
 * --url download address. Listens on 127.0.0.1 only.
 * Usage: java -cp <stubs jar> org.standin.UpdateServer --port N --latest 1.0.0 --url URL
 */
package org.standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class UpdateServer {
	public static void main(String[] args) throws IOException {
		int port = 18080;
		String latest = "1.0.0";
		String url = "http://update.example/game.jad";
		for (int i = 0; i + 1 < args.length; i += 2) {
			if (args[i].equals("--port")) {
				port = Integer.parseInt(args[i + 1]);
			} else if (args[i].equals("--latest")) {
				latest = args[i + 1];
			} else if (args[i].equals("--url")) {
				url = args[i + 1];
			}
		}
		final String newest = latest;
		final String download = url;
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", (HttpExchange exchange) -> {
			String path = exchange.getRequestURI().getPath();
			String vr = param(exchange.getRequestURI().getRawQuery(), "vr");
			byte[] body = (older(vr, newest) ? download : "no").getBytes("UTF-8");
			int status = path != null && path.endsWith("check.php") ? 200 : 404;
			exchange.sendResponseHeaders(status, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
		System.out.println("update server on 127.0.0.1:" + port + ", latest " + latest);
	}

	static String param(String query, String name) throws IOException {
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.startsWith(name + "=")) {
					return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
				}
			}
		}
		return "";
	}

	/** True when dotted version a is older than b; a part that is not a number counts as 0. */
	static boolean older(String a, String b) {
		String[] x = a.split("\\.");
		String[] y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = number(x, i) - number(y, i);
			if (d != 0) {
				return d < 0;
			}
		}
		return false;
	}

	private static int number(String[] parts, int i) {
		try {
			return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
