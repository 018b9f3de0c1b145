package musicserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stands in for the music server the music screen downloads its tracks from: serves the files of
 * one folder (the placeholder tracks in stubs/music) over HTTP on localhost, WAV as audio/wav.
 * Run: java -cp target/classes musicserver.MusicServer [port, default 8642] [folder, default stubs/music]
 */
public final class MusicServer {
	public static final int PORT = 8642;

	// Port 0 takes a free port: read it from the server's address
	public static HttpServer start(int port, File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			// Only the last segment is taken, so nothing outside the folder is served
			File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
			if (!file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			exchange.getResponseHeaders().set("Content-Type", file.getName().endsWith(".wav") ? "audio/wav" : "application/octet-stream");
			exchange.sendResponseHeaders(200, file.length());
			try (OutputStream out = exchange.getResponseBody()) {
				Files.copy(file.toPath(), out);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		File folder = new File(args.length > 1 ? args[1] : "stubs/music");
		start(port, folder);
		System.out.println("Serving " + folder.getAbsolutePath() + " on http://127.0.0.1:" + port + "/");
	}
}
