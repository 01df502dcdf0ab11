package com.belnovio.android.model;

import com.belnovio.android.common.BaseSetting;
import com.belnovio.android.util.Utility;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A web search engine; urlFormat holds "%@" where the search words go. The list is the JSON array
 * of {"id", "name", "urlFormat"} objects kept in the setting CONFIG_SEARCHENGINES, which the
 * server's settings fill.
 */
public class SearchEngine {
	public static final String CONFIG_SEARCHENGINES = "config_searchengines";
	public int id;
	public String name;
	public String urlFormat;

	public static ArrayList<SearchEngine> getSearchEngine() {
		ArrayList<SearchEngine> engines = new ArrayList<SearchEngine>();
		try {
			JSONArray array = new JSONArray(BaseSetting.getConfig(CONFIG_SEARCHENGINES, "[]"));
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				SearchEngine engine = new SearchEngine();
				engine.id = json.optInt("id");
				engine.name = json.optString("name", "");
				engine.urlFormat = json.optString("urlFormat", "");
				engines.add(engine);
			}
		} catch (Exception e) {
		}
		return engines;
	}

	/** Where the icon of engine id is saved. */
	public static String getIconPath(int id) {
		return Utility.combinePath(BaseSetting.getAppDataPath(), "searchengine_" + id + ".png");
	}
}
