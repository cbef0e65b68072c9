// Stand-in for the app's register.php server, which can't be had here: a small working replacement
// that keeps accounts in memory. Start it with: java stubs/server/registerserver/RegisterServer.java PORT
package registerserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class RegisterServer {

	public final Map<String, Map<String, String>> accounts = new HashMap<>();
	public final HttpServer server;

	public RegisterServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/register.php", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) {
				form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			}
		}
		String status = register(form);
		String reply = status.equals("success")
				? "{\"status\":\"success\",\"session\":\"" + form.get("session") + "\",\"username\":\"" + quote(form.get("username")) + "\"}"
				: "{\"status\":\"" + status + "\"}";
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private String register(Map<String, String> form) {
		String username = form.getOrDefault("username", "");
		String email = form.getOrDefault("email", "");
		String device = form.getOrDefault("device_id", "");
		if (username.length() < 4) return "Username too short";
		if (form.getOrDefault("password", "").length() < 6) return "Password too short";
		if (!form.getOrDefault("phone", "").matches("\\d{11}")) return "Invalid phone number";
		if (accounts.containsKey(username)) return "username already used";
		if (accounts.values().stream().anyMatch(a -> a.get("email").equalsIgnoreCase(email))) return "email already used";
		if (accounts.values().stream().filter(a -> device.equals(a.get("device_id"))).count() >= 3) return "Device limit reached";
		form.put("session", UUID.randomUUID().toString());
		accounts.put(username, form);
		return "success";
	}

	private static String quote(String text) {
		return text.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	public static void main(String[] args) throws IOException {
		RegisterServer registerServer = new RegisterServer(Integer.parseInt(args[0]));
		System.out.println("register server on http://127.0.0.1:" + registerServer.port() + "/register.php");
	}
}
