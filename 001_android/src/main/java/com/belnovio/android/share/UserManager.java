package com.belnovio.android.share;

import com.belnovio.android.util.MRObserver;
import com.belnovio.android.util.ObserverManager;
import com.belnovio.android.util.Utility;
import com.belnovio.android.weibo.IWeiboVideoCallback;
import com.belnovio.android.weibo.SinaWeiboVideo;
import com.belnovio.android.weibo.WeiboUser;

/**
 * The signed-in user's session across the share accounts, made with the main screen: once the Sina
 * Weibo account is bound (now or at a start), it fetches the user's name and picture, keeps them
 * with the account and sends "notify_weibouserinfo_completed".
 */
public class UserManager implements MRObserver, IWeiboVideoCallback {
	private static UserManager _instance = null;

	public static synchronized UserManager getInstance() {
		if (_instance == null) {
			_instance = new UserManager();
			ObserverManager.getInstance().addObserver("notify_shareaccount_changed", _instance);
			_instance.loadUserInfo();
		}
		return _instance;
	}

	public static synchronized void destoryInstance() {
		ObserverManager.getInstance().removeObserver(_instance);
		_instance = null;
	}

	private void loadUserInfo() {
		ShareProvider provider = ShareProviderFactory.getInstance("1");
		if (provider != null && provider.isAuthorized())
			SinaWeiboVideo.getInstance().getUserInfo(Utility.parseLong(provider.getAccount().accountId),
					provider.getAccount().nickName, this, 0);
	}

	@Override
	public void notify(String name, Object sender, Object data) {
		if ("1".equals(data))
			loadUserInfo();
	}

	@Override
	public void onSuccess(Object data, Object tag) {
		ShareProvider provider = ShareProviderFactory.getInstance("1");
		if (provider == null || !provider.isAuthorized())
			return;
		provider.setUserInfo(((WeiboUser) data).getNickName(), ((WeiboUser) data).getAvatar());
		ObserverManager.getInstance().notify("notify_weibouserinfo_completed", this, "1");
	}

	@Override
	public void onFailed(Object tag) {
	}
}
