package com.belnovio.android.share;

import android.content.Context;

/**
 * The Tencent Weibo account (type "2"), bound through the share service's sign-in (ShareProvider.bind).
 */
public class TencentWeibo extends ShareProvider {
	TencentWeibo(Context context, String name) {
		super(context, "2", name);
	}

	public static TencentWeibo getInstance() {
		return (TencentWeibo) ShareProviderFactory.getInstance("2");
	}
}
