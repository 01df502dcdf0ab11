/*
 * A Handler that posts one load Runnable at a time on its looper and relays results to a delegate.
 * Starting a new load removes the previous runnable if it is still pending. ready and readyAll
 * post the delegate calls, so they run on this handler's thread. closeAsyncLoadHelp clears both
 * fields, and the posted callbacks check the delegate again, so results that arrive after close
 * are dropped.
 */
package com.belnovio.android.util;

import android.os.Handler;

import java.util.ArrayList;

public class AsyncLoadHelp extends Handler{

	public interface AsyncLoadDelegate
	{
		public <T> void ready(ArrayList<T> infoList);
		public <T> void readyAll(ArrayList<T> allList);
	}

	private Runnable mRunnable = null;
	private AsyncLoadDelegate mAsyncLoadDelegate = null;

	/**
	 * This overload keeps whatever delegate was set before.
	 */
	public void initAsyncLoadHelp(Runnable runnable)
	{
		if(mRunnable != null)
		{
			// removeCallbacks only cancels a runnable still waiting in the queue, not one already
			// running.
			removeCallbacks(mRunnable);
		}
		mRunnable = runnable;
		post(mRunnable);
	}

	public void initAsyncLoadHelp(Runnable runnable,AsyncLoadDelegate delegate)
	{
		if(mRunnable != null)
		{
			removeCallbacks(mRunnable);
		}
		mRunnable = runnable;
		mAsyncLoadDelegate = delegate;
		post(mRunnable);
	}

	public <T> void ready(final ArrayList<T> fileList) {
		if (mAsyncLoadDelegate != null) {
			post(new Runnable() {

				@Override
				public void run() {
					// Checked again because closeAsyncLoadHelp may have cleared the delegate
					// between posting and running.
					if (mAsyncLoadDelegate != null) {
						mAsyncLoadDelegate.ready(fileList);
					}
				}
			});

		}
	}

	public <T> void readyAll(final ArrayList<T> allList) {
		if (mAsyncLoadDelegate != null) {
			post(new Runnable() {

				@Override
				public void run() {
					if (mAsyncLoadDelegate != null) {
						mAsyncLoadDelegate.readyAll(allList);
					}
				}
			});
		}
	}

	public void closeAsyncLoadHelp()
	{
		if(mRunnable != null)
		{
			removeCallbacks(mRunnable);
		}
		mRunnable = null;
		mAsyncLoadDelegate = null;
	}
}
