/*
 * Holds the app-wide state: the device description, built once from the application context, and
 * the screen currently shown, which stays null until the launcher sets it.
 */
package com.elvinex;

import android.content.Context;

public class BT_app {

	private final BT_device rootDevice;
	private BT_item currentScreenData = null;

	public BT_app(Context context) {
		rootDevice = new BT_device(context);
	}

	public BT_device getRootDevice() {
		return rootDevice;
	}
	public BT_item getCurrentScreenData() {
		return currentScreenData;
	}
	public void setCurrentScreenData(BT_item currentScreenData) {
		this.currentScreenData = currentScreenData;
	}

}
