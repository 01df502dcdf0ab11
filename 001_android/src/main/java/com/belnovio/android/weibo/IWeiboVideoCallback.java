/*
 * Result sink: onSuccess gets data and tag, onFailed only the tag.
 */
package com.belnovio.android.weibo;

public interface IWeiboVideoCallback {
	public void onSuccess(Object data,Object tag);
	public void onFailed(Object tag);

}
