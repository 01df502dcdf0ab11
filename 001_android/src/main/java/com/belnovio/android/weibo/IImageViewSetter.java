/*
 * Contract for putting the image at a URL into an ImageView.
 */
package com.belnovio.android.weibo;

import android.widget.ImageView;

public interface IImageViewSetter {
	public void setImageView(ImageView imageView,String url);
}
