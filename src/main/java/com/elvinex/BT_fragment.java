/*
 * Each screen fragment takes its data from the app's current screen at creation time, so the
 * launcher must store that screen before the fragment is added. The class also manages a single
 * progress dialog and shows a simple OK alert.
 */
package com.elvinex;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.Bundle;

// The base of every screen: the screen's data, its options menu, progress and alerts.
public class BT_fragment extends Fragment {

	/**
	 * Taken from the runtime class, so each subclass gets its own name.
	 */
	public String fragmentName = getClass().getSimpleName();
	public BT_item screenData = null;
	public String screenItemId = "";
	private ProgressDialog progressDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		screenData = elvinex_appDelegate.rootApp.getCurrentScreenData();
		// Throws a NullPointerException when no current screen has been set.
		screenItemId = screenData.getItemId();
		// Without this the framework never asks the fragment for its options menu items.
		setHasOptionsMenu(true);
	}

	public void showProgress(String theTitle, String theMessage) {
		// Dismissing any earlier dialog first keeps at most one on screen and keeps the field
		// pointing at the visible one.
		hideProgress();
		progressDialog = ProgressDialog.show(getActivity(), theTitle, theMessage, true);
	}

	public void hideProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog = null;
	}

	public void showAlert(String theTitle, String theMessage) {
		new AlertDialog.Builder(getActivity())
				.setTitle(theTitle)
				.setMessage(theMessage)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

}
