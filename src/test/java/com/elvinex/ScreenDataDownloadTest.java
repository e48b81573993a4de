/*
 * Serves screen JSON from an in-process HTTP server so that several behaviours can be checked
 * without an outside network: the dataURL download, its cache file, the Refresh menu item, failure
 * alerts, and the fallback when the dataURL is removed.
 */
package com.elvinex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;
import com.zaltadex.R;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Rows from the screen's dataURL, served on this machine. */
@RunWith(RobolectricTestRunner.class)
public class ScreenDataDownloadTest {

	/**
	 * The file the screen caches its download in, named after the screen's itemId.
	 */
	private static final String CACHE_FILE = "dosageCalcHome_screenData.txt";

	private HttpServer server;
	/**
	 * Volatile because the server's handler thread reads these while tests change them.
	 */
	private volatile String body = rowsJson("Served row");
	private volatile int status = 200;
	private String dataURL;

	private static String rowsJson(String title) {
		return "{\"childItems\":[{\"itemId\":\"r1\",\"titleText\":\"" + title + "\",\"dosageAmount\":\"0.5\"}]}";
	}

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system choose a free port, which is read back below to build the URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/dosageCalcHome.json", exchange -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		// The screen must replace [screenId] with its itemId for the request to reach the
		// /dosageCalcHome.json context.
		dataURL = "http://127.0.0.1:" + server.getAddress().getPort() + "/[screenId].json";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private static File cacheFile(Activity activity) {
		return new File(activity.getCacheDir(), CACHE_FILE);
	}

	@Test
	public void downloadsShowsAndCachesTheRows() throws Exception {
		Activity activity = AppStart.open();
		AppStart.openScreenWithDataURL(activity, dataURL);

		assertEquals("Served row |  | 0.5 mg/kg | 0.0 mg", AppStart.rows(activity)[0]);
		// The cache file holds exactly the served body.
		assertEquals(body, new String(Files.readAllBytes(cacheFile(activity).toPath()), StandardCharsets.UTF_8));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void refreshFromTheMenuDownloadsAgain() throws Exception {
		Activity activity = AppStart.open();
		AppStart.openScreenWithDataURL(activity, dataURL);
		// Changing the body after the first download shows that Refresh fetches again rather than
		// reusing the cache file.
		body = rowsJson("New row");

		MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(Menu.FIRST);
		assertEquals("Refresh", refresh.getTitle().toString());
		// Goes through the activity's menu dispatch, so the fragment's handler is reached as it
		// would be on a device.
		activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, refresh);
		AppStart.settle();

		assertEquals("New row |  | 0.5 mg/kg | 0.0 mg", AppStart.rows(activity)[0]);
	}

	@Test
	public void failedDownloadHidesProgressAndShowsTheAlert() throws Exception {
		Activity activity = AppStart.open();
		status = 404;
		AppStart.openScreenWithDataURL(activity, dataURL);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals(activity.getString(R.string.errorTitle), shadowOf(alert).getTitle().toString());
		assertEquals(activity.getString(R.string.errorDownloadingData), shadowOf(alert).getMessage().toString());
		// A failed download leaves no cache file, since only non-empty text is saved.
		assertFalse(cacheFile(activity).exists());

		alert.dismiss();
		// With the server gone the connection itself fails, and that must end in the same alert.
		server.stop(0);
		AppStart.openScreenWithDataURL(activity, dataURL);
		Dialog latest = ShadowDialog.getLatestDialog();
		assertTrue(latest instanceof AlertDialog && latest.isShowing());
	}

	@Test
	public void cachedRowsWinOverTheURLAndNoDataURLDeletesThem() throws Exception {
		Activity activity = AppStart.open();
		Files.write(cacheFile(activity).toPath(), rowsJson("Cached row").getBytes(StandardCharsets.UTF_8));
		// Stopping the server proves the rows come from the cache file, with no download and so no
		// alert.
		server.stop(0);

		AppStart.openScreenWithDataURL(activity, dataURL);
		assertEquals("Cached row |  | 0.5 mg/kg | 0.0 mg", AppStart.rows(activity)[0]);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		((EditText) activity.findViewById(R.id.patientWeight)).setText("10");
		activity.findViewById(R.id.calculateButton).performClick();
		AppStart.settle();
		// 0.5 mg/kg × 10 kg = 5.0 mg; one item plus the trailing blank row makes two rows.
		assertArrayEquals(new String[] { "Cached row |  | 0.5 mg/kg | 5.0 mg", " |  |  | " }, AppStart.rows(activity));

		// An empty dataURL deletes the cache file, restores the configured rows and leaves no
		// Refresh item in the menu.
		AppStart.openScreenWithDataURL(activity, "");
		assertFalse(cacheFile(activity).exists());
		assertEquals("Example single dose | 0.1 mg per kg | 0.1 mg/kg | 0.0 mg", AppStart.rows(activity)[0]);
		assertNull(shadowOf(activity).getOptionsMenu().findItem(Menu.FIRST));
	}

}
