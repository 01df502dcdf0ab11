package com.umeng.analytics.onlineconfig;

import org.json.JSONObject;

/** Stand-in for the Umeng analytics SDK (see MobclickAgent.updateOnlineConfig): receives the online config. */
public interface UmengOnlineConfigureListener {
	void onDataReceived(JSONObject data);
}
