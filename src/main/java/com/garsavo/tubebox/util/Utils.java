package com.garsavo.tubebox.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.garsavo.instatubefree.R;
import com.garsavo.tubebox.App;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Utils {

	private static final String THUMB_DIR = "thumbs";
	private static final String VIDEO_DIR = "videos";
	private static final String CACHED_DIR = "caches";

	/**
	 * Feed dates look like 2012-05-01T10:00:00.000Z; the forms without milliseconds or with a
	 * numeric offset are read too.
	 */
	private static final String[] DATE_FORMATS = {
		"yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
		"yyyy-MM-dd'T'HH:mm:ssXXX"
	};

	/**
	 * 0 for null, empty or malformed text.
	 */
	public static int parseInt(String s) {
		if (s == null) return 0;
		try {
			return Integer.parseInt(s.trim());
		}
		catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * null for null or unreadable text.
	 */
	public static Date parseDate(String s) {
		if (s == null) return null;
		s = s.trim();
		for (String format : DATE_FORMATS) {
			SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			sdf.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date d = sdf.parse(s, pos);
			if (d != null && pos.getIndex() == s.length()) {
				return d;
			}
		}
		return null;
	}

	/**
	 * Thumbnails (<video id>.png) and folder covers (<folder id>_cover.png).
	 */
	public static File getThumbDir() throws IOException {
		return getAppDir(THUMB_DIR);
	}

	/**
	 * Finished downloads, <video id>.mp4.
	 */
	public static File getVideoDir() throws IOException {
		return getAppDir(VIDEO_DIR);
	}

	/**
	 * Downloads in progress, <video id>.mp4, moved to getVideoDir() when complete.
	 */
	public static File getCachedDir() throws IOException {
		return getAppDir(CACHED_DIR);
	}

	/**
	 * A folder under the app's external files dir, or its internal files dir when there is no
	 * external storage; made when missing.
	 */
	private static File getAppDir(String name) throws IOException {
		App app = App.getInstance();
		if (app == null) {
			throw new IOException("Application not started");
		}
		File base = app.getExternalFilesDir(null);
		if (base == null) {
			base = app.getFilesDir();
		}
		File dir = new File(base, name);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot create " + dir.getAbsolutePath());
		}
		return dir;
	}

	/**
	 * The direct media link in a watch page's url_encoded_fmt_stream_map: the format whose itag is
	 * the video-quality setting, else the first format with a url; null when there is none.
	 */
	public static String getYouTubeLink(String html) {
		if (html == null) return null;

		final String key = "url_encoded_fmt_stream_map";
		int start = html.indexOf(key);
		if (start < 0) return null;
		start += key.length();

		// Skip what separates the name from its value: a closing quote, ':' or '=', spaces and an
		// opening quote.
		char quote = 0;
		while (start < html.length()) {
			char c = html.charAt(start);
			if (c == '"' || c == '\'') {
				quote = c;
			} else if (c != ':' && c != '=' && !Character.isWhitespace(c)) {
				break;
			}
			start++;
		}

		int end = start;
		if (quote != 0) {
			while (end < html.length() && !(html.charAt(end) == quote && html.charAt(end - 1) != '\\')) {
				end++;
			}
		} else {
			while (end < html.length() && "&\"'; \t\r\n<".indexOf(html.charAt(end)) < 0) {
				end++;
			}
		}

		String map = html.substring(start, end).replace("\\u0026", "&").replace("\\/", "/");
		if (quote == 0) {
			// Unquoted, as in a query string: the whole value is encoded once more.
			map = decode(map);
		}

		int quality = getVideoQuality();
		String first = null;
		for (String format : map.split(",")) {
			String itag = null;
			String url = null;
			for (String pair : format.split("&")) {
				int eq = pair.indexOf('=');
				if (eq <= 0) continue;
				String name = pair.substring(0, eq).trim();
				if (name.equals("itag")) {
					itag = decode(pair.substring(eq + 1));
				} else if (name.equals("url")) {
					url = decode(pair.substring(eq + 1));
				}
			}
			if (url == null || url.length() == 0) continue;
			if (itag != null && parseInt(itag) == quality) {
				return url;
			}
			if (first == null) {
				first = url;
			}
		}
		return first;
	}

	/**
	 * The itag chosen in settings (pref_video_quality_id, an int), default default_id[2].
	 */
	private static int getVideoQuality() {
		App app = App.getInstance();
		if (app == null) return -1;
		int quality = -1;
		try {
			quality = Integer.parseInt(app.getResources().getStringArray(R.array.default_id)[2]);
		}
		catch (Exception e) {}
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
			quality = prefs.getInt(app.getString(R.string.pref_video_quality_id), quality);
		}
		catch (Exception e) {}
		return quality;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		}
		catch (Exception e) {
			return s;
		}
	}

	public static int dp2px(float dp, Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (dp * density + 0.5f);
	}

	/**
	 * Whole KB below 1 MB, one decimal from there on: 204800 gives "200 KB", 1572864 "1.5 MB",
	 * 10485760 "10 MB"; below 1 KB the bytes, "512 B".
	 */
	public static String getSizeString(int bytes) {
		DecimalFormat df = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.US));
		if (bytes < 1024) {
			return Math.max(bytes, 0) + " B";
		} else if (bytes < 1024 * 1024) {
			return (bytes / 1024) + " KB";
		} else if (bytes < 1024 * 1024 * 1024) {
			return df.format(bytes / (1024.0 * 1024.0)) + " MB";
		}
		return df.format(bytes / (1024.0 * 1024.0 * 1024.0)) + " GB";
	}

	/**
	 * 90% of the screen width, at most 400 dp, so dialogs do not stretch across tablets.
	 */
	public static int getDefaultDialogWidth(Activity activity) {
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		return Math.min((int) (dm.widthPixels * 0.9f), dp2px(400, activity));
	}

	/**
	 * The drawable bg_main_<n>_cover, e.g. "3" gives R.drawable.bg_main_3_cover; 0 when there is
	 * no such wallpaper.
	 */
	public static int getIdentifierByCoverID(Context context, String n) {
		return context.getResources().getIdentifier("bg_main_" + n + "_cover", "drawable", context.getPackageName());
	}

	/**
	 * "" when the version cannot be read, so callers can put it straight into text.
	 */
	public static String getVersionName(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			if (info.versionName != null) {
				return info.versionName;
			}
		}
		catch (Exception e) {}
		return "";
	}
}
