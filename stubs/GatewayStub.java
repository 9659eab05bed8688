/*
 * Stand-in for the Telbetix gateway, which is not available here: a plain HTTP server on loopback
 * that takes the A37 service's requests (POST /register and POST /message, JSON bodies), prints
 * each on one line and answers 200.
 * Run: java stubs/GatewayStub.java PORT
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class GatewayStub {
	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String kind = exchange.getRequestURI().getPath().substring(1);
			System.out.println(kind + " " + body);
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		System.out.println("Gateway stand-in listening on localhost:" + port);
	}
}
