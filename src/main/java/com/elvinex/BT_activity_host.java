/*
 * Parses the JSON asset into a BT_item, stores it as the app's current screen and only then shows
 * a cr_dosageCalc fragment in the content view. Storing first matters, because the fragment reads
 * the current screen when it is created.
 */
package com.elvinex;

import android.app.Activity;
import android.os.Bundle;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

// The launcher: reads the app's configuration and shows its screen.
public class BT_activity_host extends Activity {

	public static final String CONFIG_FILE_NAME = "BT_config.txt";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BT_item theScreen = new BT_item();
		try (InputStream in = getAssets().open(CONFIG_FILE_NAME)) {
			JSONObject screenJson = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			// itemId and itemType are required, since getString throws when they are absent, while
			// the nickname falls back to an empty string. Any failure, whether the asset or the
			// JSON, surfaces as one IllegalStateException.
			theScreen.setItemId(screenJson.getString("itemId"));
			theScreen.setItemType(screenJson.getString("itemType"));
			theScreen.setItemNickname(screenJson.optString("itemNickname", ""));
			theScreen.setJsonObject(screenJson);
		} catch (Exception e) {
			throw new IllegalStateException("cannot read " + CONFIG_FILE_NAME, e);
		}
		elvinex_appDelegate.rootApp.setCurrentScreenData(theScreen);
		getFragmentManager().beginTransaction().replace(android.R.id.content, new cr_dosageCalc()).commit();
	}

}
