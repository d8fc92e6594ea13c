/*
 * Stand-in for the update servers (nova.auth.Manifest, nova.auth.CheckForUpdates, nova.auth.Updater),
 * whose real hosts can't be had: a small HTTP server on the loopback address that serves the files of
 * a folder it is given, by name. The folder holds the manifest (app.sampleware.model-builder.json),
 * the self-updater (updater.jar) and the release downloads the manifest names.
 * The program finds it through the system properties nova.manifestUrl and nova.downloadsUrl, e.g.
 *   -Dnova.manifestUrl=http://127.0.0.1:8918/ -Dnova.downloadsUrl=http://127.0.0.1:8918/
 *
 * Start: java standin.UpdateServer [port] folder   (port 0 or none: a free port)
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class UpdateServer {

	private final HttpServer server;
	private final Path folder;

	public UpdateServer(int port, File folder) throws IOException {
		this.folder = folder.toPath().toAbsolutePath().normalize();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::serve);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The value for the nova.manifestUrl and nova.downloadsUrl properties. */
	public String getUrl() {
		return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	private void serve(HttpExchange ex) throws IOException {
		if (!"GET".equals(ex.getRequestMethod())) {
			ex.sendResponseHeaders(405, -1);
			ex.close();
			return;
		}
		String name = URI.create(ex.getRequestURI().getRawPath()).getPath();
		Path file = folder.resolve(name.replaceFirst("^/+", "")).normalize();
		if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		byte[] bytes = Files.readAllBytes(file);
		String type = file.toString().endsWith(".json") ? "application/json" : "application/octet-stream";
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length == 0) {
			System.err.println("usage: java standin.UpdateServer [port] folder");
			System.exit(2);
		}
		int port = args.length > 1 ? Integer.parseInt(args[0]) : 0;
		UpdateServer s = new UpdateServer(port, new File(args[args.length - 1]));
		System.out.println("Update stand-in at " + s.getUrl() + " serving " + s.folder
				+ "  (start the program with -Dnova.manifestUrl=" + s.getUrl() + " -Dnova.downloadsUrl=" + s.getUrl() + ")");
	}
}
