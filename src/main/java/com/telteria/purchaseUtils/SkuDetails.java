/*
 * Parses one product listing JSON string into fields read by the getters, and keeps the raw text
 * for toString. optString turns missing keys into empty strings, while malformed JSON makes the
 * constructor throw JSONException.
 */
package com.telteria.purchaseUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an in-app product's listing details.
 */
public class SkuDetails {
	String itemType;
	String sku;
	String type;
	String price;
	String title;
	String description;
	String json;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		// The item type defaults to "inapp".
		this("inapp", jsonSkuDetails);
	}

	public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
		this.itemType = itemType;
		json = jsonSkuDetails;
		JSONObject o = new JSONObject(json);
		// The SKU is read from the productId key.
		sku = o.optString("productId");
		type = o.optString("type");
		price = o.optString("price");
		title = o.optString("title");
		description = o.optString("description");
	}

	public String getDescription() { return description; }
	public String getPrice() { return price; }
	public String getSku() { return sku; }
	public String getTitle() { return title; }
	public String getType() { return type; }

	@Override
	public String toString() {
		return "SkuDetails:" + json;
	}
}
