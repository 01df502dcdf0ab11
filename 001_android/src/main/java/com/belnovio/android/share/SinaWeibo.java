package com.belnovio.android.share;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.belnovio.android.activity.MRBaseActivity;
import com.weibo.sdk.android.sso.SsoHandler;

/**
 * The Sina Weibo account (type "1"), bound through the Weibo SDK's single sign-on.
 */
public class SinaWeibo extends ShareProvider {
	SinaWeibo(Context context, String name) {
		super(context, "1", name);
	}

	public static SinaWeibo getInstance() {
		return (SinaWeibo) ShareProviderFactory.getInstance("1");
	}

	@Override
	public void bind(Activity activity) {
		MRBaseActivity host = (MRBaseActivity) activity;
		host.mSsoHandler = new SsoHandler(host);
		host.mSsoHandler.authorize(new SsoHandler.AuthListener() {
			public void onComplete(Bundle values) {
				bound(values);
			}

			public void onCancel() {
			}
		});
	}
}
