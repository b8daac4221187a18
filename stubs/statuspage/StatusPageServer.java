// Stand-in for the status page that ItemInfoProvider fetches: a small HTTP server on this machine
// (127.0.0.1, port 80) that serves the page file it is handed at /d3/en/status. stubs/hosts, handed
// to the test JVM with -Djdk.net.hosts.file, points the page's host at it.
package statuspage;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class StatusPageServer {
	private final HttpServer server;
	private volatile Path page;

	public StatusPageServer(Path page) throws IOException {
		this.page = page;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
		server.createContext("/d3/en/status", exchange -> {
			byte[] body = Files.readAllBytes(this.page);
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	/** Serves another page file from the next request on. */
	public void serve(Path page) {
		this.page = page;
	}

	public void stop() {
		server.stop(0);
	}
}
