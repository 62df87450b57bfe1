/*
 * A stand-in for the internet-radio station directory host www.stations.example, not the real
 * directory. It serves the continent files /radio/1.xml .. /radio/6.xml and the country station
 * files from stubs/data/radio/ by path (404 for anything else). The app keeps its own URLs; the
 * JVM settings -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port> send that host's requests here.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class StationDirectoryStandIn {

	/** The data folder, relative to the project root (the working directory of builds and runs). */
	static final Path DATA_DIR = Paths.get("stubs", "data", "radio");

	private final int requestedPort;
	private HttpServer server;

	public StationDirectoryStandIn(int port) {
		this.requestedPort = port;
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server != null ? server.getAddress().getPort() : requestedPort;
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			// Through a proxy the request line holds the absolute URL; getPath() is the path either way.
			String path = exchange.getRequestURI().getPath();
			Path file = resolve(path);
			String method = exchange.getRequestMethod();
			if (file == null || !("GET".equals(method) || "HEAD".equals(method))) {
				byte[] body = "Not found\n".getBytes("UTF-8");
				exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
				exchange.sendResponseHeaders(404, "HEAD".equals(method) ? -1 : body.length);
				if (!"HEAD".equals(method)) {
					try (OutputStream out = exchange.getResponseBody()) {
						out.write(body);
					}
				}
				return;
			}
			byte[] body = Files.readAllBytes(file);
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
			exchange.sendResponseHeaders(200, "HEAD".equals(method) ? -1 : body.length);
			if (!"HEAD".equals(method)) {
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
		} finally {
			exchange.close();
		}
	}

	/** Maps /radio/<name> to a regular file in the data folder, or null. */
	private static Path resolve(String path) {
		if (path == null || !path.startsWith("/radio/")) {
			return null;
		}
		Path base = DATA_DIR.toAbsolutePath().normalize();
		Path file = base.resolve(path.substring("/radio/".length())).normalize();
		if (!file.startsWith(base) || !Files.isRegularFile(file)) {
			return null;
		}
		return file;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		StationDirectoryStandIn standIn = new StationDirectoryStandIn(port);
		standIn.start();
		System.out.println("Station directory stand-in on http://127.0.0.1:" + standIn.getPort() + "/");
		Runtime.getRuntime().addShutdownHook(new Thread(standIn::stop));
	}
}
