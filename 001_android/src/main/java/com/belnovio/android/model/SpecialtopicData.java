/*
 * Holds one entry's name, link and image, and turns a JSON array string into a list of such
 * entries. The image is fetched through Utility.GetBitmapByUrl while the array is parsed, so the
 * caller receives entries whose bitmaps are already loaded.
 */
package com.belnovio.android.model;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.belnovio.android.util.Utility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpecialtopicData {
	 public String getAppname() {
	        return appname;
	    }

	    public void setAppname(String appname) {
	        this.appname = appname;
	    }
	    
	    public Bitmap getAppimg() {
			return appimg;
		}

		public void setAppimg(Bitmap appimg) {
			this.appimg = appimg;
		}

		public String getAppurl() {
	        return appurl;
	    }

	    public void setAppurl(String appurl) {
	        this.appurl = appurl;
	    }

	
	private String appname;
	private String appurl;
	private Bitmap appimg;
	
	/**
	 * Null or empty input gives an empty list. A JSONException ends the loop, and the entries
	 * parsed before it are still returned. An element without a key leaves that field null.
	 */
	public static List<SpecialtopicData> parseJson(String json) {
		JSONArray jsonArray ;
		List<SpecialtopicData> listSpecialtopic = new ArrayList<>();
			if (!TextUtils.isEmpty(json)) {
				 try {
					jsonArray = new JSONArray(json);
					   for (int i = 0; i< jsonArray.length(); i++) {
						   SpecialtopicData specialtopicData = new SpecialtopicData();
			                JSONObject jsonObject = jsonArray.getJSONObject(i);
			                if (jsonObject != null) {
			                    if (jsonObject.has("appname")) {
			                        specialtopicData.setAppname(jsonObject.getString("appname"));
			                    }
			                    if (jsonObject.has("appimg")) {
			                    	// The bitmap is loaded inside the loop, once for each element
			                    	// that has an "appimg" key, before the next element is read.
			                    	Bitmap bitmap = Utility.GetBitmapByUrl(jsonObject.getString("appimg"));
			                        specialtopicData.setAppimg(bitmap);
			                    }
			                    if (jsonObject.has("appurl")) {
			                        specialtopicData.setAppurl(jsonObject.getString("appurl"));
			                    }
			                    listSpecialtopic.add(specialtopicData);
			                }
					   }
				} catch (JSONException e) {
				}
			}
		return listSpecialtopic;
	
	}

}
