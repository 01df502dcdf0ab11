/*
 * Describes one cloud-disk site (id, name, url, type, logo) and stores such sites in a Clouddisk
 * table. Instances come either from a JSON object or from a database row map. The save and delete
 * methods build SQL text with single quotes doubled and run it through the DBHelper singleton,
 * closing it after each statement. getClouddiskList reads all rows back in ClouddiskId order, and
 * equals matches sites by the first identifying field that both sides carry.
 */
package com.belnovio.android.clouddisk;

import android.text.TextUtils;

import com.belnovio.android.R;
import com.belnovio.android.database.DBHelper;
import com.belnovio.android.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class ClouddiskContent {

	private String _name = null;
	private String _url = null;
	private String _clouddiskId = null;
	private String _type = null;
	private String _logo = null;

	public ClouddiskContent() {

	}

	/**
	 * Reads the keys id, name, url, type and b_logo. A null or empty object leaves every field
	 * null, and a failure part-way keeps the fields set before it.
	 */
	public ClouddiskContent(JSONObject jsonObj) {
		if (jsonObj == null || jsonObj.length() <= 0)
			return;

		try {
			if (jsonObj.has("id")) {
				setClouddiskId(jsonObj.getString("id"));
			}
			if (jsonObj.has("name")) {
				setName(jsonObj.getString("name"));
			}
			if (jsonObj.has("url")) {
				setUrl(jsonObj.getString("url"));
			}
			if (jsonObj.has("type")) {
				setType(jsonObj.getString("type"));
			}
			if (jsonObj.has("b_logo")) {
				setLogo(jsonObj.getString("b_logo"));
			}
		} catch (Exception e) {

		}
	}

	public static void saveToDB(ClouddiskContent clouddiskContent) {
		if (clouddiskContent == null)
			return;

		// A null or empty field is stored as an empty string. Each ' becomes '' so the value stays
		// inside its quoted SQL literal; for example, it's is written as it''s.
		String tmpId = "", tmpName = "", tmpUrl = "", tmpType = "", tmpLogo = "";
		if (!Utility.stringIsEmpty(clouddiskContent.getClouddiskId())) {
			tmpId = clouddiskContent.getClouddiskId().replace("'", "''");
		}
		if (!Utility.stringIsEmpty(clouddiskContent.getName())) {
			tmpName = clouddiskContent.getName().replace("'", "''");
		}
		if (!Utility.stringIsEmpty(clouddiskContent.getUrl())) {
			tmpUrl = clouddiskContent.getUrl().replace("'", "''");
		}
		if (!Utility.stringIsEmpty(clouddiskContent.getType())) {
			tmpType = clouddiskContent.getType().replace("'", "''");
		}
		if (!Utility.stringIsEmpty(clouddiskContent.getLogo())) {
			tmpLogo = clouddiskContent.getLogo().replace("'", "''");
		}
		String sql = String
				.format("insert into Clouddisk (ClouddiskId,Name,Url,Type,Logo) values ('%1$s','%2$s','%3$s','%4$s','%5$s')",
						tmpId, tmpName, tmpUrl, tmpType, tmpLogo);

		DBHelper dbhelper = DBHelper.getInstance();
		// Without a helper nothing is written and no error is reported.
		if (dbhelper == null)
			return;
		dbhelper.executeNonQuery(sql);
		// Closed right after the statement; every database method in this class does the same.
		dbhelper.close();
	}

	public static void deleteFromDBById(String clouddiskId) {
		// A null or empty id deletes the rows whose ClouddiskId is the empty string, which is how
		// saveToDB stores a missing id.
		String tmpId = "";
		if (!Utility.stringIsEmpty(clouddiskId)) {
			tmpId = clouddiskId.replace("'", "''");
		}
		String sql = String.format(
				"delete from Clouddisk where ClouddiskId='%s'", tmpId);

		DBHelper dbhelper = DBHelper.getInstance();
		if (dbhelper == null)
			return;
		dbhelper.executeNonQuery(sql);
		dbhelper.close();
	}
	public static void deleteFromDBByUrl(String url) {
		String tmpId = "";
		// The same empty-string rule applies to the URL here, and to the name in
		// deleteFromDBByName.
		if (!Utility.stringIsEmpty(url)) {
			tmpId = url.replace("'", "''");
		}
		String sql = String.format(
				"delete from Clouddisk where Url='%s'", tmpId);

		DBHelper dbhelper = DBHelper.getInstance();
		if (dbhelper == null)
			return;
		dbhelper.executeNonQuery(sql);
		dbhelper.close();
	}
	public static void deleteFromDBByName(String name) {
		String tmpId = "";
		if (!Utility.stringIsEmpty(name)) {
			tmpId = name.replace("'", "''");
		}
		String sql = String.format(
				"delete from Clouddisk where Name='%s'", tmpId);

		DBHelper dbhelper = DBHelper.getInstance();
		if (dbhelper == null)
			return;
		dbhelper.executeNonQuery(sql);
		dbhelper.close();
	}

	/**
	 * Returns null, not an empty list, when there is no helper or the query gives no rows, so
	 * callers must check for null.
	 */
	public static ArrayList<ClouddiskContent> getClouddiskList() {
		String sql = String
				.format("select ClouddiskId,Url,Name,Type,Logo from Clouddisk order by ClouddiskId");

		DBHelper dbhelper = DBHelper.getInstance();
		if (dbhelper == null)
			return null;
		ArrayList<HashMap<String, Object>> queryResultList = dbhelper
				.query(sql);
		dbhelper.close();

		if (queryResultList == null || queryResultList.size() <= 0)
			return null;

		ArrayList<ClouddiskContent> clouddiskContentArray = new ArrayList<ClouddiskContent>();

		// fill array
		for (int arrayIndex = 0; arrayIndex < queryResultList.size(); arrayIndex++) {
			HashMap<String, Object> couddiskContentDictionary = queryResultList
					.get(arrayIndex);
			ClouddiskContent clouddiskContent = parseFromDatabase(couddiskContentDictionary);
			if (clouddiskContent != null) {
				clouddiskContentArray.add(clouddiskContent);
			}
		}
		return clouddiskContentArray;
	}

	/**
	 * Copies only String values, so a column that is absent, null or of another type leaves that
	 * field null. An empty map yields null, which getClouddiskList skips.
	 */
	private static ClouddiskContent parseFromDatabase(
			HashMap<String, Object> textDictionary) {
		if (textDictionary == null || textDictionary.size() == 0)
			return null;

		ClouddiskContent clouddiskContent = new ClouddiskContent();
		Object dbResultObject = null;

		// ClouddiskId
		boolean valueExist = textDictionary.containsKey("ClouddiskId");
		if (valueExist) {
			dbResultObject = textDictionary.get("ClouddiskId");
			if (dbResultObject != null && dbResultObject instanceof String) {
				clouddiskContent.setClouddiskId((String) dbResultObject);
			}
		}
		// Name
		valueExist = textDictionary.containsKey("Name");
		if (valueExist) {
			dbResultObject = textDictionary.get("Name");
			if (dbResultObject != null && dbResultObject instanceof String) {
				clouddiskContent.setName((String) dbResultObject);
			}
		}

		// Url
		valueExist = textDictionary.containsKey("Url");
		if (valueExist) {
			dbResultObject = textDictionary.get("Url");
			if (dbResultObject != null && dbResultObject instanceof String) {
				clouddiskContent.setUrl((String) dbResultObject);
			}
		}

		// Type
		valueExist = textDictionary.containsKey("Type");
		if (valueExist) {
			dbResultObject = textDictionary.get("Type");
			if (dbResultObject != null && dbResultObject instanceof String) {
				clouddiskContent.setType((String) dbResultObject);
			}
		}

		// Logo
		valueExist = textDictionary.containsKey("Logo");
		if (valueExist) {
			dbResultObject = textDictionary.get("Logo");
			if (dbResultObject != null && dbResultObject instanceof String) {
				clouddiskContent.setLogo((String) dbResultObject);
			}
		}
		return clouddiskContent;

	}
	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public String getUrl() {
		return _url;
	}

	public void setUrl(String url) {
		_url = url;
	}

	public void setClouddiskId(String id) {
		_clouddiskId = id;
	}

	public String getClouddiskId() {
		return _clouddiskId;
	}

	public void setLogo(String logo) {
		_logo = logo;
	}

	public String getLogo() {
		return _logo;
	}

	/**
	 * Ids 1 to 4 each choose their own drawable; any other id, or none, gives clouddisk_default.
	 * The choice goes by the id, not by _type.
	 */
	public int getLogoByType() {
		int drawbleId = R.drawable.clouddisk_default;
		if (!Utility.stringIsEmpty(_clouddiskId)) {
			if (_clouddiskId.equals("1")) {
				drawbleId = R.drawable.clouddisk_baidu;
			} else if (_clouddiskId.equals("2")) {
				drawbleId = R.drawable.clouddisk_360;
			} else if (_clouddiskId.equals("3")) {
				drawbleId = R.drawable.clouddisk_115;
			} else if (_clouddiskId.equals("4")) {
				drawbleId = R.drawable.clouddisk_huawei;
			} 
		}
		return drawbleId;
	}

	public String getType() {
		return _type;
	}

	public void setType(String type) {
		_type = type;
	}

	/**
	 * Compares by the first of id, name and url that is non-empty on both sides. For example, ids
	 * 1 and 2 with the same name are not equal, because names are checked only when one side lacks
	 * an id. Type and logo never count, and a site with none of the three fields equals nothing.
	 */
	@Override
	public boolean equals(Object obj) {
		if(obj != null && obj instanceof ClouddiskContent) {
			ClouddiskContent item = (ClouddiskContent)obj;
			if(!TextUtils.isEmpty(getClouddiskId()) && !TextUtils.isEmpty(item.getClouddiskId())) {
				return getClouddiskId().equals(item.getClouddiskId());
			}else if(!TextUtils.isEmpty(getName()) && !TextUtils.isEmpty(item.getName())) {
				return getName().equals(item.getName());
			}else if(!TextUtils.isEmpty(getUrl()) && !TextUtils.isEmpty(item.getUrl())) {
				return getUrl().equals(item.getUrl());
			}
		}
		return false;
	}
}
