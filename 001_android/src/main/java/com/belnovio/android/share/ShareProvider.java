package com.belnovio.android.share;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.belnovio.android.activity.MRBaseActivity;
import com.facebook.android.Facebook;

import stubs.share.ShareService;

import com.belnovio.android.util.ObserverManager;
import com.belnovio.android.util.Utility;

/**
 * One share account type ("1" Sina Weibo, "2" Tencent Weibo, "3" WeChat, "4" Facebook, "5"
 * Twitter) and its bound account, kept in the "share_account_<type>" preferences. Binding goes
 * through the network's sign-in (Sina Weibo's in SinaWeibo, Facebook's SDK, the share service's for
 * Tencent Weibo and Twitter; WeChat has none, it shares through its own app): no account gets bound
 * by itself, and sharing needs a bound account but for WeChat.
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

	/** Starts the sign-in; its answer comes back through the activity's result. */
	public void bind(Activity activity) {
		if ("3".equals(_accountType))
			return;
		MRBaseActivity host = (MRBaseActivity) activity;
		if (!"4".equals(_accountType)) {
			host.mSignIn = ShareService.get(_name);
			host.mSignIn.authorize(host, new ShareService.SignInListener() {
				public void onComplete(Bundle values) {
					bound(values);
				}
			});
			return;
		}
		host.mFacebook = new Facebook();
		host.mFacebook.authorize(host, new Facebook.DialogListener() {
			public void onComplete(Bundle values) {
				bound(values);
			}

			public void onCancel() {
			}
		});
	}

	/** Keeps the account that the sign-in answered with (access_token, uid, expires_in seconds). */
	protected void bound(Bundle values) {
		long expiresIn = Utility.parseLong(values.getString("expires_in"));
		prefs().edit().putString("accessToken", values.getString("access_token"))
				.putString("accountId", values.getString("uid"))
				.putLong("expiresAt", expiresIn > 0 ? System.currentTimeMillis() + expiresIn * 1000 : 0).commit();
		ObserverManager.getInstance().notify("notify_shareaccount_changed", this, _accountType);
	}

	public void setUserInfo(String nickName, String avatarUrl) {
		prefs().edit().putString("nickName", nickName).putString("avatarUrl", avatarUrl).commit();
	}

	public void unbind() {
		prefs().edit().clear().commit();
		ObserverManager.getInstance().notify("notify_shareaccount_changed", this, _accountType);
	}

	public void shareMessage(String message, String imagePath, ShareCallback callback, int flag) {
		shareMessage(message, null, imagePath, callback, flag);
	}

	/** Posts through the network's service; without a bound account (but for WeChat) the post fails. */
	public void shareMessage(String message, String url, String imagePath, ShareCallback callback, int flag) {
		ShareAccount account = getAccount();
		String error = account == null && !"3".equals(_accountType) ? "not bound"
				: ShareService.get(_name).post(account == null ? null : account.accessToken, message, url, imagePath, flag);
		if (callback != null && error == null)
			callback.onShareSuccess(_accountType);
		else if (callback != null)
			callback.onShareFailed(_accountType, error);
	}
}
