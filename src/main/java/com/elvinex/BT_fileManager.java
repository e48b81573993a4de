/*
 * Every method reaches the Context through elvinex_appDelegate.getApplication(), so none works
 * before the Application's onCreate has stored it. Read and write failures are logged, not thrown.
 */
package com.elvinex;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

// Files in the app's cache directory, and drawables looked up by file name.
public class BT_fileManager {

	private static File getCachedFile(String fileName) {
		return new File(elvinex_appDelegate.getApplication().getCacheDir(), fileName);
	}

	public static boolean doesCachedFileExist(String fileName) {
		return getCachedFile(fileName).exists();
	}

	public static String readTextFileFromCache(String fileName) {
		try {
			// A missing or unreadable file returns "" just like an empty one, so callers cannot
			// tell them apart.
			return new String(Files.readAllBytes(getCachedFile(fileName).toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			BT_debugger.showIt("BT_fileManager:readTextFileFromCache EXCEPTION " + e.toString());
			return "";
		}
	}

	public static void saveTextFileToCache(String theText, String fileName) {
		try {
			// Files.write creates the file or truncates an existing one, so a save replaces the
			// old contents entirely.
			Files.write(getCachedFile(fileName).toPath(), theText.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			BT_debugger.showIt("BT_fileManager:saveTextFileToCache EXCEPTION " + e.toString());
		}
	}

	public static void deleteFile(String fileName) {
		getCachedFile(fileName).delete();
	}

	// "name.png" gives the drawable resource "name", or null where there is none.
	public static Drawable getDrawableByName(String fileName) {
		Context context = elvinex_appDelegate.getApplication();
		// Only the last extension is stripped: "logo.png" becomes "logo", and a name with no dot
		// is used as is.
		String resourceName = fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf('.')) : fileName;
		int resourceId = context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
		// getIdentifier returns 0 when no such drawable exists in the app's package.
		return resourceId == 0 ? null : context.getDrawable(resourceId);
	}

}
