package nova.auth;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Base64;
import java.util.Timer;
import java.util.TimerTask;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonValue;

import nova.MainApp;
import nova.util.OSUtils;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.AbstractHttpMessage;

/* This class is intended to handle the initial contact
 * with the web API for the authentication process:
 *  (1) Take login / password and Base64 encode login:password
 *  (2) Send authentication request to API using Base64 encoded string
 *  (3) Return the session token String back to the calling method
 */
public final class AuthApi {

	// Host
	private static String baseUrl = System.getProperty("nova.apiUrl", "https://api.veltrix.example/api/v1/");

	// Timeout
	private static final int timeoutSeconds = 5;

	// max number of attempts to make
	private static final int maxAttempts = 5;

	// Paths
	private static final String RESET_PASSWORD_PATH = "reset_password.json";
	private static final String AUTHENTICATE_PATH = "authenticate.json";
	private static String USER_PATH = "user.json";

	// App name
	private static final String APP_NAME = "Veltrix Model Builder";
	/**
	 * Built once when the class loads. For version 2.1 on Linux 5.4 it begins "Veltrix Model
	 * Builder/2.1 (Linux/5.4;", followed by the locale and ";)".
	 */
	private static final String userAgent;

	static {
		// Get version
		InputStream verStream = MainApp.class.getResourceAsStream("resources/version/version.txt");
		BufferedReader reader = new BufferedReader(new InputStreamReader(verStream));
		// Kept only when readLine throws. An empty version file makes readLine return null, and
		// String.format then writes "null" into the agent.
		String version = "XX";
		try {
			version = reader.readLine();
		} catch (IOException e) {
			// use default
		}
		userAgent = String.format("%s/%s (%s/%s;%s;)",
				APP_NAME,
				version,
				System.getProperty("os.name"),
				System.getProperty("os.version"),
				HistogramScriptFactory.getLocale());

	}

	/**
	 * Package-private so User sends the same headers on its requests. Device-Platform is null when
	 * none of the three OS checks match.
	 */
	static void addCommonHeaders(AbstractHttpMessage message) {
		message.addHeader("Content-type", "application/json");
		message.addHeader("Device-ID", HistogramScriptFactory.getHardwareId());
		message.addHeader("Device-Platform",OSUtils.isMac()?"MacOS": OSUtils.isWindows()?"Windows":OSUtils.isLinux()?"Linux":null);
		message.addHeader("User-Agent", userAgent);
	}

	/**
	 * Requests a password reset for the email specified.
	 * @param email - the email address of the account
	 * @return an HTTP status code
	 */
	public static int requestPasswordReset(String email) {

		HttpPost post = null;

		// ----- Attempt to resolve request
		try {

			// Configure HttpClient to timeout quickly
			RequestConfig config = RequestConfig.custom()
					.setConnectTimeout(timeoutSeconds * 1000)
					.setConnectionRequestTimeout(timeoutSeconds * 1000)
					.setSocketTimeout(timeoutSeconds * 1000).build();
			HttpClient client = HttpClientBuilder.create()
					.setDefaultRequestConfig(config).build();

			// All three client timeouts are 5 * 1000 = 5000 ms, and each applies to one phase.
			post = new HttpPost(baseUrl + RESET_PASSWORD_PATH);

			// Add post headers
			addCommonHeaders(post);

			// Add post data
			StringEntity postData = new StringEntity(String.format("{\"%s\": \"%s\"}",
					"email", email));

			post.setEntity(postData);

			// create a timer to cancel if the response is too long
			final HttpPost activePost = post; // needed since can't make post final
			// Caps the whole exchange at 5000 ms even when every phase stays inside its own
			// timeout. An aborted request makes execute throw an IOException, which this method
			// reports as 500.
			TimerTask abort = new TimerTask() {
				@Override
				public void run() {
					if (activePost != null) activePost.abort();
				}
			};
			// Daemon timer, so a pending abort does not keep the JVM running.
			Timer timer = new Timer(true);
			timer.schedule(abort, timeoutSeconds * 1000);

			// ------ Execute post
			HttpResponse response = client.execute(post);

			// ------ Return success or failure
			return response.getStatusLine().getStatusCode();

		} catch (IOException exception) {

			// Return 500
			return 500;
		}

	}

	/**
	 * Authenticate the user with a Base64 encoded String of:
	 * login:password
	 * @param email - the user's email
	 * @param password - the user's password
	 * @return a String session token, null if rejected, or "timeout" if the server could not be reached
	 */
	public static String authenticate(String email, String password) {

		HttpPost post = null;

		// ----- Attempt to resolve request
		try {

			// Generate Base64 encoded String
			String unamePWordStr = email + ":" + password;
            String base64Str = Base64.getEncoder()
                    .encodeToString(unamePWordStr.getBytes());

			// Configure HttpClient to timeout quickly
			RequestConfig config = RequestConfig.custom()
					.setConnectTimeout(timeoutSeconds * 1000)
					.setConnectionRequestTimeout(timeoutSeconds * 1000)
					.setSocketTimeout(timeoutSeconds * 1000).build();
			HttpClient client = HttpClientBuilder.create()
					.setDefaultRequestConfig(config).build();

			post = new HttpPost(baseUrl + AUTHENTICATE_PATH);

			// Add default headers
			addCommonHeaders(post);

			// Add Authentication header
			post.addHeader("Authorization", "Basic " + base64Str);

			// create a timer to cancel if the response is too long
			final HttpPost activePost = post; // needed since can't make post final
			TimerTask abort = new TimerTask() {
				@Override
				public void run() {
					if (activePost != null) activePost.abort();
				}
			};
			Timer timer = new Timer(true);
			timer.schedule(abort, timeoutSeconds * 1000);

			// ------ Execute post
			HttpResponse response = client.execute(post);

			// ------ Return success or failure
			int status = response.getStatusLine().getStatusCode();
			// Callers tell the three outcomes apart this way: a non-200 status gives null, any
			// IOException gives the literal "timeout", and anything else is a token.
			if (status != 200) {
				return null;
			} else {
				BufferedReader rd = new BufferedReader(new InputStreamReader(response
						.getEntity().getContent()));

				JsonReader jsonReader = Json.createReader(rd);
				JsonObject projObj = jsonReader.readObject();
				// toString returns JSON text, so a string value keeps its quotes. The JSON value
				// "abc" becomes abc once the first and last characters are cut.
				String token = projObj.get("token").toString();
				if (token.startsWith("\"")) {
					token = token.substring(1,token.length()-1);
				}
				return token;
			}

		} catch (IOException exception) {

			// Signal that the server could not be reached
			return "timeout";
		}

	}

}
