package stubs;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

/**
 * STAND-IN for the licence server (trial certificate and personal certificate issue).
 * It always refuses at once: every request is answered 403 with an empty body.
 * Usage: LicenseServerStub [port] (default 9280, localhost only).
 */
public class LicenseServerStub {

	public static HttpServer start(int port) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(403, -1);
			exchange.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9280;
		start(port);
		System.out.println("licence server stand-in (always refuses) on 127.0.0.1:" + port);
	}
}
