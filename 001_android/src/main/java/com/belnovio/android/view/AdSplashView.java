package com.belnovio.android.view;

import android.content.Context;
import android.graphics.BitmapFactory;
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

	/** Told once when the splash is over, whether an ad was shown or skipped. */
	public interface AdSplashListener {
		void onSplashFinished();
	}

	/**
	 * Looks for the app's own splash ad. The ad service is not part of this program (an ad service
	 * is not rebuilt), so no ad becomes ready and the splash goes on at once; the timeout stays as the
	 * bound on a slow service.
	 */
	static class AdPreloadTask implements Runnable {
		final AdSplashView view;

		AdPreloadTask(AdSplashView view) {
			this.view = view;
		}

		public void run() {
			Utility.postInUIThread(view.timeoutRunnable, 3000);
			Utility.runInUIThread(view.adReady ? view.loadRunnable : view.skipRunnable);
		}
	}

	/** Shows the ready ad's image, then goes on after its show time. */
	static class SplashLoadTask implements Runnable {
		final AdSplashView view;

		SplashLoadTask(AdSplashView view) {
			this.view = view;
		}

		public void run() {
			if (!view.attached || view.adInfo == null || view.splashImage == null) {
				view.skipRunnable.run();
				return;
			}
			view.splashImage.setImageBitmap(BitmapFactory.decodeFile(view.adInfo.imagePath));
			view.splashImage.setVisibility(VISIBLE);
			Utility.postInUIThread(view.skipRunnable, view.adInfo.showTime);
		}
	}

	/** Ends the splash: the listener is told once. */
	static class SplashSkipTask implements Runnable {
		final AdSplashView view;

		SplashSkipTask(AdSplashView view) {
			this.view = view;
		}

		public void run() {
			AdSplashListener listener = view.listener;
			view.listener = null;
			if (listener != null)
				listener.onSplashFinished();
		}
	}

	/** Goes on when no ad became ready in time. */
	static class SplashTimeoutTask implements Runnable {
		final AdSplashView view;

		SplashTimeoutTask(AdSplashView view) {
			this.view = view;
		}

		public void run() {
			if (!view.adReady)
				view.skipRunnable.run();
		}
	}
}
