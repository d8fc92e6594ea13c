/*
 * Stand-in for the account server of the sign-in dialog (nova.auth.AuthApi, nova.auth.User), whose
 * real host can't be had. A small HTTP server on the loopback address that answers the three
 * requests the program sends, with accounts held in memory:
 *   POST authenticate.json    "Authorization: Basic b64(email:password)" -> 200 {"token": ...}, else 401
 *   GET  user.json            "Authorization: Token token=\"...\""        -> 200 {"user": {...}}, else 401
 *   POST reset_password.json  {"email": ...}                               -> 200 for a known email, else 404
 * A reset request is only recorded; completeReset(email, password) does what the emailed link does.
 * The program finds it through the system property nova.apiUrl, e.g. -Dnova.apiUrl=http://127.0.0.1:8917/
 *
 * Start: java standin.SignInServer [port [email password]...]   (port 0 or none: a free port)
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.json.Json;
import javax.json.JsonObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SignInServer {

	private static final class Account {
		final int id;
		final String email;
		volatile String password;
		volatile String token;
		Account(int id, String email, String password) {
			this.id = id;
			this.email = email;
			this.password = password;
		}
	}

	private final HttpServer server;
	private final Map<String, Account> accounts = new ConcurrentHashMap<>();
	private final List<String> resetRequests = new ArrayList<>();

	public SignInServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/authenticate.json", this::authenticate);
		server.createContext("/user.json", this::user);
		server.createContext("/reset_password.json", this::resetPassword);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The value for the nova.apiUrl property. */
	public String getUrl() {
		return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	public void addAccount(String email, String password) {
		accounts.put(email, new Account(accounts.size() + 1, email, password));
	}

	/** Sets a new password for an account with a reset request, as the emailed link does. */
	public boolean completeReset(String email, String newPassword) {
		Account a = accounts.get(email);
		synchronized (resetRequests) {
			if (a == null || !resetRequests.remove(email)) return false;
		}
		a.password = newPassword;
		a.token = null;
		return true;
	}

	/** The emails of the reset requests not yet completed. */
	public List<String> getResetRequests() {
		synchronized (resetRequests) {
			return new ArrayList<>(resetRequests);
		}
	}

	private void authenticate(HttpExchange ex) throws IOException {
		if (!"POST".equals(ex.getRequestMethod())) { send(ex, 405, null); return; }
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		Account a = null;
		String password = null;
		if (auth != null && auth.startsWith("Basic ")) {
			String pair;
			try {
				pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
			} catch (IllegalArgumentException e) {
				pair = "";
			}
			int colon = pair.indexOf(':');
			if (colon >= 0) {
				a = accounts.get(pair.substring(0, colon));
				password = pair.substring(colon + 1);
			}
		}
		if (a == null || !a.password.equals(password)) { send(ex, 401, "{\"error\":\"unauthorized\"}"); return; }
		a.token = UUID.randomUUID().toString();
		send(ex, 200, Json.createObjectBuilder().add("token", a.token).build().toString());
	}

	private void user(HttpExchange ex) throws IOException {
		if (!"GET".equals(ex.getRequestMethod())) { send(ex, 405, null); return; }
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		String prefix = "Token token=\"";
		Account a = null;
		if (auth != null && auth.startsWith(prefix) && auth.endsWith("\"")) {
			String token = auth.substring(prefix.length(), auth.length() - 1);
			for (Account each : accounts.values())
				if (token.equals(each.token)) a = each;
		}
		if (a == null) { send(ex, 401, "{\"error\":\"unauthorized\"}"); return; }
		ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
		JsonObject user = Json.createObjectBuilder()
				.add("id", a.id)
				.add("email", a.email)
				.add("token", a.token)
				.add("token_expires_at", now.plusDays(1).format(DateTimeFormatter.ISO_ZONED_DATE_TIME))
				.add("last_auth", now.format(DateTimeFormatter.ISO_ZONED_DATE_TIME))
				.add("feature_sets", Json.createArrayBuilder().add("model-builder"))
				.build();
		send(ex, 200, Json.createObjectBuilder().add("user", user).build().toString());
	}

	private void resetPassword(HttpExchange ex) throws IOException {
		if (!"POST".equals(ex.getRequestMethod())) { send(ex, 405, null); return; }
		String email = null;
		try (InputStream in = ex.getRequestBody()) {
			String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			email = Json.createReader(new StringReader(body)).readObject().getString("email", null);
		} catch (RuntimeException e) {
			send(ex, 400, "{\"error\":\"bad request\"}");
			return;
		}
		if (email == null || !accounts.containsKey(email)) { send(ex, 404, "{\"error\":\"unknown email\"}"); return; }
		synchronized (resetRequests) {
			resetRequests.add(email);
		}
		send(ex, 200, "{}");
	}

	private static void send(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		SignInServer s = new SignInServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		for (int i = 1; i + 1 < args.length; i += 2) s.addAccount(args[i], args[i + 1]);
		System.out.println("Sign-in stand-in at " + s.getUrl() + "  (start the program with -Dnova.apiUrl=" + s.getUrl() + ")");
	}
}
