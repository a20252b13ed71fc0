package COM.elrolix.stubs.licensing;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN for the licence server, which is not part of this project. It REFUSES EVERY REQUEST:
 * each one, whatever its path or method, gets HTTP 403, which the core's licence clients read as a
 * failed licence request or refresh. It issues no licence and makes no key, so the core stays
 * unlicensed.
 * <p>
 * Usage: {@code LicenceServerStandIn <config properties>}, with the core's configuration file; it
 * listens on the port of LICENSING_SERVER_URI (an http://localhost:PORT/... address).
 */
public final class LicenceServerStandIn
{
	private static final byte[] kRefusal = "Licence request refused: this is a stand-in licence server that refuses every request."
			.getBytes(StandardCharsets.UTF_8);

	private LicenceServerStandIn()
	{
	}

	public static void main(String[] args) throws IOException
	{
		if (args.length < 1) {
			System.err.println("Usage: LicenceServerStandIn <config properties>");
			System.exit(1);
		}
		Properties config = new Properties();
		try (InputStream in = new FileInputStream(args[0])) {
			config.load(in);
		}
		URI uri = URI.create(config.getProperty("LICENSING_SERVER_URI").trim());
		if (!"http".equals(uri.getScheme()) || uri.getPort() < 0) {
			System.err.println("LICENSING_SERVER_URI must be http://localhost:PORT/...: " + uri);
			System.exit(1);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", uri.getPort()), 0);
		server.createContext("/", LicenceServerStandIn::refuse);
		server.start();
		System.out.println("Licence server stand-in refusing every request on port " + uri.getPort());
	}

	private static void refuse(HttpExchange exchange) throws IOException
	{
		exchange.getRequestBody().readAllBytes();
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(403, kRefusal.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(kRefusal);
		}
	}
}
