/*
 * Carries one screen's identity (id, type and nickname) alongside the full JSON it came from,
 * which other code reads for further properties. The string fields start as empty strings, not
 * null.
 */
package com.elvinex;

import org.json.JSONObject;

public class BT_item {

	private String itemId = "";
	private String itemType = "";
	private String itemNickname = "";
	/**
	 * Stored as given, so a later put on the object returned by getJsonObject changes what every
	 * holder of this item sees.
	 */
	private JSONObject jsonObject = null;
	/**
	 * No setter exists, so it stays 0.
	 */
	private int itemIndex = 0;

	public String getItemId() {
		return itemId;
	}
	public void setItemId(String itemId) {
		this.itemId = itemId;
	}
	public String getItemType() {
		return itemType;
	}
	public void setItemType(String itemType) {
		this.itemType = itemType;
	}
	public String getItemNickname() {
		return itemNickname;
	}
	public void setItemNickname(String itemNickname) {
		this.itemNickname = itemNickname;
	}
	public JSONObject getJsonObject() {
		return jsonObject;
	}
	public void setJsonObject(JSONObject jsonObject) {
		this.jsonObject = jsonObject;
	}
	public int getItemIndex() {
		return itemIndex;
	}

}
