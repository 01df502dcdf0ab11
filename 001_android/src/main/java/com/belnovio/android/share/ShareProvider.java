package com.belnovio.android.share;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.belnovio.android.util.ObserverManager;
import com.belnovio.android.util.Utility;

/**
 * One share account type ("1" Sina Weibo, "2" Tencent Weibo, "3" WeChat, "4" Facebook, "5"
 * Twitter) and its bound account, kept in the "share_account_<type>" preferences. Binding goes
 * through the network's sign-in service, which is not part of this program: no account gets bound
 * by itself, and sharing needs a bound account.
 */
public class ShareProvider {
	private static final long DAY = 24L * 3600 * 1000;
	private final Context _context;
	private final String _accountType;
	private final String _name;

	ShareProvider(Context context, String accountType, String name) {
		_context = context.getApplicationContext();
		_accountType = accountType;
		_name = name;
	}

	private SharedPreferences prefs() {
		return _context.getSharedPreferences("share_account_" + _accountType, Context.MODE_PRIVATE);
	}

	public String getAccountType() {
		return _accountType;
	}

	public String getName() {
		return _name;
	}

	/** The bound account, or null. */
	public ShareAccount getAccount() {
		SharedPreferences prefs = prefs();
		if (Utility.stringIsEmpty(prefs.getString("accessToken", null)))
			return null;
		ShareAccount account = new ShareAccount();
		account.accountId = prefs.getString("accountId", null);
		account.nickName = prefs.getString("nickName", null);
		account.avatarUrl = prefs.getString("avatarUrl", null);
		account.accessToken = prefs.getString("accessToken", null);
		account.expiresAt = prefs.getLong("expiresAt", 0);
		return account;
	}

	public boolean isAuthorized() {
		return getAccount() != null;
	}

	public boolean isExpired() {
		ShareAccount account = getAccount();
		return account != null && account.expiresAt > 0 && System.currentTimeMillis() >= account.expiresAt;
	}

	/** Expires within three days. */
	public boolean isToBeExpired() {
		ShareAccount account = getAccount();
		return account != null && account.expiresAt > 0 && System.currentTimeMillis() >= account.expiresAt - 3 * DAY;
	}

	/** Starts the sign-in: the service is not part of this program, so nothing is bound. */
	public void bind(Activity activity) {
	}

	public void unbind() {
		prefs().edit().clear().commit();
		ObserverManager.getInstance().notify("notify_shareaccount_changed", this, _accountType);
	}

	public void shareMessage(String message, String imagePath, ShareCallback callback, int flag) {
		shareMessage(message, null, imagePath, callback, flag);
	}

	/** Posts through the account's service; without a bound account the post fails. */
	public void shareMessage(String message, String url, String imagePath, ShareCallback callback, int flag) {
		if (callback != null)
			callback.onShareFailed(_accountType, isAuthorized() ? "the share service can't be reached" : "not bound");
	}
}
