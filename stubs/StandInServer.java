import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * STAND-IN for the maker's web services, which can't be had here. Not part of the program.
 * One small HTTP server on 127.0.0.1 that the edition files point at:
 * <ul>
 * <li>POST /contact   stores the posted contact form (name, email, subject, msg) in a file under the data folder</li>
 * <li>GET  /version   answers the new-version check with the version this server was started with</li>
 * <li>GET  /files/NAME serves a file kept in stubs/files (the ffmpeg download stand-in)</li>
 * <li>any  /activate  the licence activation server: always refuses</li>
 * </ul>
 * Start: {@code java stubs/StandInServer.java [port=8765] [version=1.0] [dataFolder=stubs/received]}
 */
public class StandInServer {

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		String version = args.length > 1 ? args[1] : "1.0";
		Path data = Paths.get(args.length > 2 ? args[2] : "stubs/received");
		Path files = Paths.get("stubs/files").toAbsolutePath();
		Files.createDirectories(data);

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/contact", ex -> {
			if (!"POST".equals(ex.getRequestMethod())) {
				answer(ex, 405, "POST only");
				return;
			}
			StringBuilder sb = new StringBuilder();
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			for (String pair : body.split("&")) {
				int eq = pair.indexOf('=');
				if (eq < 0) continue;
				sb.append(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8)).append(": ")
						.append(URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8)).append('\n');
			}
			String name = "contact-" + new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date()) + ".txt";
			Files.writeString(data.resolve(name), sb.toString());
			answer(ex, 200, "OK");
		});
		server.createContext("/version", ex -> answer(ex, 200, version));
		server.createContext("/files/", ex -> {
			Path f = files.resolve(ex.getRequestURI().getPath().substring("/files/".length())).normalize().toAbsolutePath();
			if (!f.startsWith(files) || !Files.isRegularFile(f)) {
				answer(ex, 404, "not found");
				return;
			}
			byte[] bytes = Files.readAllBytes(f);
			ex.sendResponseHeaders(200, bytes.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(bytes);
			}
		});
		server.createContext("/activate", ex -> answer(ex, 403, "refused"));
		server.start();
		System.out.println("stand-in server on http://127.0.0.1:" + port + "/ (version " + version + ", data " + data + ")");
	}

	private static void answer(HttpExchange ex, int code, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}
}
