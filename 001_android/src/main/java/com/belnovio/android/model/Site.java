package com.belnovio.android.model;

import com.belnovio.android.common.BaseConst;
import com.belnovio.android.common.BaseSetting;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A video site downloads come from, known by its host (url). The list is the JSON array of
 * {"id", "name", "url"} objects kept in the setting BaseConst.CONFIG_SETTINGSITE, which the
 * server's settings fill.
 */
public class Site {
	public int siteId;
	public String name;
	public String url;

	public static ArrayList<Site> getSites() {
		ArrayList<Site> sites = new ArrayList<Site>();
		try {
			JSONArray array = new JSONArray(BaseSetting.getConfig(BaseConst.CONFIG_SETTINGSITE, "[]"));
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				Site site = new Site();
				site.siteId = json.optInt("id");
				site.name = json.optString("name", null);
				site.url = json.optString("url", "");
				sites.add(site);
			}
		} catch (Exception e) {
		}
		return sites;
	}
}
