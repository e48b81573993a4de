/*
 * Writes debug messages to the Android info log under one fixed tag.
 */
package com.elvinex;

import android.util.Log;

public class BT_debugger {

	public static void showIt(String theMessage) {
		Log.i("BT_debugger", theMessage);
	}

}
