/*
 * Fetches a text resource over HTTP in a blocking call and can keep a copy in the app's cache
 * through BT_fileManager. Set the file name before calling downloadTextData, or no copy is
 * written.
 */
package com.elvinex;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class BT_downloader {

	private final String downloadURL;
	private String saveAsFileName = "";

	public BT_downloader(String downloadURL) {
		this.downloadURL = downloadURL;
	}

	public void setSaveAsFileName(String saveAsFileName) {
		this.saveAsFileName = saveAsFileName;
	}

	// GETs the URL and returns the body, saved to the cache file when one is named. Any failure
	// returns "".
	public String downloadTextData() {
		String theText = "";
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(downloadURL).openConnection();
			try {
				// Only status 200 yields text; every other status is logged and leaves the result
				// empty, which callers cannot tell apart from an empty body.
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					try (InputStream in = connection.getInputStream()) {
						theText = new String(in.readAllBytes(), StandardCharsets.UTF_8);
					}
				} else {
					BT_debugger.showIt("BT_downloader: HTTP " + connection.getResponseCode() + " from " + downloadURL);
				}
			} finally {
				// Disconnect runs even when reading the body throws.
				connection.disconnect();
			}
		} catch (Exception e) {
			BT_debugger.showIt("BT_downloader: EXCEPTION " + e.toString());
		}
		// An empty result, failed or genuinely empty, is never cached, so a failed download leaves
		// an earlier cache file untouched.
		if (theText.length() > 0 && saveAsFileName.length() > 0) {
			BT_fileManager.saveTextFileToCache(theText, saveAsFileName);
		}
		return theText;
	}

}
