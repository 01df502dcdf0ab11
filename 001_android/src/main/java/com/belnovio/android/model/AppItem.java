/*
 * Describes an app entry parsed from a JSON array, keeping only entries that have an id, title,
 * download URL and package name.
 */
package com.belnovio.android.model;

import com.belnovio.android.util.Utility;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppItem implements Serializable{
	private static final long serialVersionUID = 1L;
	public int id;
	public String title;
	public String info;
	public String imageUrl;
	public String downloadUrl;
	public String appFilePath;
	public String packageName;
	public int minSdkVer;
	public boolean recommend;
	public AppItem() {
	}
	public AppItem(JSONObject jsonObject) {
		// Reads each field only when its key is present, and the JSON keys differ from the field
		// names (desc, thumbnail, url, package, sdk). A parse error stops at that key, leaving
		// earlier fields set and later ones at their defaults.
		if (jsonObject != null) {
			try {
				if (jsonObject.has("id"))
					id = Utility.parseInt(jsonObject.get("id"));
				if (jsonObject.has("title"))
					title = jsonObject.getString("title");
				if (jsonObject.has("desc"))
					info = jsonObject.getString("desc");
				if (jsonObject.has("thumbnail"))
					imageUrl = jsonObject.getString("thumbnail");
				if (jsonObject.has("url"))
					downloadUrl = jsonObject.getString("url");
				if (jsonObject.has("package"))
					packageName = jsonObject.getString("package");
				if (jsonObject.has("recommend"))
					recommend = Utility.parseInt(jsonObject.get("recommend")) == 1;
				if (jsonObject.has("sdk"))
					minSdkVer = Utility.parseInt(jsonObject.get("sdk"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private boolean isValid(){
		return id != 0 && !Utility.stringIsEmpty(title) && !Utility.stringIsEmpty(downloadUrl)
				 && !Utility.stringIsEmpty(packageName);
	}
	
	public static ArrayList<AppItem> parseAppItems(String json) {
		ArrayList<AppItem> items = new ArrayList<AppItem>();
		Object o = Utility.parseJSONObject(json);
		JSONObject jsonObject = null;
		// A top-level value that is not a JSON array yields an empty list. Invalid entries are
		// skipped, so three objects where the second lacks "url" give two items.
		if (o != null && (o instanceof JSONArray)) {
			try {
				JSONArray array = (JSONArray) o;
				int length = array.length();
				for (int index = 0; index < length; index++) {
					jsonObject = array.getJSONObject(index);
					AppItem item = new AppItem(jsonObject);
					if (item.isValid())
						items.add(item);
				}

			} catch (Exception e) {
				// Any exception while reading the array discards every item, so the result is all
				// or nothing.
				items.clear();
			}
		}
		return items;
	}


}
