/*
 * Drives the real launcher under Robolectric and prints the screen's state after each simulated
 * user step chosen by system properties. Its static helpers are shared with the other test
 * classes: open starts the launcher, openScreenWithDataURL edits the shared screen JSON and shows
 * a fresh cr_dosageCalc, settle waits out progress dialogs, and rows reads the list back as text.
 */
package com.elvinex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zaltadex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part of starting the app (Robolectric plays the device): opens the launcher, lets the
 * screen settle (a download included) and prints what it shows. Optional steps, as a user would
 * take them: -Dweight=150 -Dunit=lbs|kgs -Dpress=calculate,clear,refresh,reopen (each press is
 * followed by a print; reopen opens the screen anew). Not a test: surefire's default includes
 * leave it out; the README runs it by name.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Activity activity = open();
		print(activity, "opened");
		// An extra dataURL property points the screen at a download before any other step.
		if (System.getProperty("dataURL") != null) {
			openScreenWithDataURL(activity, System.getProperty("dataURL"));
			print(activity, "opened with dataURL " + System.getProperty("dataURL"));
		}
		if (System.getProperty("weight") != null) {
			((EditText) activity.findViewById(R.id.patientWeight)).setText(System.getProperty("weight"));
		}
		if (System.getProperty("unit") != null) {
			activity.findViewById("lbs".equals(System.getProperty("unit")) ? R.id.lbsButton : R.id.kgsButton).performClick();
		}
		// With no press property the split yields one empty token, which falls through to the
		// continue below.
		for (String press : System.getProperty("press", "").split(",")) {
			if (press.equals("calculate")) {
				activity.findViewById(R.id.calculateButton).performClick();
			} else if (press.equals("clear")) {
				activity.findViewById(R.id.clearButton).performClick();
			} else if (press.equals("refresh")) {
				// Menu.FIRST is the screen's Refresh item, as ScreenDataDownloadTest checks.
				shadowOf(activity).clickMenuItem(Menu.FIRST);
			} else if (press.equals("reopen")) {
				// optString gives "" when the config has no dataURL, so reopen then opens the
				// screen without one.
				openScreenWithDataURL(activity, elvinex_appDelegate.rootApp.getCurrentScreenData().getJsonObject().optString("dataURL"));
			} else {
				// Unknown tokens are skipped without settling or printing.
				continue;
			}
			settle();
			print(activity, "after " + press);
		}
	}

	/** Starts the launcher as the device would and lets its screen settle. */
	static Activity open() {
		// setup drives the activity through its start-up lifecycle; settle then runs what that
		// queued on the main looper.
		Activity activity = Robolectric.buildActivity(BT_activity_host.class).setup().get();
		settle();
		return activity;
	}

	/** Gives the configured screen a dataURL and opens it anew, as the launcher opens it. */
	static void openScreenWithDataURL(Activity activity, String dataURL) throws Exception {
		// Changes the very JSON object that the current BT_item holds, so the new fragment reads
		// the new dataURL in its onCreate.
		elvinex_appDelegate.rootApp.getCurrentScreenData().getJsonObject().put("dataURL", dataURL);
		activity.getFragmentManager().beginTransaction().replace(android.R.id.content, new cr_dosageCalc()).commit();
		settle();
	}

	/** Runs the main looper until no progress dialog shows, for at most ten seconds. */
	static void settle() {
		long end = System.currentTimeMillis() + 10000;
		do {
			// Runs every task queued on the main looper so far; the 20 ms sleeps give work off the
			// main thread time to post its results.
			shadowOf(Looper.getMainLooper()).idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			// Stops as soon as the latest dialog is anything but a showing ProgressDialog,
			// including no dialog at all, so an alert ends the wait too.
			if (!(dialog instanceof ProgressDialog && dialog.isShowing())) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the wait early rather than failing the run.
				return;
			}
		} while (System.currentTimeMillis() < end);
	}

	/** Each row's title, description, dosage and calculation, joined by " | ", as the list draws it. */
	static String[] rows(Activity activity) {
		ListView list = activity.findViewById(R.id.listView);
		String[] rows = new String[list.getAdapter().getCount()];
		for (int i = 0; i < rows.length; i++) {
			// Building each row with a null convertView reads every adapter item, not only the
			// rows laid out on screen.
			View row = list.getAdapter().getView(i, null, list);
			rows[i] = text(row, R.id.medicine) + " | " + text(row, R.id.crDescription) + " | "
					+ text(row, R.id.dosage) + " | " + text(row, R.id.calculation);
		}
		return rows;
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/**
	 * Prints the title, the typed weight and chosen unit, the label texts, every row, and the
	 * latest alert if it is still showing.
	 */
	private static void print(Activity activity, String when) {
		View screen = activity.findViewById(android.R.id.content);
		System.out.println("== " + activity.getTitle() + " (" + when + ")");
		System.out.println("weight: [" + text(screen, R.id.patientWeight) + "] "
				+ (((RadioButton) activity.findViewById(R.id.lbsButton)).isChecked() ? "lbs" : "kgs"));
		System.out.println(text(screen, R.id.patientWeightForCalcsLabel));
		System.out.println(text(screen, R.id.medicineLabel) + " | " + text(screen, R.id.dosageLabel) + " | " + text(screen, R.id.calcLabel));
		for (String row : rows(activity)) {
			System.out.println(row);
		}
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		if (alert != null && alert.isShowing()) {
			System.out.println("alert: " + shadowOf(alert).getTitle() + ": " + shadowOf(alert).getMessage());
		}
	}

}
