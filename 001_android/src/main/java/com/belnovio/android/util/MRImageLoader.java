/*
 * Loads images for list-style views in the background and hands them to the main thread through
 * listener callbacks. loadImage queues a request on a dedicated load thread, and the
 * self-reposting loadJob takes one request at a time and tries to decode the file at its local
 * path. Requests with no local file move to a download queue; downloadJob copies each one to its
 * path on a background task, decodes it and reports the result. start must run before loadImage,
 * because loadImage does nothing while there is no load handler. An index window and a lock gate
 * all the work, and the index window is checked again just before each callback is delivered.
 */
package com.belnovio.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.LinkedList;

public class MRImageLoader {
	private static final String kLogTag = MRImageLoader.class.getName();

	public interface OnImageLoadListener{
		public void onImageLoadFromUrl(String url, Bitmap bitmap);
		public void onImageLoadFromLocal(String url, Bitmap bitmap);
		public void onError(String url);
	}
	private static final int kDefaultJobInterval = 500;
	/**
	 * Together with mStopLoadLimit this defaults to Integer.MIN_VALUE..Integer.MAX_VALUE, so every
	 * index is in the loader region until setLoadLimit narrows it.
	 */
	private int mStartLoadLimit = 0x80000000;
	private int mStopLoadLimit = 0x7fffffff;
	private boolean mLocked = false;
	/**
	 * This is the page of the most recently prioritised request; reset() writes it from the
	 * caller's thread while the load thread reads and updates it in loadImage.
	 */
	private volatile int mCurrentPageIndex = 0;
	private int mMaxCountPerPage = 0;
	
	private HandlerThread mHandlerThread = null;
	private Handler mDisplayHandler = null;
	private Handler mLoadHandler = null;
	private LinkedList<LoadInfo> mLoadQueue = null;
	private LinkedList<LoadInfo> mDownloadQueue = null;
	
	/**
	 * A LoadInfo is one queued request, and equality uses url and index only, so the same url at
	 * two indexes gives two requests; when Utility.stringIsEmpty(url) holds, equals is false even
	 * against itself, so contains() never finds such a request.
	 */
	private class LoadInfo{
		public String url;
		public String path;
		public int index;
		public OnImageLoadListener listener;
		/**
		 * This is set when the request moves to the download queue, and it makes the result go to
		 * onImageLoadFromUrl rather than onImageLoadFromLocal.
		 */
		public boolean isLoadfromUrl;
		public LoadInfo(String url, String path, int index, OnImageLoadListener listener){
			this.url = url;
			this.path = path;
			this.index = index;
			this.listener = listener;
		}
		@Override
		public boolean equals(Object o) {
			return (o == null || !(o instanceof LoadInfo) || Utility.stringIsEmpty(url))?false:(url.equals(((LoadInfo)o).url) && index == ((LoadInfo)o).index);
		}
	}

	private static MRImageLoader _instance;

	/** The app's shared loader; MReliPlayerActivity starts it and destroys it on exit. */
	public static synchronized MRImageLoader getImageLoader() {
		if (_instance == null)
			_instance = new MRImageLoader();
		return _instance;
	}

	public static synchronized void destoryInstance() {
		if (_instance != null)
			_instance.destory();
		_instance = null;
	}

	public MRImageLoader() {
		mLoadQueue = new LinkedList<LoadInfo>();
		mDownloadQueue = new LinkedList<LoadInfo>();
		mMaxCountPerPage = 0;
	}

	public MRImageLoader(int maxCountPerPage) {
		mLoadQueue = new LinkedList<LoadInfo>();
		mDownloadQueue = new LinkedList<LoadInfo>();
		mMaxCountPerPage = maxCountPerPage;
	}

	public void setPageCount(int maxCountPerPage){
		mMaxCountPerPage = maxCountPerPage;
	}

	/**
	 * The guard makes a repeated start a no-op instead of creating a second thread; priority 3 is
	 * below Thread.NORM_PRIORITY (5), and the first post of loadJob begins the polling loop.
	 */
	public void start() {
		if (mHandlerThread != null || mDisplayHandler != null
				|| mLoadHandler != null)
			return;
		mHandlerThread = new HandlerThread("ImageLoader");
		mHandlerThread.setPriority(3);
		mHandlerThread.start();
		mLoadHandler = new Handler(mHandlerThread.getLooper());
		mDisplayHandler = new Handler(Looper.getMainLooper());
		mLocked = false;
		mLoadHandler.post(loadJob);
	}

	/**
	 * Re-posting loadJob restarts the loop after clearLoadQueue has removed every pending
	 * callback, including loadJob itself.
	 */
	public void reset() {
		mCurrentPageIndex = 0;
		mLocked = false;
		if (mLoadHandler != null) {
			mLoadHandler.post(loadJob);
		}
	}

	/**
	 * The queues survive a stop, but loadImage ignores calls until start creates a new load
	 * handler.
	 */
	public void stop() {
		if (mLoadHandler != null) {
			mLoadHandler.removeCallbacksAndMessages(null);
			mLoadHandler = null;
		}
		if (mDisplayHandler != null) {
			mDisplayHandler.removeCallbacksAndMessages(null);
			mDisplayHandler = null;
		}
		if (mHandlerThread != null) {
			mHandlerThread.quit();
			mHandlerThread = null;
		}
	}

	/**
	 * Removing callbacks drops the loadImage inserts that are still within their 30 ms delay, plus
	 * pending loadJob and downloadJob posts; the clearing itself runs on the load thread so it
	 * stays in order with doLoad, and reset then restarts the loop.
	 */
	public void clearLoadQueue() {
		if (mLoadHandler != null) {
			mLoadHandler.removeCallbacksAndMessages(null);
		}
		if (mDisplayHandler != null) {
			mDisplayHandler.removeCallbacksAndMessages(null);
		}
		Runnable clearJob = new Runnable() {
			@Override
			public void run() {
				if (mLoadQueue != null) {
					mLoadQueue.clear();
				}
				if (mDownloadQueue != null) {
					mDownloadQueue.clear();
				}
			}
		};
		if (mLoadHandler != null) {
			mLoadHandler.post(clearJob);
		} else {
			clearJob.run();
		}
		reset();
	}

	/**
	 * With the queues set to null, later loadImage calls return early and isEmpty reports true.
	 */
	public void destory() {
		stop();
		if (mLoadQueue != null) {
			mLoadQueue.clear();
			mLoadQueue = null;
		}
		if (mDownloadQueue != null) {
			mDownloadQueue.clear();
			mDownloadQueue = null;
		}
	}

	public boolean isEmpty() {
		return (mLoadQueue == null || mLoadQueue.size() == 0)
				&& (mDownloadQueue == null || mDownloadQueue.size() == 0);
	}

	/**
	 * A pair with start > stop is ignored and the old bounds stay; for example, setLoadLimit(10,
	 * 29) skips index 9 and index 30 and drops their pending results.
	 */
	public void setLoadLimit(int startLoadLimit, int stopLoadLimit) {
		if (startLoadLimit <= stopLoadLimit) {
			mStartLoadLimit = startLoadLimit;
			mStopLoadLimit = stopLoadLimit;
		}
	}

	/**
	 * While the loader is locked, doLoad leaves the queue alone and re-polls every 500 ms;
	 * downloads already handed off still finish.
	 */
	public void lock() {
		mLocked = true;
	}

	public void unlock() {
		mLocked = false;
	}

	/**
	 * The new bitmap is set first and then the fade-in runs on the view.
	 */
	public static void ImageViewAnimatedChange(Context c, final ImageView v,
			final Bitmap new_image) {
		if (v == null || new_image == null)
			return;
		Animation anim_in = AnimationUtils.loadAnimation(c, android.R.anim.fade_in);
		v.setImageBitmap(new_image);
		v.startAnimation(anim_in);
	}
	
	public void setImage(final View parentView, ImageView view, final String url,
			final String path, final int index, int defaultImageId){
		setImage(parentView, view, url, path, index, defaultImageId, true);
	}

	/**
	 * The view shows the default image at once; if the url is empty nothing is queued. Callbacks
	 * find their target with parentView.findViewWithTag(url + index), so only a view still tagged
	 * with that string is updated, and any exception thrown there is swallowed.
	 */
	public void setImage(final View parentView, ImageView view, final String url,
			final String path, final int index, int defaultImageId, final boolean needAnimal) {
		if (view == null) {
			return;
		}
		view.setImageResource(defaultImageId);
		if(!Utility.stringIsEmpty(url)){
			MRImageLoader.OnImageLoadListener listener = new MRImageLoader.OnImageLoadListener() {
				@Override
				public void onImageLoadFromUrl(String url, Bitmap bitmap) {
					try{
						if (bitmap != null && parentView != null) {
							View loadView = parentView.findViewWithTag(url);
							if (loadView != null && loadView instanceof ImageView) {
								ImageView loadImg = (ImageView) loadView;
								// On a successful load, false is stored in the view's keyed tag
								// under its own id.
								loadImg.setTag(loadImg.getId(), false);
								if(needAnimal){
									MRImageLoader.ImageViewAnimatedChange(
											loadView.getContext(),
											loadImg,
											bitmap);
								}else{
									loadImg.setImageBitmap(bitmap);
								}
							}
						}
					}catch(Exception e){
					}
				}

				@Override
				public void onImageLoadFromLocal(String url, Bitmap bitmap) {
					try{
						if (bitmap != null && parentView != null) {
							View loadView = parentView.findViewWithTag(url);
							if (loadView != null && loadView instanceof ImageView) {
								ImageView loadImg = (ImageView) loadView;
								loadImg.setTag(loadImg.getId(), false);
								loadImg.setImageBitmap(bitmap);
							}
						}
					}catch(Exception e){
					}
				}

				@Override
				public void onError(String url) {
					try{
						if(parentView == null){
							return;
						}
						View loadView = parentView.findViewWithTag(url);
						if (loadView != null && loadView instanceof ImageView) {
							ImageView loadImg = (ImageView) loadView;
							loadImg.setTag(loadImg.getId(), false);
						}
					}catch(Exception e){
					}
				}
			};
			loadImage(url, path, index, listener);
		}
	}

	/**
	 * The insert runs on the load thread 30 ms later, alongside doLoad, and is skipped if an equal
	 * request is already queued.
	 */
	public void loadImage(final String url, final String path,
			final int index, final OnImageLoadListener listener) {
		if (mLoadHandler == null || mLoadQueue == null) {
			return;
		}
		mLoadHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mLoadQueue != null) {
					LoadInfo loadInfo = new LoadInfo(url, path, index, listener);
					if (!mLoadQueue.contains(loadInfo)) {
						// With mMaxCountPerPage 20 and current page 0, index 45 gives page 2; that
						// request goes to the front and the current page becomes 2, while a later
						// index 50 on the same page is appended.
						int newIndex = 0;
						if(mMaxCountPerPage > 0){
							newIndex = index/mMaxCountPerPage;
						}
						// Index 0 is always appended without changing the current page.
						if(newIndex == mCurrentPageIndex || index == 0){
							mLoadQueue.add(loadInfo);
						}else{
							mCurrentPageIndex = newIndex;
							mLoadQueue.addFirst(loadInfo);
						}
					}
				}
			}
		}, 30);
	}

	// Returns false only when there is nothing to load or no local file; errors are reported to the listener.
	private boolean localLocalImage(final LoadInfo info) {
		if (info == null || info.listener == null) {
			return false;
		}
		try {
			final Bitmap bitmap = loadImageFromLocal(info.url, info.path);
			if (bitmap == null) {
				return false;
			}
			// The result is delivered on the main thread, and the region is checked again there so
			// indexes that have left the window get no callback; the id passed is url + index, so
			// url "a.jpg" with index 3 gives "a.jpg3".
			if (mDisplayHandler != null) {
				mDisplayHandler.post(new Runnable() {
					@Override
					public void run() {
						if (isInLoaderRegion(info.index)) {
							if (info.isLoadfromUrl) {
								info.listener.onImageLoadFromUrl(info.url + info.index, bitmap);
							} else {
								info.listener.onImageLoadFromLocal(info.url + info.index, bitmap);
							}
						}
					}
				});
			}
		} catch (IOException e) {
			if (mDisplayHandler != null) {
				mDisplayHandler.post(new Runnable() {
					@Override
					public void run() {
						if (isInLoaderRegion(info.index)) {
							info.listener.onError(info.url + info.index);
						}
					}
				});
			}
		} catch (OutOfMemoryError ex) {
			// The heap is collected before an error is reported for a bitmap that ran out of
			// memory.
			System.gc();
			if (mDisplayHandler != null) {
				mDisplayHandler.post(new Runnable() {
					@Override
					public void run() {
						if (isInLoaderRegion(info.index)) {
							info.listener.onError(info.url + info.index);
						}
					}
				});
			}
		} catch(Exception e){
			if (mDisplayHandler != null) {
				mDisplayHandler.post(new Runnable() {
					@Override
					public void run() {
						if (isInLoaderRegion(info.index)) {
							info.listener.onError(info.url + info.index);
						}
					}
				});
			}
		}
		// The method returns true even after an error, so doLoad does not queue a download for a
		// file that exists but failed to decode.
		return true;
	}

	/**
	 * The result is null when the file does not exist or when BitmapFactory cannot decode it.
	 */
	public static Bitmap loadImageFromLocal(String url, String localPath)
			throws IOException {
		File file = new File(localPath);
		Bitmap bitmap = null;
		if (file.exists()) {
			FileInputStream fis = new FileInputStream(file);
			try {
				bitmap = BitmapFactory.decodeStream(fis);
			} finally {
				fis.close();
			}
		}
		return bitmap;
	}

	/**
	 * The url's content is copied to localPath in 1 KB chunks; if the copy fails part way, the
	 * partial file is deleted so a later local load does not decode truncated data, and the
	 * IOException still propagates.
	 */
	public static void loadImageFromUrl(String url, String localPath)
			throws IOException {
		File file = new File(localPath);
		URL remoteUrl = new URL(url);
		InputStream inputStream = (InputStream) remoteUrl.getContent();
		DataInputStream in = new DataInputStream(inputStream);
		try {
			FileOutputStream out = new FileOutputStream(file);
			boolean done = false;
			try {
				byte[] buffer = new byte[1024];
				int byteread = 0;
				while ((byteread = in.read(buffer)) != -1) {
					out.write(buffer, 0, byteread);
				}
				out.close();
				done = true;
			} finally {
				if (!done) {
					try {
						out.close();
					} catch (IOException e) {
					}
					file.delete();
				}
			}
		} finally {
			in.close();
			inputStream.close();
		}
	}

	final Runnable loadJob = new Runnable() {
		@Override
		public void run() {
			doLoad();
		}
	};

	/**
	 * Each run handles at most one request and then re-posts loadJob, so the queue drains one item
	 * per pass; when the queue is empty or locked the loop waits 500 ms instead.
	 */
	private void doLoad() {
		if (mLoadHandler != null && mLoadQueue != null) {
			if (mLocked || mLoadQueue.size() <= 0) {
				if (mLoadHandler != null) {
					mLoadHandler.postDelayed(loadJob, kDefaultJobInterval);
				}
				return;
			}
			try {
				LoadInfo info = mLoadQueue.getFirst();
				if (info != null) {
					boolean loadLocalSuccess = false;
					if (isInLoaderRegion(info.index)) {
						loadLocalSuccess = localLocalImage(info);
					}
					// The head is removed whether or not it loaded, so a request outside the
					// region is dropped without being downloaded.
					mLoadQueue.removeFirst();
					if (!loadLocalSuccess && isInLoaderRegion(info.index)) {
						// An equal request (same url and index) is not added to the download queue
						// twice.
						if (!mDownloadQueue.contains(info)) {
							info.isLoadfromUrl = true;
							mDownloadQueue.add(info);
							if (mLoadHandler != null) {
								mLoadHandler.post(downloadJob);
							}
						}
					}

				}
			} catch (Exception ex) {
			}
			if (mLoadHandler != null) {
				mLoadHandler.post(loadJob);
			}
		}
	}

	final Runnable downloadJob = new Runnable() {
		@Override
		public void run() {
			doDownload();
		}
	};

	private boolean isInLoaderRegion(int index) {
		return index >= mStartLoadLimit && index <= mStopLoadLimit;
	}

	/**
	 * The head is captured, handed to Utility.runInBackgroundAsync, removed, and downloadJob is
	 * re-posted until the queue is empty, so each request is handed off once.
	 */
	private void doDownload() {
		if (mLoadHandler == null || mDisplayHandler == null
				|| mDownloadQueue == null || mDownloadQueue.size() <= 0)
			return;
		final LoadInfo info = mDownloadQueue.getFirst();
		if (info != null) {
			Utility.runInBackgroundAsync(new Runnable() {
				@Override
				public void run() {
					// The region is checked before and after the download, so a request scrolled
					// out of range does no network work or decoding.
					if (mLoadHandler == null || mDisplayHandler == null
							|| !isInLoaderRegion(info.index)) {
						return;
					}
					try {
						loadImageFromUrl(info.url, info.path);
						if (isInLoaderRegion(info.index)) {
							localLocalImage(info);
						}
					} catch (Exception e) {
						if (mDisplayHandler != null) {
							mDisplayHandler.post(new Runnable() {
								@Override
								public void run() {
									if (isInLoaderRegion(info.index)) {
										info.listener.onError(info.url	+ info.index);
									}
								}
							});
						}
					}
				}
			});
		}
		if (mDownloadQueue != null && mDownloadQueue.size() > 0) {
			mDownloadQueue.removeFirst();
			if (mLoadHandler != null) {
				mLoadHandler.post(downloadJob);
			}

		}
	}
}
