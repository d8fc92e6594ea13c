/*
 * Parses a JSON release manifest fetched over HTTP into one entry per platform, then answers
 * version and release-note queries for the desktop platform this process runs on. fetch builds the
 * URL, performs the GET and passes the parsed object to the private constructor. The constructor
 * requires a sub-object for every Platform value and picks the entry class by platform: iOS
 * entries also carry a track id, and desktop entries carry a download URL. Any failure along that
 * path makes fetch return null rather than throw, so callers must null-check before calling the
 * getters.
 */
package nova.auth;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;

import nova.MainApp;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.HttpClientBuilder;

public final class Manifest {
	/**
	 * Each constant's id is the exact JSON key looked up in the manifest, so changing an id
	 * changes which sub-object is read.
	 */
	public static enum Platform {
		IOS("ios"),
		ANDROID("android"),
		MACOS("macos"),
		WINDOWS("windows"),
		LINUX("linux");
		
		public String id;
		
		Platform(String id) {
			this.id = id;
		}
	};
	
	/**
	 * Inner (non-static) class, so instances exist only inside a Manifest. Both keys must be
	 * present as JSON strings; getString throws otherwise, and that exception ends up making fetch
	 * return null.
	 */
	abstract class Entry {
		String version;
		String releaseNotes;
		
		public Entry(JsonObject object) {
			this(object.getString("version"), object.getString("releaseNotes"));
		}
		
		public Entry(final String version, final String releaseNotes) {
			super();
			this.version = version;
			this.releaseNotes = releaseNotes;
		}
	}
	
	final class IosEntry extends Entry {
		
		String iTunesTrackId;
		
		public IosEntry(JsonObject object) {
			super(object);
			this.iTunesTrackId = object.getString("iTunesTrackId");
		}
		
		private IosEntry(final String version, final String releaseNotes, final String iTunesTrackId) {
			super(version, releaseNotes);
			this.iTunesTrackId = iTunesTrackId;
		}

		@Override
		public String toString() {
			return String.format("{version: %s, releaseNotes: %s, iTunesTrackId: %s}", version, releaseNotes, iTunesTrackId);
		}
	}
	
	final class AndroidEntry extends Entry {

		public AndroidEntry(JsonObject object) {
			super(object.getString("version"), object.getString("releaseNotes"));
		}
		
		private AndroidEntry(final String version, final String releaseNotes) {
			super(version, releaseNotes);
		}

		@Override
		public String toString() {
			return String.format("{version: %s, releaseNotes: %s}", version, releaseNotes);
		}
	}
	
	final class DesktopEntry extends Entry {
		
		String releaseDownloadUrl;
		
		public DesktopEntry(JsonObject object) {
			super(object);
			this.releaseDownloadUrl = object.getString("releaseDownloadUrl");
		}
		
		private DesktopEntry(final String version, final String releaseNotes, final String releaseDownloadUrl) {
			super(version, releaseNotes);
			this.releaseDownloadUrl = releaseDownloadUrl;
		}

		@Override
		public String toString() {
			return String.format("{version: %s, releaseNotes: %s, releaseDownloadUrl: %s}", version, releaseNotes, releaseDownloadUrl);
		}
	}
	
	/**
	 * The base location can be overridden with the nova.manifestUrl system property. fetch appends
	 * the file name directly, so an override needs a trailing slash.
	 */
	final private static String cdnBaseUrl = System.getProperty("nova.manifestUrl", "https://cdn.sampleware.example/manifest_test/");
	
	final private HashMap<Platform, Entry> entries;
	
	/**
	 * Only ever MACOS, WINDOWS or LINUX, tested in that order with Linux as the fallback, so the
	 * getters always read a desktop entry.
	 */
	final private static Platform currentPlatform = MainApp.isMac ? Platform.MACOS : MainApp.isWindows ? Platform.WINDOWS : Platform.LINUX;

	private Manifest(JsonObject object) {
		
		super();
		
		this.entries = new HashMap<>();
		
		// Every platform is required. A missing key makes getJsonObject return null and the next
		// getString throw, so one absent platform rejects the whole manifest.
		for (final Platform platform : Platform.values()) {
			
			final JsonObject entry = object.getJsonObject(platform.id);
			
			final Entry platformEntry;
			
			if (platform.equals(Platform.IOS))
				platformEntry = new IosEntry(entry);
			else if (platform.equals(Platform.ANDROID))
				platformEntry = new AndroidEntry(entry);
			else
				platformEntry = new DesktopEntry(entry);
			
			entries.put(platform, platformEntry);
		}
	}
	
	public final String getVersion() {
		return entries.get(currentPlatform).version;
	}
	
	public final String getReleaseNotes() {
		return entries.get(currentPlatform).releaseNotes;
	}
	
	/**
	 * Returns null unless the current entry is a desktop entry. Since currentPlatform is always a
	 * desktop value, a manifest that parsed yields its URL here.
	 */
	public final String getReleaseDownloadUrl() {
		final Entry entry = entries.get(currentPlatform);
		if (!(entry instanceof DesktopEntry))
			return null;
		return ((DesktopEntry) entry).releaseDownloadUrl;
	}
	
	private String getITunesTrackId() {
		final Entry entry = entries.get(currentPlatform);
		if (!(entry instanceof IosEntry))
			return null;
		return ((IosEntry) entry).iTunesTrackId;
	}
	
	@Override
	public final String toString() {
		
		final StringBuffer buffer = new StringBuffer();
		
		// Writes one line per platform in enum declaration order, using each entry's own toString
		// format.
		for (final Platform platform : Platform.values()) {
			buffer.append(
				String.format("%s: %s\n", platform, entries.get(platform))
			);
		}
		
		return buffer.toString();
	}
	
	public static Manifest fetch() {
		
		Manifest manifest;
		
		HttpResponse response = null;
		
		try {
			HttpClient httpclient = HttpClientBuilder.create().build();
			HttpGet httpget = new HttpGet(cdnBaseUrl + "app.sampleware.model-builder.json");
			response = httpclient.execute(httpget);
			
			final int statusCode = response.getStatusLine().getStatusCode();

			// A non-200 status yields null without reading the body.
			if (statusCode != 200)
				return null;
			
			final BufferedReader rd = new BufferedReader(
				new InputStreamReader(response.getEntity().getContent()) 
			);
			
			final JsonReader jsonReader = Json.createReader(rd);
			final JsonObject object = jsonReader.readObject();
			
			manifest = new Manifest(object);
		}
		catch (Exception e) {
			manifest = null;
		}
		
		return manifest;
	}
	
	private static void printManifest() {
		final Manifest manifest = fetch();
		
		System.out.println(manifest);
	}
}
