package nova.auth;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.stream.IntStream;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.AbstractHttpMessage;

/*
 * User account information kept in memory so the application has it.
 */


public final class User {

	/**
	 * The stored record and the server's user object share these keys. toString writes the same
	 * keys the constructor reads, so a saved string parses back.
	 */
	private static String ID_KEY = "id";

	private static String EMAIL_KEY = "email";

	private static String PASSWORD_KEY = "password";

	private static String TOKEN_KEY = "token";

	private static String TOKEN_EXPIRES_KEY = "token_expires_at";

	private static String FEATURE_SETS_KEY = "feature_sets";

	private static String LAST_AUTH_KEY = "last_auth";


	/**
	 * Same system property and default as AuthApi's base URL, so both classes reach the same host
	 * unless one is changed.
	 */
	private static final String API_BASE_URL = System.getProperty("nova.apiUrl", "https://api.veltrix.example/api/v1/");

	private static final String USER_PATH = "user.json";

	private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ISO_ZONED_DATE_TIME;

	private Integer userId;

	private String email;

	private String password;

	private String token;

	private ZonedDateTime tokenExpiresAt;

	private ZonedDateTime lastAuth;

	private String[] featureSets;

public User() {

}

// Constructor for creating from String
public User(String jsonString) {
	// id, email, token and token_expires_at must be present. Any one missing throws from the
	// JsonObject getters.
	this(Json.createReader(new StringReader(jsonString)).readObject());

}

// Constructor for creating from a JSONObject
private User (final JsonObject json) {
		// ID
		userId = json.getInt(ID_KEY);

		// Email
		email = json.getString(EMAIL_KEY);

		// Password
		try {
			// getString throws NullPointerException for a missing key, so a record without a
			// password yields null here.
			password = json.getString(PASSWORD_KEY);
		} catch (NullPointerException e) {
			password = null;
		}

		// Token
		token = json.getString(TOKEN_KEY);

		// Token Expires
		tokenExpiresAt = ZonedDateTime.parse(json.getString(TOKEN_EXPIRES_KEY), DATE_FORMAT);

		// Last Auth
		try {
			// A missing or unparsable value falls back to the current time.
			lastAuth = ZonedDateTime.parse(json.getString(LAST_AUTH_KEY), DATE_FORMAT);
		} catch (Exception e) {
			// Use the current date first time user is logged in on this computer
			lastAuth = ZonedDateTime.now();
		}

		// Feature Sets
		JsonArray fsArray = json.getJsonArray(FEATURE_SETS_KEY);
		// Each element must be a JSON string, otherwise getString throws ClassCastException.
		featureSets = new String[fsArray.size()];
		JsonArray fsArray2 = fsArray;
		IntStream.range(0,fsArray.size()).forEach(i->featureSets[i]=fsArray2.getString(i));

}

	// Add common headers to HTTP messages - delegate to AuthApi
	private static void addCommonHeaders(AbstractHttpMessage message) {
		AuthApi.addCommonHeaders(message);
	}

	private void refreshLastAuth () {
		lastAuth = ZonedDateTime.now();
	}

	private Integer getUserId() {
		return userId;
	}

	private void setUserId(Integer userId) {
		this.userId = userId;
	}

	public final String getEmail() {
		return email;
	}

	private void setEmail(String email) {
		this.email = email;
	}

	public final String getPassword() {
		return password;
	}

	public final void setPassword(String password) {
		this.password = password;
	}

	public final String getToken() {
		return token;
	}

	private void setToken(String token) {
		this.token = token;
	}

	private ZonedDateTime getTokenExpiresAt() {
		return tokenExpiresAt;
	}

	private void setTokenExpiresAt(ZonedDateTime tokenExpiresAt) {
		this.tokenExpiresAt = tokenExpiresAt;
	}

	private String[] getFeatureSets() {
		return featureSets;
	}

	private void setFeatureSets(String[] featureSets) {
		this.featureSets = featureSets;
	}

	private ZonedDateTime getLastAuth() { return lastAuth; }

	/**
	 * Builds an appropriate string using JSON notation for the User portion from the given <code>User</code> object.
	 *
	 * @return String representation of <code>User</code> model
	 */
	@Override
	public final String toString() {

		// Deal with null password: the key is left out. The builder escapes quotes in the values.
		JsonObjectBuilder clientJSON = Json.createObjectBuilder()
				.add(ID_KEY, userId)
				.add(EMAIL_KEY, email);
		// Leaving the key out keeps a null password null after a save and reload.
		if (password != null) {
			clientJSON.add(PASSWORD_KEY, password);
		}

		JsonArrayBuilder fsBuf = Json.createArrayBuilder();
		IntStream.range(0,featureSets.length).forEach(i->fsBuf.add(featureSets[i]));

		// Dates are written with the same formatter the constructor parses with, so they read back
		// unchanged.
		clientJSON.add(TOKEN_KEY, token)
				.add(TOKEN_EXPIRES_KEY, tokenExpiresAt.format(DATE_FORMAT))
				.add(LAST_AUTH_KEY, lastAuth.format(DATE_FORMAT))
				.add(FEATURE_SETS_KEY, fsBuf);

		return clientJSON.build().toString();
	}

	/**
	 * Converts the User model to a JsonObject that can be serialized as JSON.
	 *
	 * @return the JsonObject parsed from this User's JSON string
	 */
	private JsonObject toJsonObject() {

		// Serializes and reparses, so the result holds exactly what toString writes.
		JsonReader jsonReader = Json.createReader(new StringReader(this.toString()));
		JsonObject jsonObject = jsonReader.readObject();

		return jsonObject;
	}

	/**
	 * A factory constructor method that returns an instance of <code>User</code> class with fields initialized from the
	 * data retrieved from the server.
	 *
	 * @param token - the session token
	 * @return <code>User</code> instance whose fields were initialized with information from the server.
	 * If the request fails, null is returned.
	 */
	public static User fetchUser (String token) {

		// ----- Attempt to resolve request
		try {

			// No request config is set here, so the client's default timeouts apply, not the
			// 5-second limits in AuthApi.
			HttpClient client = HttpClientBuilder.create().build();

			HttpGet get = new HttpGet(API_BASE_URL + USER_PATH);

			// ----- Add default headers
			addCommonHeaders(get);

			// Add Authentication header
			get.addHeader("Authorization", String.format("Token token=\"%s\"",token));

			// ----- Execute get
			HttpResponse response = client.execute(get);

			// ------ Return success or failure
			int status = response.getStatusLine().getStatusCode();
			// A non-200 status and an IOException both give null. Callers see either one as an
			// unusable token.
			if (status != HttpURLConnection.HTTP_OK) {
				return null;
			} else {
				BufferedReader rd = new BufferedReader(new InputStreamReader(response
						.getEntity().getContent()));

				JsonReader jsonReader = Json.createReader(rd);
				JsonObject json = jsonReader.readObject();
				// The server nests the account under "user". Its keys must match the ones the
				// JsonObject constructor reads.
				JsonObject user = json.getJsonObject("user");
				User retUser = new User(user);

				return retUser;
			}

		} catch (IOException exception) {

			// Return null to let functions know something failed
			return null;

		}

	}
}
