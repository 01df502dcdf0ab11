/*
 * Keeps a local copy of the recommended resource-site list and reads it back as ClouddiskContent
 * objects. syncRecommendResourceSites downloads the list into resource_sites.json under the app
 * file path. getClouddiskList reads that file, or the bundled string when the file yields nothing,
 * and keeps only the entries meant for android. Reads see downloaded data only after a sync has
 * written the file.
 */
package com.belnovio.android.clouddisk;

import android.os.Build;

import com.belnovio.android.R;
import com.belnovio.android.net.util.WebApi;
import com.belnovio.android.setting.Setting;
import com.belnovio.android.util.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClouddiskUtility {

	public static void syncRecommendResourceSites() {
		String localFile = Setting.getAppFilePath() + "/resource_sites.json";
		String url = "http://api.media.example/json/resource_sites.json";
		// The query carries the app UUID, the version name, the OS release, and the locale display
		// name and device model passed through Utility.encode.
		url += String.format("?u=%s&v=%s&o=%s&l=%s&p=%s", Setting.getMyUUID(), Utility.getVersionName(), 
				android.os.Build.VERSION.RELEASE, 
				Utility.encode(Locale.getDefault().getDisplayName()), 
				Utility.encode(Build.MODEL));
		WebApi.download(url, localFile, null, 0);
	}
	public static ArrayList<ClouddiskContent> getClouddiskList() {
		String localFile = Setting.getAppFilePath() + "/resource_sites.json";
		String jsonContent = null;
		FileInputStream reader = null;
		File f = new File(localFile);
		if(f.exists()) {
			try {
				reader = new FileInputStream(f);
				byte[] tb = new byte[(int) f.length()];
				reader.read(tb);
				jsonContent = EncodingUtils.getString(tb, "UTF-8");
			} catch (FileNotFoundException e){
			} catch(IOException e) {
			} finally {
				if(reader != null) {
					try { reader.close(); } catch(IOException e) {}
				}
			}
		}
		// Always returns a list, never null. A missing resource_sites key or a parse error returns
		// whatever was collected so far, which may be empty.
		ArrayList<ClouddiskContent> clouddiskList = new ArrayList<ClouddiskContent>();
		// fall back to the bundled list when no downloaded file is available
		if(jsonContent == null || jsonContent.length() == 0)
			jsonContent = Utility.getCurrentContext().getString(R.string.resource_sites);
		try {
			Object res = Utility.parseJSONObject(jsonContent);
			if(res  != null && res instanceof JSONObject) {
				JSONObject jsonObj = (JSONObject)res;
				if(jsonObj == null || !jsonObj.has("resource_sites"))
					return clouddiskList;
				JSONArray channelArray = jsonObj.getJSONArray("resource_sites");
				if (channelArray != null && channelArray.length() > 0) {
					for (int i = 0; i < channelArray.length(); i++) {
						Object channelObject = channelArray.get(i);
						if (channelObject != null && channelObject instanceof JSONObject) {
							JSONObject channelJsonObj = (JSONObject) channelObject;
							// An entry without a device field, or whose device text does not
							// contain android, is skipped.
							if(!channelJsonObj.has("device") || Utility.stringIsEmpty(channelJsonObj.getString("device")) || 
									!channelJsonObj.getString("device").contains("android"))
								continue;
							ClouddiskContent clouddiskContent = new ClouddiskContent(channelJsonObj);
							clouddiskList.add(clouddiskContent);
						}
					}
				}
			}
		} catch (JSONException e){}
		return clouddiskList;
	}
}
