/*
 * Activity that binds a Weibo account of the kind named by the "weiboType" extra, then closes
 * itself the next time its window gains focus.
 */
package com.belnovio.android.activity;

import android.os.Bundle;

import com.belnovio.android.share.SinaWeibo;
import com.belnovio.android.share.TencentWeibo;
import com.belnovio.android.util.Utility;

public class WeiboAuthActivity extends MRBaseActivity {
	private boolean _needClose = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onAttachedToWindow() {
		showCustomTopBar(false);
		String weiboType = this.getIntent().getStringExtra("weiboType");
		if (Utility.stringIsEmpty(weiboType)) {
			finish();
		} else if (weiboType.equals("sinaweibo")) {
			SinaWeibo.getInstance().bind(this);
		} else if (weiboType.equals("tcweibo")) {
			TencentWeibo.getInstance().bind(this);
		}
		// Set on every branch, an unrecognised type included, so the next focus gain finishes the
		// screen; onDestroy clears it again.
		_needClose = true;
		super.onAttachedToWindow();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (_needClose && hasFocus) { //关闭
			finish();
		}
		super.onWindowFocusChanged(hasFocus);
	}
	
	@Override
	protected void onDestroy() {
		_needClose = false;
		super.onDestroy();
	}
}
