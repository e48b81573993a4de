/*
 * Stores the Application instance and builds the app-wide BT_app in onCreate, which runs before
 * any activity, so both statics are set by the time screens use them.
 */
package com.elvinex;

import android.app.Application;

public class elvinex_appDelegate extends Application {

	public static BT_app rootApp = null;
	private static elvinex_appDelegate application = null;

	@Override
	public void onCreate() {
		super.onCreate();
		application = this;
		rootApp = new BT_app(this);
	}

	public static elvinex_appDelegate getApplication() {
		return application;
	}

}
