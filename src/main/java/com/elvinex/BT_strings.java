/*
 * Reads string properties from a screen's JSON with defaults and fills the [screenId] placeholder
 * from the app's current screen.
 */
package com.elvinex;

import org.json.JSONObject;

public class BT_strings {

	// Returns the property as a String, or the very defaultValue object when json lacks it.
	public static String getJsonPropertyValue(JSONObject json, String propertyName, String defaultValue) {
		// A null object is treated like one lacking the key.
		if (json != null && json.has(propertyName)) {
			return json.optString(propertyName, defaultValue);
		}
		return defaultValue;
	}

	public static String getStyleValueForScreen(BT_item theScreenData, String propertyName, String defaultValue) {
		// Throws when theScreenData itself is null; a null JSON on it only yields the default.
		return getJsonPropertyValue(theScreenData.getJsonObject(), propertyName, defaultValue);
	}

	// Puts the current screen's itemId where the text holds [screenId].
	public static String mergeBTVariablesInString(String theString) {
		BT_item currentScreen = elvinex_appDelegate.rootApp.getCurrentScreenData();
		if (currentScreen != null) {
			// Replaces every occurrence: with itemId "dosageCalcHome", "[screenId].json" becomes
			// "dosageCalcHome.json". Without a current screen the text comes back unchanged.
			theString = theString.replace("[screenId]", currentScreen.getItemId());
		}
		return theString;
	}

}
