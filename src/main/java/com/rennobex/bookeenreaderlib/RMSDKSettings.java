/*
 * Process-wide configuration for the native reader engine. It loads the native library, keeps the
 * publications folder that DocumentInfo builds annotation paths from, and passes engine setup to
 * native code. It also turns native font data into Java structures. Font data arrives as a flat
 * array of name/path pairs. getArrayFonts maps those pairs directly and caches the array.
 * getFontFamilies instead asks native code for each path's family and style and groups them into
 * one Font per family. The remaining static methods are bare native declarations.
 */
package com.rennobex.bookeenreaderlib;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Container for RMSDK configuration methods 
 */
public final class RMSDKSettings {

	private static final String TAG = "RMSDKSettings";

	/**
	 * One font family with up to four style paths. compareTo orders by family name ignoring case,
	 * so Collections.sort yields an alphabetical list; a Font whose family is null cannot be
	 * compared.
	 */
	public static class Font implements Comparable<Font> {
	
		private String fontFamily;
		private String normalPath;
		private String italicPath;
		private String boldPath;
		private String boldItalicPath;

		public String getFontFamily() {
			return fontFamily;
		}

		public void setFontFamily(String fontFamily) {
			this.fontFamily = fontFamily;
		}

		public String getNormalPath() {
			return normalPath;
		}
		public void setNormalPath(String normalPath) {
			this.normalPath = normalPath;
		}

		public String getItalicPath() {
			return italicPath;
		}

		public void setItalicPath(String italicPath) {
			this.italicPath = italicPath;
		}

		public String getBoldPath() {
			return boldPath;
		}

		public void setBoldPath(String boldPath) {
			this.boldPath = boldPath;
		}

		public String getBoldItalicPath() {
			return boldItalicPath;
		}

		public void setBoldItalicPath(String boldItalicPath) {
			this.boldItalicPath = boldItalicPath;
		}

		@Override
		public int compareTo(Font another) {
			return fontFamily.compareToIgnoreCase(another.fontFamily);
		}

		@Override
		public String toString() {
			return String.format( "{Family: %s, Regular: %s, Italic: %s, Bold: %s, Bold Italic: %s}",  
									fontFamily, normalPath, italicPath, boldPath, boldItalicPath); 
		}
	}

	/**
	 * Path to publications folder
	 */
	private static String pubFolder;

	static {

		// Loaded in the static initializer so every native method of this class is bound before
		// any of them can run.
		System.loadLibrary("bookeenreader");
	}

	/**
	 * Private constructor
	 */
	private RMSDKSettings() {
	}

	/**
	 * Returns null until initRMSDK has run. DocumentInfo appends "annot/" straight onto this
	 * string, so "/pubs/" gives "/pubs/annot/" and the stored value needs its trailing separator.
	 */
	static String getPubFolder() {
		return pubFolder;
	}
	
	/**
	 * Init RMSDK Engine
	 * 
	 * @param pubFolder
	 *            Publications folder
	 */
	
	public static void initRMSDK(String pubFolder, String extraFolder,
			String language, String kobo_deviceId, String kobo_version,
			Context context) {
		
		// Kept on the Java side so annotation paths can be built without a native call.
		RMSDKSettings.pubFolder = pubFolder;
		
		initRMSDKNative(pubFolder, extraFolder, language, kobo_deviceId,
				kobo_version, context.getAssets());
	}

	static Map<String, String> getArrayFonts(AssetManager assets) {

		// The native array is fetched on the first call and reused for the life of the class;
		// later font changes are not seen here.
		if (arrayOfFonts == null) {
			arrayOfFonts = getArrayFontsNative(assets);
		}
		
		Map<String, String> fontsMap = new HashMap<String, String>();

		// Even indexes hold names and the following odd index holds the path. Pairs with an empty
		// name are skipped, and a repeated name keeps the later path. Example:
		// {"Serif","/a.ttf","","/b.ttf"} yields {Serif=/a.ttf}.
		for (int i = 0; i < arrayOfFonts.length; i += 2) {

			if (!TextUtils.isEmpty(arrayOfFonts[i])) {

				fontsMap.put(arrayOfFonts[i], arrayOfFonts[i + 1]);
			}
		}

		return fontsMap;
	}
	
	 public static List<Font> getFontFamilies(AssetManager assets) {
		

		List<Font> fonts = new LinkedList<RMSDKSettings.Font>();
		
		Map<String, Font> fontsMap = new HashMap<String, Font>();

		Log.w(TAG, ">> getArrayFontsNative:");
		// Fetched fresh on every call rather than through the cached arrayOfFonts.
		String[] arrFonts = getArrayFontsNative(assets);
		Log.w(TAG, "<< getArrayFontsNative:");
		
		for (int i = 0; i < arrFonts.length; i += 2) {
			
			// Only the path of each pair is used; the family and style come from the font file via
			// getFontInfoNative, and a null result skips that path.
			String path = arrFonts[i + 1];
			
			Log.w(TAG, ">> getFontInfoNative:");
			String[] fontInfo = getFontInfoNative(assets, path);
			Log.w(TAG, "<< getFontInfoNative:");

			if (fontInfo != null) {
				
				String fontFamily = fontInfo[0];
				String fontStyle = fontInfo[1];
				
				// The family is created the first time it is seen, so later styles of the same
				// family fill in one Font. A second file with the same family and style overwrites
				// the earlier path.
				if (!fontsMap.containsKey(fontFamily)) {
					
					Font font = new Font();
					font.setFontFamily(fontFamily);
					
					fontsMap.put(fontFamily, font);
				}
				
				// Styles are trimmed and compared ignoring case, so " bold italic" sets
				// boldItalicPath. Any other style is only logged and its path is dropped.
				if (fontStyle.trim().equalsIgnoreCase("Regular")) {
					
					fontsMap.get(fontFamily).setNormalPath(path);
				}
				else if (fontStyle.trim().equalsIgnoreCase("Italic")) {
					
					fontsMap.get(fontFamily).setItalicPath(path);
				}
				else if (fontStyle.trim().equalsIgnoreCase("Bold")) {
				
					fontsMap.get(fontFamily).setBoldPath(path);
				}
				else if (fontStyle.trim().equalsIgnoreCase("Bold Italic")) {
				
					fontsMap.get(fontFamily).setBoldItalicPath(path);
				}
				else {
					Log.w(TAG, "Unrecognized font style:" + fontStyle);
				}

			}
		}
		
		Set<Map.Entry<String, Font>> families = fontsMap.entrySet();
		
		for(Map.Entry<String, Font> family: families) {

			fonts.add(family.getValue());
		}
		
		// HashMap iteration order is arbitrary, so the list is sorted by family name to give a
		// stable order.
		Collections.sort(fonts);
		
		return fonts;
	}

	public static native boolean deactivateDevice();

	public static native boolean isDeviceActivated();

	public static native String RMSDKVersion();

	public static native boolean isAccountLinked(String email);

	public static native String runVendoridActivation(String adobeVendorId,
			String adobeAccount, String adobePassword);

	public static native String runActivation(String adobeAccount,
			String adobePassword, String encryptedData,
			byte[] hsm);

	public static native String tryLinkAccount(String adobeAccount,
			String adobePassword, String encryptedData);

	public static native String currentLogedInUser();

	public static native String runFulfillment(String requestXML);

	public static native boolean runLoanReturn(String loanId);

	public static native boolean runUpdateLoans(String loansAuthenticationXML,
			String retailerDomain);

	public static native int runPassHash(String userPassHash,
			String password, boolean useHashType,
			String hashTypeName);

	private static native void initRMSDKNative(String pubFolder,
			String extraFolder, String language, String kobo_deviceId,
			String kobo_version, final AssetManager assets);

	private static String[] arrayOfFonts;

	private static native String[] getArrayFontsNative(AssetManager fontsPath);
	
	/**
	 *  Return information about font for desired path.
	 * @param assets AM
	 * @param path Path
	 * @return value[0] - font family name, value[1] - font style
	 */
	static native String[] getFontInfoNative(AssetManager assets, String path);
}
