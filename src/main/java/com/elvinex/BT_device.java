/*
 * Describes the device's screen size class, read once from the context's configuration when the
 * object is built.
 */
package com.elvinex;

import android.content.Context;
import android.content.res.Configuration;

public class BT_device {

	private boolean isLargeDevice = false;

	public BT_device(Context context) {
		// Masking keeps only the size bits of screenLayout, whose size values rise from small to
		// xlarge; later configuration changes are not reflected.
		int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		isLargeDevice = screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	// large and xlarge screens (tablets)
	public boolean getIsLargeDevice() {
		return isLargeDevice;
	}

}
