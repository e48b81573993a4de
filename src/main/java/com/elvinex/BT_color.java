/*
 * Turns a color string from the configuration into an Android color int.
 */
package com.elvinex;

import android.graphics.Color;

public class BT_color {

	// "clear" is transparent, anything else a "#RRGGBB" (or "#AARRGGBB") string.
	public static int getColorFromHexString(String hexString) {
		// Matched case-insensitively, so "CLEAR" is transparent too; other unparseable text makes
		// parseColor throw.
		if (hexString.equalsIgnoreCase("clear")) {
			return Color.TRANSPARENT;
		}
		return Color.parseColor(hexString);
	}

}
