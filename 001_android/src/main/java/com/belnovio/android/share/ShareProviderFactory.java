package com.belnovio.android.share;

import android.content.Context;

import java.util.HashMap;

/**
 * The share providers by account type; created with the main screen, gone with it.
 */
public class ShareProviderFactory {
	private static HashMap<String, ShareProvider> _providers = null;

	public static synchronized void createInstance(Context context) {
		if (_providers != null)
			return;
		_providers = new HashMap<String, ShareProvider>();
		String[] names = { "Sina Weibo", "Tencent Weibo", "WeChat", "Facebook", "Twitter" };
		_providers.put("3", new ShareProvider(context, "3", names[2]));
		_providers.put("4", new ShareProvider(context, "4", names[3]));
		_providers.put("5", new ShareProvider(context, "5", names[4]));
		_providers.put("1", new SinaWeibo(context, names[0]));
		_providers.put("2", new TencentWeibo(context, names[1]));
	}

	/** Null before createInstance and for an unknown type. */
	public static synchronized ShareProvider getInstance(String accountType) {
		return _providers == null || accountType == null ? null : _providers.get(accountType);
	}

	public static synchronized void destoryInstance() {
		_providers = null;
	}
}
