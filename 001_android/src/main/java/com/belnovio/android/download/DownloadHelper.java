/*
 * Runs a queue of video downloads whose records live in `Downloading` storage, keeping at most
 * `Setting.getDownloadCount()` of them active at once through a native cache manager reached via
 * `Anchor3JNILib`. Three in-memory collections, guarded by `_lockObj`, describe the active set:
 * the active records, their catcher ids and their stall-tracking state. Callers queue, toggle,
 * cancel or stop entries, and freed slots are refilled by `downloadNext`, which starts a thread
 * running `downloadNextThread`. A `Timer` polls `checkStatus` every two seconds to copy progress
 * into the records, settle finished downloads and restart stalled ones. List and status changes
 * are broadcast through `ObserverManager` notifications.
 */
package com.belnovio.android.download;

import android.annotation.SuppressLint;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.belnovio.android.MRUtility;
import com.belnovio.android.R;
import com.belnovio.android.model.Downloading;
import com.belnovio.android.model.Site;
import com.belnovio.android.player.Anchor3JNILib;
import com.belnovio.android.setting.Setting;
import com.belnovio.android.util.AnalyticsHelper;
import com.belnovio.android.util.ObserverManager;
import com.belnovio.android.util.Utility;
import com.belnovio.android.util.VideoUrlParserJob;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class DownloadHelper {

	/**
	 * Milliseconds used as both the first delay and the period of the polling timer.
	 */
	private static final int CHECKINTERVAL = 2000;
	/**
	 * Number of consecutive unchanged polls allowed before a download is restarted; `checkStatus`
	 * resets once the count exceeds this, i.e. after 121 unchanged polls, about 242 s at the 2000
	 * ms interval.
	 */
	private static final int MAXSAMESPEEDCOUNT = 120;

	/**
	 * Guards the three active-set collections and `_isDownloading`; the public mutators and the
	 * timer callback all synchronize on it.
	 */
	private Object _lockObj = null;

	/**
	 * Singleton slot, filled by `getInstance` and cleared by `destory`; `isRunning` only tests it
	 * for null.
	 */
	private static DownloadHelper _insatnce = null;

	/**
	 * Handle of the native manager, 0 while not opened; opened lazily by `getCatcherPtr` and set
	 * back to 0 by `closeCatcher`.
	 */
	private int _catcherPtr = 0;

	/**
	 * Downloads with a running catcher, in start order; its size is what gets compared with the
	 * configured limit, and `changeDownloadCount` trims it from the end.
	 */
	private ArrayList<Downloading> _currentDownloadArray;
	/**
	 * Maps a `Downloading` id to the catcher id returned by `openCache2`; entries are added
	 * together with `_currentDownloadArray` entries, and the code unboxes `get` results on the
	 * assumption that each active download has one.
	 */
	private HashMap<Integer, Integer> _currentCatcherMap;
	/**
	 * Per-download polling state with the keys `lastSaveTime`, `lastSpeed` and `sameSpeedCount`,
	 * created lazily by `checkStatus` and removed whenever the download leaves the active set.
	 */
	private HashMap<Integer, HashMap<String, Integer>> _currentStateMap;
	/**
	 * False until `downloadNextThread` has re-adopted the records stored as DOWNLOADING;
	 * `pauseCurrent` and `reset` clear it so the next run scans them again.
	 */
	private boolean _isDownloading;
	private Timer _checkStatusTimer;

	/**
	 * Package-private constructor reached through `getInstance`; scheduling the timer here means
	 * `checkStatus` runs on the `Timer`'s own thread from construction until `destory` cancels it.
	 */
	@SuppressLint("UseSparseArrays")
	DownloadHelper() {
		_lockObj = new Object();
		_currentDownloadArray = new ArrayList<Downloading>();
		_currentCatcherMap = new HashMap<Integer, Integer>();
		_currentStateMap = new HashMap<Integer, HashMap<String, Integer>>();
		_isDownloading = false;
		_checkStatusTimer = new Timer();
		_checkStatusTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				checkStatus();
			}
		}, CHECKINTERVAL, CHECKINTERVAL);
	}

	/**
	 * Cancels the timer before tearing down catchers so no poll runs against a half-cleared set.
	 * `pauseCurrent` leaves stored statuses as they are, so a later instance resumes those
	 * downloads. Clearing `_insatnce` makes the next `getInstance` build a fresh helper with a new
	 * timer.
	 */
	public void destory() {
		if (_checkStatusTimer != null) {
			_checkStatusTimer.cancel();
			_checkStatusTimer.purge();
			_checkStatusTimer = null;
		}
		pauseCurrent();
		_insatnce = null;
	}

	/**
	 * Static synchronization ensures that concurrent first callers get one instance.
	 */
	public static synchronized DownloadHelper getInstance() {
		if (_insatnce == null) {
			_insatnce = new DownloadHelper();
		}
		return _insatnce;
	}

	public static boolean isRunning() {
		return _insatnce != null;
	}

	/**
	 * Deletes the stored record whether or not it is active. When it is active, its catcher is
	 * stopped, it is dropped from all three collections, and `downloadNext` fills the freed slot.
	 */
	public void cancel(int downloadingId) {
		synchronized (_lockObj) {
			Downloading.getDownloadingById(downloadingId);
			if (_currentDownloadArray != null && _currentDownloadArray.size() > 0) {
				Downloading downloading = null;
				// If nothing matches, `downloading` ends up holding the last element, which is why
				// the id is checked again below.
				for (int i = 0; i < _currentDownloadArray.size(); i++) {
					downloading = _currentDownloadArray.get(i);
					if (downloading.id == downloadingId)
						break;
				}
				if (downloading != null && downloading.id == downloadingId) {
					int downCatcherId = _currentCatcherMap.get(downloading.id);
					stopCatcherDownloading(downCatcherId);
					_currentDownloadArray.remove(downloading);
					_currentCatcherMap.remove(downloading.id);
					_currentStateMap.remove(downloading.id);
					downloadNext();
				}
			}
			Downloading.deleteById(downloadingId);
		}
		// Called after the lock is released, so observers are notified once all removals are done.
		refreshDownloadList();
	}
	
	/**
	 * Applies the `cancel` logic to each entry under a single lock. Each active entry found
	 * schedules its own `downloadNext` thread, and those threads block on `_lockObj` until the
	 * whole batch has finished.
	 */
	public void batchCancel(ArrayList<Downloading> downloadings){
		if (downloadings == null || downloadings.size() == 0)
			return;
		synchronized (_lockObj) {
			for (Downloading d : downloadings){
		
				int downloadingId = d.id;
				Downloading downloading = null;
				if (_currentDownloadArray != null && _currentDownloadArray.size() > 0) {
					
					for (int i = 0; i < _currentDownloadArray.size(); i++) {
						downloading = _currentDownloadArray.get(i);
						if (downloading.id == downloadingId)
							break;
					}
					if (downloading != null && downloading.id == downloadingId) {
						int downCatcherId = _currentCatcherMap.get(downloading.id);
						stopCatcherDownloading(downCatcherId);
						_currentDownloadArray.remove(downloading);
						_currentCatcherMap.remove(downloading.id);
						_currentStateMap.remove(downloading.id);
						downloadNext();
					}
				}
				Downloading.deleteById(downloadingId);
			}
	
		}
		refreshDownloadList();
	}

	/**
	 * Passing -999 as `webVideoId` makes the main overload find duplicates by URL or referrer
	 * rather than by web-video keys; `type` 0 is counted as "Browser".
	 */
	public boolean queue(String name, String referrerUrl) {
		return queue(null, name, referrerUrl, -999, 0, 0, 0, null);
	}
	
	public boolean queue(String url, String name, String referrerUrl, int type, String ext) {
		return queue(url, name, referrerUrl, -999, 0, 0, type, ext);
	}

	public boolean queue(String url, String name, String referrerUrl) {
		return queue(url, name, referrerUrl, -999, 0, 0, 0,null);
	}

	/**
	 * Rejects input that has no name, or neither a URL nor a referrer. Returns true only when a
	 * new record is inserted; an existing match leaves storage unchanged and returns false.
	 */
	public boolean queue(String url, String name, String referrerUrl, int webVideoId, int seasonId, int episode, int type, String ext) {
		if ((Utility.stringIsEmpty(url) && Utility.stringIsEmpty(referrerUrl)) || Utility.stringIsEmpty(name))
			return false;
		String dlType = "Browser";
		if (type == 1)
			dlType = "Weibo";
		else if (type == 2)
			dlType = "CloudStorage";
		AnalyticsHelper.onEvent(Utility.getContext(), "Download", dlType);
		boolean result = false;
		synchronized (_lockObj) {
			Downloading downloading = null;
			// With the -999 marker, the URL is tried first when present and the referrer second.
			// Otherwise the match is on web video id, season, episode and the site id derived from
			// the referrer.
			if(webVideoId == -999){
				if(!Utility.stringIsEmpty(url))
					downloading = Downloading.getDownloadingByUrl(url);
				if (downloading == null) {
					downloading = Downloading.getDownloadingByReferrer(referrerUrl);
				}
			}else{
				Site downloadSite = Downloading.getDownloadSiteByUrl(referrerUrl);
				int siteId = downloadSite.siteId;
				downloading = Downloading.getDownloadingByWebVideoId(webVideoId, seasonId, episode, siteId);
			}
			if (downloading == null) {
				Downloading newDownloading = new Downloading();
				newDownloading.url = url;
				newDownloading.referrer = referrerUrl;
				newDownloading.name = name;
				newDownloading.status = Downloading.DOWNLOADSTATUS.PENDING;
				newDownloading.progress = 0;
				newDownloading.size = 0;
				newDownloading.priority = 0;
				newDownloading.playPosition = 0;
				newDownloading.folder = "";
				newDownloading.webVideoId = webVideoId;
				newDownloading.seasonId = seasonId;
				newDownloading.episode = episode;
				newDownloading.dlType = type;
				newDownloading.ext = ext;
				Downloading.insert(newDownloading);
				result = true;
				refreshDownloadList();
				// Starts the new entry at once only when a slot is free, e.g. with a limit of 2
				// and 1 active, `downloadNext` runs; otherwise the entry waits as PENDING.
				if(_currentDownloadArray.size()<Setting.getDownloadCount()){
					MRUtility.showNetworkInfo();
					downloadNext();
				}
			}
		}
		// A record queued without a URL cannot be fetched yet, so its video source is resolved
		// from the referrer page; this runs after the lock is released.
		if(result && Utility.stringIsEmpty(url)){
			parserVideoUrl(referrerUrl);
		}
		return result;
	}
	
	/**
	 * Resolves a page URL into a video source through `VideoUrlParserJob`. The callback finds the
	 * record by referrer and acts only while its URL is still empty, so records that were resolved
	 * or deleted meanwhile are left alone.
	 */
	private void parserVideoUrl(String referrerUrl){
		new VideoUrlParserJob(Utility.getContext(), referrerUrl, new VideoUrlParserJob.VideoUrlParserCallback() {
			
			@Override
			public void OnCompleted(String webUrl, String title, String videoSrc, String duration) {
				Downloading downloading = Downloading.getDownloadingByReferrer(webUrl);
				if(downloading != null && Utility.stringIsEmpty(downloading.url)){
					// An empty video source marks the record FAILED; toggling it later calls
					// `toggleStatus`, which retries the parse.
					if(Utility.stringIsEmpty(videoSrc)){
						downloading.status = Downloading.DOWNLOADSTATUS.FAILED;
						Downloading.updateStatus(downloading.id, downloading.status);
						refreshDownloadList();
						return;
					}
					
					// Fills in the URL, a title if one was found, and the PENDING status, saves
					// the whole record, and then starts it if a slot is free.
					downloading.url = videoSrc;
					if(!Utility.stringIsEmpty(title))
						downloading.name = title;
					downloading.status = Downloading.DOWNLOADSTATUS.PENDING;
					Downloading.update(downloading);
					if (_currentDownloadArray.size() < Setting.getDownloadCount()) {
						MRUtility.showNetworkInfo();
						downloadNext();
					}
				}
			}
		}).run(true);
	}

	/**
	 * Cycles a download's status when the user toggles it. The active in-memory instance is
	 * preferred over the stored copy so its progress fields are current.
	 */
	public void toggleStatus(final int downloadingId) {
		synchronized (_lockObj) {
			Downloading downloading = null;
			if (_currentDownloadArray.size() > 0) {
				for (Downloading d : _currentDownloadArray) {
					if (d.id == downloadingId) {
						downloading = d;
						break;
					}
				}
			}
			if (downloading == null)
				downloading = Downloading.getDownloadingById(downloadingId);
			// Entries with no URL yet skip the status cycle: anything other than PENDING triggers
			// a new parse and becomes PENDING, and a PENDING one is left as it is.
			if (downloading != null && Utility.stringIsEmpty(downloading.url)) {
				if (downloading.status != Downloading.DOWNLOADSTATUS.PENDING) {
					parserVideoUrl(downloading.referrer);
					downloading.status = Downloading.DOWNLOADSTATUS.PENDING;
					Downloading.updateStatus(downloadingId, downloading.status);
					refreshDownloadList();
				}
				downloading = null;
			}
			// Status cycle: DOWNLOADING becomes STOPPED, FAILED or STOPPED becomes PENDING, and
			// PENDING becomes DOWNLOADING after freeing room.
			if (downloading != null) {
				Downloading.DOWNLOADSTATUS status = Downloading.DOWNLOADSTATUS.STOPPED;
				if (downloading.status == Downloading.DOWNLOADSTATUS.DOWNLOADING) {
					status = Downloading.DOWNLOADSTATUS.STOPPED;
					downloading.status = status;
				} else if (downloading.status == Downloading.DOWNLOADSTATUS.FAILED || downloading.status == Downloading.DOWNLOADSTATUS.STOPPED) {
					status = Downloading.DOWNLOADSTATUS.PENDING;
					downloading.status = status;
				} else if (downloading.status == Downloading.DOWNLOADSTATUS.PENDING) {
					// Pick the active download with the highest priority (then highest id) to make room
					Downloading willPendngDownloading = null;

					for (Downloading d : _currentDownloadArray) {
						if (willPendngDownloading == null) {
							willPendngDownloading = d;
							continue;
						}
						if (d.priority > willPendngDownloading.priority) {
							willPendngDownloading = d;
							continue;
						}
						if (d.priority == willPendngDownloading.priority)
							if (d.id > willPendngDownloading.id) {
								willPendngDownloading = d;
								continue;
							}
					}

					// Whenever any download is active, one is demoted to PENDING and its catcher
					// is stopped. For example, with A (priority 0, id 5) and B (priority 0, id 7)
					// active, B is chosen. Progress is saved before the status change so the next
					// start can use it.
					if (willPendngDownloading != null) {
						willPendngDownloading.status = Downloading.DOWNLOADSTATUS.PENDING;
						Downloading.updateProgress(willPendngDownloading.id, willPendngDownloading.progress, willPendngDownloading.size, willPendngDownloading.duration);
						Downloading.updateStatus(willPendngDownloading.id, willPendngDownloading.status);
						if (_currentCatcherMap.containsKey(willPendngDownloading.id)) {
							int downCatcherId = _currentCatcherMap.get(willPendngDownloading.id);
							stopCatcherDownloading(downCatcherId);
							_currentCatcherMap.remove(willPendngDownloading.id);
							_currentStateMap.remove(willPendngDownloading.id);
							_currentDownloadArray.remove(willPendngDownloading);
						}
					}

					status = Downloading.DOWNLOADSTATUS.DOWNLOADING;
					downloading.status = status;
				}

				// Progress is written before the new status so the stored record reflects the
				// moment of the toggle.
				Downloading.updateProgress(downloadingId, downloading.progress, downloading.size, downloading.duration);
				Downloading.updateStatus(downloadingId, status);
				// Only a download with a catcher needs teardown on stop. On start, a missing
				// folder is recorded before the catcher path is built, and a catcher id of -1
				// marks the entry FAILED instead of adding it to the active set.
				if (downloading.status == Downloading.DOWNLOADSTATUS.STOPPED && _currentCatcherMap.containsKey(downloadingId)) {
					int downCatcherId = _currentCatcherMap.get(downloadingId);
					stopCatcherDownloading(downCatcherId);
					_currentCatcherMap.remove(downloadingId);
					_currentStateMap.remove(downloadingId);
					_currentDownloadArray.remove(downloading);
				} else if (downloading.status == Downloading.DOWNLOADSTATUS.DOWNLOADING) {
					if (Utility.stringIsEmpty(downloading.folder)) {
						Downloading.updateFolder(downloading);
					}
					int catcherId = startCatcherDownloading(downloading.url, downloading.getM3u8Folder(), downloading.referrer);
					if (catcherId > -1) {
						_currentDownloadArray.add(downloading);
						_currentCatcherMap.put(downloading.id, catcherId);
					} else {
						downloading.status = Downloading.DOWNLOADSTATUS.FAILED;
						Downloading.updateStatus(downloading.id, Downloading.DOWNLOADSTATUS.FAILED);
					}
				}
				refreshDownloadList();
				// Any slot freed by a stop or a failed start is refilled here.
				if (_currentDownloadArray.size() < Setting.getDownloadCount()) {
					MRUtility.showNetworkInfo();
					downloadNext();
				}
			}
		}
	}

	// Toggles the stored status; a stopped download's catcher is stopped, but none is started here
	public void toggleStatusMi(final int downloadingId,final String url) {
		// Uses the same lookup and status cycle as `toggleStatus`, but with no preemption and no
		// URL resolution, and it never calls `downloadNext`.
		synchronized (_lockObj) {
			Downloading downloading = null;
			if (_currentDownloadArray.size() > 0) {
				for (Downloading d : _currentDownloadArray) {
					if (d.id == downloadingId) {
						downloading = d;
						break;
					}
				}
			}
			if (downloading == null)
				downloading = Downloading.getDownloadingById(downloadingId);
			if (downloading != null) {
				Downloading.DOWNLOADSTATUS status = Downloading.DOWNLOADSTATUS.STOPPED;
				if (downloading.status == Downloading.DOWNLOADSTATUS.DOWNLOADING) {
					status = Downloading.DOWNLOADSTATUS.STOPPED;
					downloading.status = status;
				} else if (downloading.status == Downloading.DOWNLOADSTATUS.FAILED || downloading.status == Downloading.DOWNLOADSTATUS.STOPPED) {
					status = Downloading.DOWNLOADSTATUS.PENDING;
					downloading.status = status;
				} else if (downloading.status == Downloading.DOWNLOADSTATUS.PENDING) {
					status = Downloading.DOWNLOADSTATUS.DOWNLOADING;
					downloading.status = status;
					
				}

				Downloading.updateProgress(downloadingId, downloading.progress, downloading.size, downloading.duration);
				Downloading.updateStatus(downloadingId, status);
				if (downloading.status == Downloading.DOWNLOADSTATUS.STOPPED && _currentCatcherMap.containsKey(downloadingId)) {
					stopCatcherDownloading(_currentCatcherMap.get(downloadingId).intValue());
					_currentCatcherMap.remove(downloadingId);
					_currentStateMap.remove(downloadingId);
					_currentDownloadArray.remove(downloading);
				}
				refreshDownloadList();
			}
		}
	}

	/**
	 * Network and free space are checked on the caller's thread. Without a network nothing
	 * happens. When space is low, every download is stopped. Either piece of work runs on a new
	 * thread that waits for `_lockObj`, so callers that already hold the lock return before
	 * scheduling takes place.
	 */
	public void downloadNext() {
		if(!Utility.checkNetwork())
			return;
		if(!MRUtility.checkFreeSpace()){
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					stopAll();
				}
			});
			thread.start();
			return;
		}
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				downloadNextThread();
			}
		});
		thread.start();
	}

	/**
	 * Fills the free slots. On the first run after startup, `pauseCurrent` or `reset`, it first
	 * re-adopts records stored as DOWNLOADING that are not in memory: each gets a catcher while a
	 * slot is free and is demoted to PENDING otherwise.
	 */
	public void downloadNextThread() {
		synchronized (_lockObj) {

			boolean needNotify = false;
			int downloadCount = Setting.getDownloadCount();
			if (!_isDownloading) {
				_isDownloading = true;
				ArrayList<Downloading> downloadings = Downloading.getDownloading(Downloading.DOWNLOADSTATUS.DOWNLOADING);
				if (downloadings != null && downloadings.size() > 0) {
					for (Downloading d : downloadings) {
						boolean hasStarted = false;
						for (Downloading current : _currentDownloadArray) {
							if (current.id == d.id) {
								hasStarted = true;
								break;
							}
						}
						if (!hasStarted) {
							if (_currentDownloadArray.size() >= downloadCount) {
								d.status = Downloading.DOWNLOADSTATUS.PENDING;
								Downloading.updateStatus(d.id, d.status);
								needNotify = true;
							} else {
								if (Utility.stringIsEmpty(d.folder)) {
									Downloading.updateFolder(d);
								}
								int catcherId = startCatcherDownloading(d.url, d.getM3u8Folder(), d.referrer);
								if (catcherId > -1) {
									_currentDownloadArray.add(d);
									_currentCatcherMap.put(d.id, catcherId);
								} else {
									d.status = Downloading.DOWNLOADSTATUS.FAILED;
									Downloading.updateStatus(d.id, Downloading.DOWNLOADSTATUS.FAILED);
									needNotify = true;
								}

							}
						}
					}

				}
			}

			// Pulls records from `getNextDownloading` until the limit is reached or none remain.
			// For example, with a limit of 3 and 1 active, at most two are started. A failed start
			// stores FAILED before the next fetch.
			while (_currentDownloadArray.size() < downloadCount) {
				Downloading downloading = Downloading.getNextDownloading();
				if (downloading == null)
					break;
				if (Utility.stringIsEmpty(downloading.folder)) {
					Downloading.updateFolder(downloading);
				}
				int catcherId = startCatcherDownloading(downloading.url, downloading.getM3u8Folder(), downloading.referrer);
				if (catcherId > -1) {
					downloading.status = Downloading.DOWNLOADSTATUS.DOWNLOADING;
					Downloading.updateStatus(downloading.id, Downloading.DOWNLOADSTATUS.DOWNLOADING);
					_currentDownloadArray.add(downloading);
					_currentCatcherMap.put(downloading.id, catcherId);
					needNotify = true;
				} else {
					downloading.status = Downloading.DOWNLOADSTATUS.FAILED;
					Downloading.updateStatus(downloading.id, Downloading.DOWNLOADSTATUS.FAILED);
					needNotify = true;
				}

			}

			// With no active download the native manager is closed; `getCatcherPtr` reopens it on
			// the next start.
			if (_currentDownloadArray.size() == 0)
				closeCatcher();

			if (needNotify) {
				refreshDownloadList();
			}

		}
	}

	/**
	 * Broadcasts the list-changed notification with no payload; every structural change in this
	 * class ends here.
	 */
	public void refreshDownloadList() {
		ObserverManager.getInstance().notify("notify_downloadvideolist_changed", null, null);
	}

	/**
	 * Marks the stored records for starting through `Downloading.startAll`, then lets
	 * `downloadNext` schedule them within the limit.
	 */
	public void startAll() {
		synchronized (_lockObj) {
			Downloading.startAll();
			refreshDownloadList();
			downloadNext();
		}
	}
	
	/**
	 * Unlike `pauseCurrent`, this also marks the stored records as stopped, so they are not
	 * resumed later; `_isDownloading` is left as it is.
	 */
	public void stopAll() {
		synchronized (_lockObj) {
			if (_currentDownloadArray.size() > 0) {
				for (Downloading d : _currentDownloadArray) {
					int downCatcherId = _currentCatcherMap.get(d.id);
					stopCatcherDownloading(downCatcherId);
				}
				_currentDownloadArray.clear();
				_currentCatcherMap.clear();
				_currentStateMap.clear();
				closeCatcher();
			}
			Downloading.stopAll();
			refreshDownloadList();
		}
	}

	/**
	 * Stops every catcher but keeps the stored statuses. Clearing `_isDownloading` makes the next
	 * `downloadNextThread` restart those still stored as DOWNLOADING.
	 */
	public void pauseCurrent() {
		synchronized (_lockObj) {
			if (_currentDownloadArray.size() > 0) {
				for (Downloading d : _currentDownloadArray) {
					int downCatcherId = _currentCatcherMap.get(d.id);
					stopCatcherDownloading(downCatcherId);
				}
				_currentDownloadArray.clear();
				_currentCatcherMap.clear();
				_currentStateMap.clear();
				closeCatcher();
			}
			refreshDownloadList();
			_isDownloading = false;
		}
	}

	/**
	 * Restarts a stalled download and is called from `checkStatus` while the lock is held. The
	 * stored status stays DOWNLOADING, and `_isDownloading` is cleared, so `downloadNextThread`
	 * adopts the record again and opens a new catcher for it.
	 */
	private void reset(int downloadingId) {

		int downCatcherId = _currentCatcherMap.get(downloadingId);
		stopCatcherDownloading(downCatcherId);

		_currentCatcherMap.remove(downloadingId);
		_currentStateMap.remove(downloadingId);
		for (Downloading currentDL : _currentDownloadArray) {

			if (currentDL.id == downloadingId) {
				// The loop breaks right after `remove`, so the for-each iterator is not used again
				// and no `ConcurrentModificationException` can occur.
				_currentDownloadArray.remove(currentDL);
				break;
			}
		}
		_isDownloading = false;
		downloadNext();
	}

	/**
	 * Reads storage only, without the lock: true when any record is stored as DOWNLOADING or
	 * `getNextDownloading` returns one.
	 */
	public boolean hasDownloading() {
		boolean result = false;
		ArrayList<Downloading> downloadings = Downloading.getDownloading(Downloading.DOWNLOADSTATUS.DOWNLOADING);
		if (downloadings != null && downloadings.size() > 0)
			return true;
		Downloading downloading = Downloading.getNextDownloading();
		if (downloading != null)
			return true;
		return result;
	}

	/**
	 * Opens the manager on first use. After an `UnsatisfiedLinkError`, it retries once if
	 * `checkNativeLibs` returns 1. Any other failure leaves 0, which callers treat as unavailable.
	 */
	public int getCatcherPtr() {
		if (_catcherPtr == 0) {
			try {
				_catcherPtr = Anchor3JNILib.getInstance().openManager();
			} catch (Throwable e) {
				if (e instanceof UnsatisfiedLinkError && MRUtility.checkNativeLibs() == 1)
					_catcherPtr = Anchor3JNILib.getInstance().openManager();
			}
		}
		return _catcherPtr;
	}

	/**
	 * Stops any remaining catchers before closing the manager, and always resets the handle to 0
	 * so `getCatcherPtr` opens a new one.
	 */
	private void closeCatcher() {
		if (_catcherPtr != 0) {
			if (_currentDownloadArray.size() > 0) {
				for (Downloading d : _currentDownloadArray) {
					int downCatcherId = _currentCatcherMap.get(d.id);
					stopCatcherDownloading(downCatcherId);
				}
				_currentDownloadArray.clear();
				_currentCatcherMap.clear();
				_currentStateMap.clear();
			}
			Anchor3JNILib.getInstance().closeManager(_catcherPtr);
		}
		_catcherPtr = 0;
	}

	/**
	 * Returns the new catcher id, or -1 when there is no network, no manager, or an
	 * `IllegalStateException`. The header block holds CRLF-terminated lines: User-Agent always,
	 * Referer when non-empty, and the WebView cookies for the URL so the fetch carries the browser
	 * session. For example, an empty referrer and no cookies yield only the User-Agent line.
	 */
	public int startCatcherDownloading(String url, String folder, String referrer) {
		int result = -1;
		if(!Utility.checkNetwork())
			return result;
		// A `CookieSyncManager` is created if missing before `CookieManager` is used.
		if (CookieSyncManager.getInstance() == null && Utility.getContext() != null) {
			CookieSyncManager.createInstance(Utility.getContext());
		}
		int catcherPtr = getCatcherPtr();
		if (catcherPtr > 0) {
			String headers = "User-Agent: " + Utility.getContext().getString(R.string.userAgent) + "\r\n";
			if (referrer != null && referrer.length() > 0)
				headers += "Referer: " + referrer + "\r\n";
			try {
				String cookies = CookieManager.getInstance().getCookie(url);
				if (cookies != null && cookies.length() > 0) {
					headers += "Cookie: " + cookies + "\r\n";
				}
				result = Anchor3JNILib.getInstance().openCache2(catcherPtr, url, folder, headers);
				Anchor3JNILib.getInstance().startCache(catcherPtr, result);
			} catch (IllegalStateException ignore) {
				result = -1;
			}
		}
		return result;
	}

	/**
	 * Does nothing while the manager is not open; otherwise the cache is stopped and then closed,
	 * which releases the catcher id.
	 */
	public void stopCatcherDownloading(int downloadCatcherId) {
		if (_catcherPtr > 0) {
			Anchor3JNILib.getInstance().stopCache(_catcherPtr, downloadCatcherId);
			Anchor3JNILib.getInstance().closeCache(_catcherPtr, downloadCatcherId);
		}
	}

	/**
	 * When the limit grows, `downloadNext` fills the new slots. When it shrinks, the most recently
	 * added downloads are demoted to PENDING with their progress saved. For example, with 3 active
	 * and a count of 1, the last two are stopped.
	 */
	public void changeDownloadCount(int count) {
		synchronized (_lockObj) {
			if (_currentDownloadArray.size() < count) {
				downloadNext();
			} else if (_currentDownloadArray.size() > count) {

				while (_currentDownloadArray.size() > count) {
					Downloading downloading = _currentDownloadArray.get(_currentDownloadArray.size() - 1);
					int downCatcherId = _currentCatcherMap.get(downloading.id);
					stopCatcherDownloading(downCatcherId);

					Downloading.updateProgress(downloading.id, downloading.progress, downloading.size, downloading.duration);
					Downloading.updateStatus(downloading.id, Downloading.DOWNLOADSTATUS.PENDING);
					_currentDownloadArray.remove(downloading);
					_currentCatcherMap.remove(downloading.id);
					_currentStateMap.remove(downloading.id);
				}
				refreshDownloadList();

			}
		}
	}

	/**
	 * Runs on the timer thread under the lock and returns early while no manager is open. Each
	 * active download's native state is copied into a `CacheState` and handled by its state value.
	 */
	private void checkStatus() {

		synchronized (_lockObj) {
			if (_catcherPtr <= 0)
				return;
			if (_currentDownloadArray.size() > 0) {
				ArrayList<Downloading> removeList = new ArrayList<Downloading>();
				for (int i = 0; i < _currentDownloadArray.size(); i++) {
					Downloading downloading = _currentDownloadArray.get(i);
					// Entries without a catcher id cannot be polled and are skipped.
					if (downloading == null || _currentCatcherMap == null || _currentCatcherMap.get(downloading.id) == null)
						continue;
					int downCatcherId = _currentCatcherMap.get(downloading.id);

					HashMap<String, Integer> states = _currentStateMap.get(downloading.id);
					if (states == null) {
						states = new HashMap<String, Integer>();
						// -1 marks that progress has not been saved yet; `lastSpeed` and
						// `sameSpeedCount` start the stall counter from zero.
						states.put("lastSaveTime", -1);
						states.put("lastSpeed", 0);
						states.put("sameSpeedCount", 0);

						_currentStateMap.put(downloading.id, states);
					}
					Anchor3JNILib.CacheState cacheState = Anchor3JNILib.getInstance().newCacheState();
					Anchor3JNILib.getInstance().getState(_catcherPtr, downCatcherId, cacheState);
					switch (cacheState.state) {
					case 0:
						break;
					case 1:
					case 3: {
						// The catcher has finished; decide the final status
						Downloading.DOWNLOADSTATUS status = Downloading.DOWNLOADSTATUS.DOWNLOADING;
						// State 1, or state 3 at 99% or more, counts as DOWNLOADED. State 3 below
						// 99% becomes FAILED only while `checkRealNetwork` passes; otherwise it
						// keeps the DOWNLOADING status.
						if (cacheState.state == 1 || (cacheState.state == 3 && cacheState.progress >= 99)) {
							status = Downloading.DOWNLOADSTATUS.DOWNLOADED;
							downloading.progress = 100;
							downloading.size = cacheState.fileLen;
							downloading.duration = (int) cacheState.duration;
							Downloading.updateProgress(downloading.id, downloading.progress, downloading.size, downloading.duration);
							// A zero duration or a missing sample file asks the media-info
							// refresher to fill them in.
							if(downloading.duration==0  || !Utility.isFileExists(downloading.getSamplePath())){
								ObserverManager.getInstance().notify("notify_refreshmediainfothread", null, null);
							}
						} else if (cacheState.state == 3) {
							if(Utility.checkRealNetwork())
								status = Downloading.DOWNLOADSTATUS.FAILED;
						} else {
							status = Downloading.DOWNLOADSTATUS.STOPPED;
						}
						if (downloading.status != status) {
							downloading.status = status;
							Downloading.updateStatus(downloading.id, downloading.status);
							refreshDownloadList();
						}
						// Removal is deferred to `removeList` so the index loop over
						// `_currentDownloadArray` is not disturbed.
						stopCatcherDownloading(downCatcherId);
						removeList.add(downloading);
						break;
					}
					case 2:
					default: {
						// The in-memory progress fields are updated on every poll, and a duration
						// is only taken when positive.
						if (downloading.size > 0 && cacheState.fileLen == 0) {
							Utility.LogD("Debug", "filelen is zero...");
						}
						downloading.progress = cacheState.progress;
						if(cacheState.duration>0)
							downloading.duration = (int) cacheState.duration;
						downloading.size = cacheState.fileLen;

						int lastSaveTime = states.get("lastSaveTime");
						int currentTime = (int) (System.currentTimeMillis() / 1000);

						// Writes to storage are throttled to at most one every 30 seconds,
						// measured in epoch seconds. The first poll only records the time; with
						// `lastSaveTime` 1000, a poll at 1031 saves and one at 1020 does not.
						if (lastSaveTime == -1) {
							lastSaveTime = currentTime;
							states.put("lastSaveTime", lastSaveTime);
						} else {
							if (currentTime - lastSaveTime > 30) {
								lastSaveTime = currentTime;
								states.put("lastSaveTime", lastSaveTime);

								Downloading.updateProgress(downloading.id, cacheState.progress, cacheState.fileLen,downloading.duration);
								// From 5% progress on, a missing sample file triggers the
								// media-info refresh.
								if (cacheState.progress >= 5 && !Utility.isFileExists(downloading.getSamplePath()))
									ObserverManager.getInstance().notify("notify_refreshmediainfothread", null, null);
							}
						}
						// Observers get the live figures on every poll, even though storage is
						// updated only every 30 seconds.
						notifyStatusChanged(downloading.id, cacheState.state, cacheState.speed, cacheState.progress, (int) cacheState.duration, cacheState.fileLen);
						// Restart a download whose speed and progress have not changed for too long
						int lastSpeed = states.get("lastSpeed");
						int sameSpeedCount = states.get("sameSpeedCount");
						// The sum of speed and progress is the stall signature. For example, speed
						// 0 at 37% gives 37 each poll, so the count climbs until `reset` restarts
						// the download.
						if (lastSpeed == (cacheState.speed + cacheState.progress)) {
							sameSpeedCount++;
						} else {
							sameSpeedCount = 0;
						}
						states.put("sameSpeedCount", sameSpeedCount);
						if (sameSpeedCount > MAXSAMESPEEDCOUNT) {
							states.put("sameSpeedCount", 0);
							reset(downloading.id);
						}
						states.put("lastSpeed", cacheState.speed + cacheState.progress);
					}
						break;
					}
				}

				if (removeList.size() > 0) {
					for (Downloading downloading : removeList) {
						_currentCatcherMap.remove(downloading.id);
						_currentStateMap.remove(downloading.id);
						_currentDownloadArray.remove(downloading);
					}
					removeList.clear();
					// One `downloadNext` call refills all the slots freed in this poll.
					downloadNext();
				}
			}
		}

	}

	/**
	 * Logs the figures and broadcasts them in a map under six keys; `fileSize` is boxed as a
	 * `Long`.
	 */
	public void notifyStatusChanged(int downloadingId, int state, int speed, int progress, int duration, long fileSize) {

		Utility.LogD("Debug", String.format("%d, %d, %d, %d, %d, %d", downloadingId, state, speed, progress, duration, fileSize));
		HashMap<String, Object> downloadMap = new HashMap<String, Object>();
		downloadMap.put("downloadingId", downloadingId);
		downloadMap.put("state", state);
		downloadMap.put("speed", speed);
		downloadMap.put("progress", progress);
		downloadMap.put("duration", duration);
		downloadMap.put("fileSize", fileSize);
		ObserverManager.getInstance().notify("notify_downloadvideostatus_changed", null, downloadMap);
	}

	/**
	 * Looks up the record by URL and turns `state` into a `DOWNLOADSTATUS` by ordinal, so `state`
	 * must lie within the enum's range or `values()[state]` throws. Storage is written only when
	 * the status changes, but observers are notified every time.
	 */
	public void notifyStatusChanged(String url, int state, int speed, int progress, int duration, long fileSize) {

		Utility.LogD("Debug", String.format("%d, %d, %d, %d, %d, %d", 8888, state, speed, progress, duration, fileSize));
		Downloading downloading = Downloading.getDownloadingByUrl(url);
		if (downloading != null) {

			Downloading.DOWNLOADSTATUS tempState = Downloading.DOWNLOADSTATUS.values()[state];
			if (downloading.status != tempState) {
				downloading.status = tempState;
				Downloading.updateStatus(downloading.id, downloading.status);
				Downloading.updateProgress(downloading.id, progress, fileSize, duration);
				refreshDownloadList();
			}
			notifyStatusChanged(downloading.id, state, speed, progress, duration, fileSize);

		}
	}
	
	public void renderIntent(Downloading downloading){
	}
}
