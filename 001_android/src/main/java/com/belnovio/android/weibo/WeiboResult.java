/*
 * Reduces a JSON reply string to ok or fail: it is ok only when it parses to an object whose
 * status field equals "ok" in any letter case; anything else, including parse errors, stays Fail.
 */
package com.belnovio.android.weibo;

import com.belnovio.android.util.Utility;

import org.json.JSONObject;

public class WeiboResult {
	public enum WeiboResultStatus {
		Ok,
		Fail,
	}
	public WeiboResult(String result) {
		_status =WeiboResultStatus.Fail;
		try {
			Object obj = Utility.parseJSONObject(result);
			if (obj != null && (obj instanceof JSONObject) && ((JSONObject) obj).has("status") &&
					   ((JSONObject) obj).getString("status").equalsIgnoreCase("ok")) {
				_status = WeiboResultStatus.Ok;
			}
		} catch (Exception e) {
		}
	}
	public boolean isOk() {
		return (_status == WeiboResultStatus.Ok); 
	}
	private WeiboResultStatus _status;
}
