package com.garsavo.tubebox.data;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a page's text on the calling thread, so it must not be used on the main thread.
 */
public class SrcGrabber {

	/**
	 * Throws IOException when the page cannot be fetched or answers with a status other than 200.
	 */
	public String grabSource(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + status + " for " + url);
			}
			return readText(conn.getInputStream(), conn.getContentType());
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Reads the stream to its end and closes it; the text is decoded in the charset the content
	 * type names, else UTF-8. HtmlRequest reads its answers and cache files with it too.
	 */
	public static String readText(InputStream in, String contentType) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toString(charsetOf(contentType));
		} finally {
			in.close();
		}
	}

	private static String charsetOf(String contentType) {
		if (contentType != null) {
			for (String part : contentType.split(";")) {
				part = part.trim();
				if (part.toLowerCase().startsWith("charset=")) {
					return part.substring(8).replace("\"", "").trim();
				}
			}
		}
		return "UTF-8";
	}
}
