package com.belnovio.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.belnovio.android.R;
import com.belnovio.android.ad.data.AdData;
import com.belnovio.android.util.Utility;

public class AdSplashView extends FrameLayout {
	AdSplashListener listener;
	boolean adReady = false;
	AdData adInfo = null;
	boolean attached = true;
	ImageView splashImage = null;
	
	public final void setListener(AdSplashListener listener) {
		this.listener = listener;
		if(!Utility.checkRealNetwork())
			skipRunnable.run();
		else {
			Utility.LogD("MoliAdLog", "setAdSplashViewListener");
			
			Utility.runInBackground(new AdPreloadTask(this));
		}
	}
	
	public AdSplashView(Context context) {
		super(context);
	}

	public AdSplashView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AdSplashView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		attached = false;
		super.onDetachedFromWindow();
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		if (!isInEditMode()) {
			splashImage = (ImageView)findViewById(R.id.splash_image);
		}
	}
	
	Runnable skipRunnable = new SplashSkipTask(this);
	Runnable loadRunnable = new SplashLoadTask(this);
	Runnable timeoutRunnable = new SplashTimeoutTask(this);
}
