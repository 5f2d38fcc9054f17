/*
 * Stand-in for the feed publisher's web server: serves the files under a folder (stubs/www) by
 * request path, the query left aside, so http://feeds.example/webcasts?xml is stubs/www/webcasts.
 * The hosts file beside this folder maps the feed hosts to 127.0.0.1 for the JVM
 * (-Djdk.net.hosts.file).
 */
package com.welsavel.CFA.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class FeedServer implements HttpHandler {
	private final File root;
	private final HttpServer server;

	public FeedServer(File root, int port) throws IOException {
		this.root = root;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException {
		File file = new File(root, exchange.getRequestURI().getPath());
		if (!file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
		exchange.sendResponseHeaders(200, file.length());
		OutputStream out = exchange.getResponseBody();
		Files.copy(file.toPath(), out);
		out.close();
	}

	private static String contentType(String name) {
		if (name.endsWith(".mp3")) {
			return "audio/mpeg";
		} else if (name.endsWith(".mp4")) {
			return "video/mp4";
		} else if (name.endsWith(".png")) {
			return "image/png";
		}
		return "application/rss+xml";
	}
}
