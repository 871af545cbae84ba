// Stand-in for the native side of RMSDKSettings (bookeenreader): DRM activation and account links kept in
// drm.properties in the private folder, .acsm fulfilment into the publications folder, and the app's fonts.
package stubs.engine;

import android.content.res.AssetManager;
import android.net.Uri;
import android.text.TextUtils;

import com.rennobex.bookeenreaderlib.RMSDKSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import static java.nio.charset.StandardCharsets.UTF_8;

@Implements(value = RMSDKSettings.class)
public class ShadowRMSDKSettings {
	private static File state;
	private static String pubFolder;
	private static final Properties drm = new Properties();

	@Implementation
	protected static void initRMSDKNative(String pub, String extra, String language, String deviceId, String version, AssetManager assets) {
		pubFolder = pub;
		state = new File(extra, "drm.properties");
		drm.clear();
		try (FileReader r = new FileReader(state)) {
			drm.load(r);
		} catch (IOException e) {
		}
	}

	private static synchronized void save(String key, String value) {
		if (value == null) drm.remove(key);
		else drm.setProperty(key, value);
		try (FileWriter w = new FileWriter(state)) {
			drm.store(w, null);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Implementation
	protected static String RMSDKVersion() { return "stand-in 1.0"; }

	@Implementation
	protected static boolean isDeviceActivated() { return drm.getProperty("user") != null; }

	@Implementation
	protected static String currentLogedInUser() { return drm.getProperty("user"); }

	@Implementation
	protected static boolean deactivateDevice() {
		save("user", null);
		return true;
	}

	@Implementation
	protected static String runActivation(String method, String user, String password, byte[] hsm) {
		if (TextUtils.isEmpty(user) || TextUtils.isEmpty(password)) return "E_AUTH_BAD_CREDENTIALS";
		save("user", user);
		return "";
	}

	@Implementation
	protected static String runVendoridActivation(String vid, String user, String label) {
		if (TextUtils.isEmpty(vid) || TextUtils.isEmpty(user) || TextUtils.isEmpty(label)) return "E_VENDORID_BAD_CREDENTIALS";
		save("user", user);
		return "VENDORID_OK";
	}

	@Implementation
	protected static int runPassHash(String user, String password, boolean useHashType, String hashTypeName) { return 0; }

	@Implementation
	protected static boolean isAccountLinked(String user) {
		return user != null && (user.equals(drm.getProperty("user")) || drm.getProperty("linked." + user) != null);
	}

	@Implementation
	protected static String tryLinkAccount(String user, String operatorUrl, String title) {
		return TextUtils.isEmpty(user) || TextUtils.isEmpty(operatorUrl) ? null : operatorUrl;
	}

	/** Takes an .acsm (or ADEPT link reply) as XML text, a path, or a URL; "" on success. */
	@Implementation
	protected static String runFulfillment(String request) {
		if (!isDeviceActivated()) return "E_ACT_NOT_READY";
		try {
			String xml = request.trim().startsWith("<") ? request : new String(open(request).getInputStream().readAllBytes(), UTF_8);
			String src = Book.element(xml, "src", null), user = Book.element(xml, "user", null);
			if (src == null && user != null) save("linked." + user, "1");
			if (src == null) return user == null ? "E_BAD_ACSM no <src>" : "";
			URLConnection c = open(src);
			String cd = c.getHeaderField("Content-Disposition"), name = cd != null && cd.contains("filename=")
					? cd.replaceAll(".*filename=\"?([^\";]*)\"?.*", "$1") : new File(Uri.decode(c.getURL().getPath())).getName();
			if (!name.matches(".*\\.(epub|pdf)")) name += "application/pdf".equals(c.getContentType()) ? ".pdf" : ".epub";
			File out = new File(pubFolder, name);
			for (int i = 1; out.exists(); i++) out = new File(pubFolder, name.replaceFirst("(\\.\\w+)$", "_" + i + "$1"));
			try (InputStream in = c.getInputStream()) {
				Files.copy(in, out.toPath());
			}
			return "";
		} catch (Exception e) {
			return "E_FULFILLMENT_FAILED " + e;
		}
	}

	private static URLConnection open(String s) throws IOException {
		if (s.matches("[a-zA-Z][\\w+.-]+:.*")) return new URL(s).openConnection();
		File f = new File(s).exists() ? new File(s) : new File(Uri.decode(s));
		return f.toURI().toURL().openConnection();
	}

	@Implementation
	protected static String[] getArrayFontsNative(AssetManager assets) {
		List<String> out = new ArrayList<>();
		try {
			for (String f : assets.list("fonts"))
				if (f.matches("(?i).*\\.[ot]tf")) { out.add(f.replaceFirst("\\.\\w+$", "")); out.add("fonts/" + f); }
		} catch (IOException e) {
		}
		return out.toArray(new String[0]);
	}

	@Implementation
	protected static String[] getFontInfoNative(AssetManager assets, String path) {
		String name = new File(path).getName().replaceFirst("\\.\\w+$", "");
		boolean bold = name.contains("Bold"), italic = name.matches(".*(Italic|Oblique).*");
		return new String[] {name.replaceFirst("-.*", ""), bold && italic ? "Bold Italic" : bold ? "Bold" : italic ? "Italic" : "Regular"};
	}
}
