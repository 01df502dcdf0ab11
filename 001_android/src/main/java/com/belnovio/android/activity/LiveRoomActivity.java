/*
 * Shows a paged list of live-streaming rooms from two web services, one per tab, and opens a
 * chosen room in that service's own app or offers to download and install that app. Tab taps,
 * pull-to-refresh and load-more post message codes 1–3 to MainHandler, and handleMessage sends
 * WebApi requests. Each request carries a code (4–7) that RequestComplete turns back into the
 * message code, so the parsed result either replaces (4, 6) or extends (5, 7) the adapter's items.
 * The static side shares the downloading flag and liveDialog between showInstallDialog,
 * downloadAndInstall, ConfirmInstallListener and DownloadCallback, so one download at a time runs
 * across all instances.
 */
package com.belnovio.android.activity;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belnovio.android.R;
import com.belnovio.android.model.LiveRoom;
import com.belnovio.android.net.util.AsyncRequest;
import com.belnovio.android.net.util.HttpRequest;
import com.belnovio.android.net.util.WebApi;
import com.belnovio.android.util.AnalyticsHelper;
import com.belnovio.android.util.JsonUtil;
import com.belnovio.android.util.Utility;
import com.belnovio.android.view.widget.MyDialog;
import com.belnovio.android.view.widget.MREmptyView;
import com.belnovio.android.view.widget.MRRefreshList;
import com.belnovio.android.view.widget.MRTopBar;
import com.belnovio.android.view.widget.MRRefreshList.OnLoadMoreListener;
import com.belnovio.android.view.widget.MRRefreshList.OnRefreshListener;
import com.belnovio.android.adapter.RoomListAdapter;
import com.belnovio.android.config.AppPaths;
import com.belnovio.android.LoadingIndicator;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LiveRoomActivity extends MRBaseActivity implements View.OnClickListener, AsyncRequest, OnRefreshListener, OnLoadMoreListener {

	private MRRefreshList refreshList = null;
	private RoomListAdapter adapter = null;
	/**
	 * Counts the pages requested for the current tab. It is reset to 1 by a refresh or a tab
	 * switch and incremented after each load-more, and the next request's offset or page number is
	 * derived from it.
	 */
	private int page = 0;
	/**
	 * 0 selects the left tab (room list format, parsed by parseRoomList) and 1 the right tab (star
	 * list format, parsed by parseStarRooms); it picks both the URL and the request code.
	 */
	private int tabIndex = 0;
	/**
	 * Items per request, used both as the size parameter and as the stride of the left tab's item
	 * offset.
	 */
	private int pageSize = 40;
	MREmptyView emptyView = null;
	TextView tabLeft = null;
	TextView tabRight = null;
	ImageView leftIndicator = null;
	ImageView rightIndicator = null;
	/**
	 * Static so that DownloadCallback and ProgressUpdateTask, which can outlive the activity, can
	 * update and dismiss it; null whenever no download dialog is showing.
	 */
	static MyDialog liveDialog = null;
	/**
	 * True from the moment a download starts until DownloadCallback.finish runs. It makes
	 * downloadAndInstall return early and makes showInstallDialog show a toast instead of asking
	 * again.
	 */
	static boolean downloading = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_live_room);
		setTitle(getString(R.string.home_live_title));
		MRTopBar topBar = getCustomTopBar();
		if (topBar != null) {
			topBar.getLeftView().setOnClickListener(new TopBarClickListener(this));
			topBar.showRightView(false);
		}

		refreshList = (MRRefreshList) findViewById(R.id.activity_list_view);
		tabLeft = (TextView) findViewById(R.id.live_room_tab_left);
		tabRight = (TextView) findViewById(R.id.live_room_tab_right);
		leftIndicator = (ImageView) findViewById(R.id.live_room_tab_left_indicator);
		rightIndicator = (ImageView) findViewById(R.id.live_room_tab_right_indicator);
		tabLeft.setTextColor(Color.BLACK);
		tabRight.setTextColor(getResources().getColor(R.color.global_black));
		leftIndicator.setVisibility(View.VISIBLE);
		rightIndicator.setVisibility(View.GONE);
		tabLeft.setOnClickListener(this);
		tabRight.setOnClickListener(this);

		// Starts empty; message 1 fills it with the first page.
		ArrayList list = new ArrayList();
		adapter = new RoomListAdapter(this, list);
		emptyView = (MREmptyView) findViewById(R.id.empty_view);

		refreshList.setAdapter(adapter);
		if (emptyView != null) {
			emptyView.setMessage(getString(R.string.network_no_connect));
			refreshList.setEmptyView(emptyView);
			// Kept hidden until RequestError finds the list still empty.
			emptyView.setVisibility(View.GONE);
		}

		refreshList.setOnRetryListener(this);
		refreshList.setOnLoadMoreListener(this);
		refreshList.setOnRefreshListener(this);

		AnalyticsHelper.onEvent(this, "LiveShow_View");

		// The first load is deferred by 100 ms through message 1 instead of being requested here.
		Message msg = new Message();
		msg.what = 1;
		MainHandler.sendMessageDelayed(msg, 100);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void RequestComplete(Object params, Object result) {
		if (result != null) {
			Message msg = Message.obtain();
			msg.what = (Integer) params;
			msg.obj = result;
			if (MainHandler != null) {
				MainHandler.sendMessage(msg);
			} else {
				// Without a handler, the message is delivered on the UI thread by calling
				// handleMessage directly.
				Utility.runInUIThread(new DeliverMessageTask(this, msg));
			}
		} else {
			RequestError(params, 0, "");
		}
	}

	@Override
	public void RequestError(Object params, int code, String error) {
		// Also called by handleMessage when parsing fails. The empty view appears only when
		// nothing is loaded yet, so a failed load-more leaves the rows already shown.
		closeProgressBar();
		if (emptyView != null && adapter != null && adapter.getCount() == 0) {
			Utility.runInUIThread(new UpdateEmptyViewTask(this));
		}
	}

	@Override
	public final void handleMessage(Message msg) {
		// Messages that arrive before onCreate has found the list view are dropped.
		if (refreshList == null)
			return;
		switch (msg.what) {
		// The initial load always fetches the left tab's first page at offset 0. page goes from 0
		// to 1, so the next load-more asks for offset 40.
		case 1:
			showProgressBar();
			LoadingIndicator.setVisible(false);
			page++;
			WebApi.getString(String.format("http://www.kktv1.com/CDN/output/M/3/I/10002002/P/start-%d_offset-%d_platform-2/json.js", 0, pageSize), this, 4);
			break;
		case 2: // 刷新
			// Without a real network, no request is sent and only the loading indicator is hidden;
			// the list keeps its current items.
			if (Utility.checkRealNetwork()) {
				showProgressBar();
				if (emptyView != null)
					emptyView.setVisibility(View.GONE);

				page = 1;
				if (tabIndex == 0) {

					WebApi.getString(String.format("http://www.kktv1.com/CDN/output/M/3/I/10002002/P/start-%d_offset-%d_platform-2/json.js", 0, pageSize), this, 4);

				} else if (tabIndex == 1) {

					WebApi.getString(String.format("http://api.memeyule.com/union/star_json?from=moli_2&page=%d&size=%d&sort=1", 1, pageSize), this, 6);

				}
			} else {
				LoadingIndicator.setVisible(false);
			}
			// Ends the pull animation as soon as the request is sent, not when its response
			// arrives.
			refreshList.onRefreshComplete();
			break;
		// The left tab pages by item offset and the right tab by a 1-based page number. For
		// example, after a refresh page is 1, so tab 0 asks for start 40 with 40 items and tab 1
		// asks for page 2; either way page then becomes 2.
		case 3:
			showProgressBar();
			LoadingIndicator.setVisible(false);
			if (tabIndex == 0) {
				WebApi.getString(String.format("http://www.kktv1.com/CDN/output/M/3/I/10002002/P/start-%d_offset-%d_platform-2/json.js", page * pageSize, pageSize), this, 5);
			} else if (tabIndex == 1) {
				WebApi.getString(String.format("http://api.memeyule.com/union/star_json?from=moli_2&page=%d&size=%d&sort=1", page + 1, pageSize), this, 7);
			}
			page++;
			break;
		// Codes 4 and 6 carry a first page and replace the items; 5 and 7 carry a later page and
		// append. 4 and 5 use the left tab's format, 6 and 7 the right tab's.
		case 4:
			if (msg.obj != null && msg.obj instanceof String) {
				String result = (String) msg.obj;
				ArrayList list = parseRoomList(result);
				// A null list means the body was empty or could not be parsed, and it is reported
				// as an error.
				if (list != null)
					adapter.setItems(list);
				else
					RequestError(msg.what, 0, "");
			}
			closeProgressBar();
			break;
		case 5:
			if (msg.obj != null && msg.obj instanceof String) {
				String result = (String) msg.obj;
				ArrayList list = parseRoomList(result);
				if (list != null)
					adapter.addItems(list);
				else
					RequestError(msg.what, 0, "");
			}
			closeProgressBar();
			break;
		case 6:
			if (msg.obj != null && msg.obj instanceof String) {
				String result = (String) msg.obj;
				ArrayList list = parseStarRooms(result);
				if (list != null)
					adapter.setItems(list);
				else
					RequestError(msg.what, 0, "");
			}
			closeProgressBar();
			break;
		case 7:
			if (msg.obj != null && msg.obj instanceof String) {
				String result = (String) msg.obj;
				ArrayList list = parseStarRooms(result);
				if (list != null)
					adapter.addItems(list);
				else
					RequestError(msg.what, 0, "");
			}
			closeProgressBar();
			break;
		default:
			break;
		}
	}

	@Override
	public final void onRefresh() {
		if (MainHandler != null) {
			Message msg = Message.obtain();
			msg.what = 2;
			MainHandler.sendMessage(msg);
		}
	}

	@Override
	public final void onLoadMore() {
		if (MainHandler != null) {
			Message msg = Message.obtain();
			msg.what = 3;
			MainHandler.sendMessage(msg);
		}
	}

	/**
	 * Maps each entry of the "roomList" array to a LiveRoom of type 0. Any exception, such as a
	 * missing key or a wrong type, discards the whole page and returns null, as does empty input.
	 * A body with an empty array yields an empty, non-null list.
	 */
	private static ArrayList parseRoomList(String json) {
		ArrayList list = null;
		if (!Utility.stringIsEmpty(json)) {
			try {
				list = new ArrayList();
				JSONArray roomList = JsonUtil.getJSONArray(JsonUtil.toJSONObject(json), "roomList");
				for (int i = 0; i < roomList.length(); i++) {
					JSONObject roomItem = roomList.getJSONObject(i);
					if (roomItem != null) {
						LiveRoom room = new LiveRoom();
						room.type = 0;
						room.roomId = roomItem.getInt("roomId");
						room.starName = roomItem.getString("nickname");
						room.audienceNum = roomItem.getInt("onlineCount");
						room.posterImage = roomItem.getString("poster_path_272");
						list.add(room);
					}
				}
			} catch (Exception e) {
				list = null;
			}
		}
		return list;
	}

	/**
	 * Same contract as parseRoomList, but it reads the "data" array and the star_* fields into
	 * rooms of type 1, and it does not check individual entries for null.
	 */
	private static ArrayList parseStarRooms(String json) {
		ArrayList list = null;
		if (!Utility.stringIsEmpty(json)) {
			try {
				list = new ArrayList();
				JSONArray roomList = JsonUtil.getJSONArray(JsonUtil.toJSONObject(json), "data");
				for (int i = 0; i < roomList.length(); i++) {
					JSONObject roomItem = roomList.getJSONObject(i);
					LiveRoom room = new LiveRoom();
					room.type = 1;
					room.starName = roomItem.getString("star_name");
					room.roomId = roomItem.getInt("star_id");
					room.audienceNum = roomItem.getInt("audience_num");
					room.posterImage = roomItem.getString("image_url");
					list.add(room);
				}
			} catch (Exception e) {
				list = null;
			}
		}
		return list;
	}

	/**
	 * A tap on the tab that is already selected does nothing. Otherwise the method switches
	 * tabIndex, restyles both tabs, scrolls to the top and requests the new tab's first page,
	 * using code 4 or 6 so the result replaces the old tab's rows.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if ((tabIndex == 0 && id == R.id.live_room_tab_left) || (tabIndex == 1 && id == R.id.live_room_tab_right))
			return;

		tabIndex = id == R.id.live_room_tab_left ? 0 : 1;
		if (tabLeft != null)
			tabLeft.setTextColor(id == R.id.live_room_tab_left ? Color.BLACK : getResources().getColor(R.color.global_black));
		if (tabRight != null)
			tabRight.setTextColor(id == R.id.live_room_tab_left ? getResources().getColor(R.color.global_black) : Color.BLACK);
		if (leftIndicator != null)
			leftIndicator.setVisibility(id == R.id.live_room_tab_left ? View.VISIBLE : View.GONE);
		if (leftIndicator != null)
			rightIndicator.setVisibility(id == R.id.live_room_tab_left ? View.GONE : View.VISIBLE);
		refreshList.setSelection(0);

		page = 1;
		showProgressBar();
		if (id == R.id.live_room_tab_left) {

			WebApi.getString(String.format("http://www.kktv1.com/CDN/output/M/3/I/10002002/P/start-%d_offset-%d_platform-2/json.js", 0, pageSize), this, 4);

		} else if (id == R.id.live_room_tab_right) {

			// page was just set to 1, so this asks for the first page.
			WebApi.getString(String.format("http://api.memeyule.com/union/star_json?from=moli_2&page=%d&size=%d&sort=1", page, pageSize), this, 6);

		}
	}

	/**
	 * Only types 0 and 1 launch anything, but the analytics label treats every non-zero type as
	 * the second service. The click event is logged before the null and negative-id check. If the
	 * target app is not installed, the user is offered an install instead.
	 */
	public static void openLiveRoom(Context context, int type, long roomId) {
		String packageName = type == 0 ? "com.melot.meshow" : "com.memezhibo.android";
		AnalyticsHelper.onEvent(context, "LiveShow_Click", packageName);
		if (context == null || roomId < 0)
			return;

		if (type == 0) {
			if (!Utility.isAppInstalled("com.melot.meshow")) {
				showInstallDialog(context, 0);
			} else {
				AnalyticsHelper.onEvent(context, "LiveShow_Open", packageName);
				Intent intent = new Intent("android.intent.action.MAIN");
				intent.addCategory("android.intent.category.LAUNCHER");
				String activity = "com.melot.kkcommon.activity.KKRoomActivity";
				// The installed app's version code decides which of its two room activities
				// receives the intent.
				PackageInfo info = Utility.getPackageInfo(context, "com.melot.meshow");
				// installed versions below 70 still use the old room activity
				if (info != null) {
					if (info.versionCode < 70) {
						activity = "com.melot.meshow.room.ChatRoom";
					}
				}
				intent.setComponent(new ComponentName("com.melot.meshow", activity));
				intent.putExtra("roomId", roomId);
				intent.putExtra("com.melot.meshow.room.isThirdParty", true);
				// A launch failure is only logged; the user sees nothing.
				try {
					context.startActivity(intent);
				} catch (ActivityNotFoundException anfe) {
					anfe.printStackTrace();
				}
			}
		} else if (type == 1) {
			if (!Utility.isAppInstalled("com.memezhibo.android")) {
				showInstallDialog(context, 1);
			} else {
				AnalyticsHelper.onEvent(context, "LiveShow_Open", packageName);
				Intent intent = new Intent();
				intent.setComponent(new ComponentName("com.memezhibo.android", "com.memezhibo.android.activity.LiveActivity"));
				intent.setAction("com.memezhibo.android.exportedAction");
				intent.putExtra("room_id", roomId);
				intent.putExtra("parent_app", "belnovio");
				try {
					context.startActivity(intent);
				} catch (ActivityNotFoundException anfe) {
					anfe.printStackTrace();
				}
			}
		}
	}

	/**
	 * While a download is running, only a toast is shown. Otherwise the method asks for
	 * confirmation, and OK hands off to ConfirmInstallListener for the same type.
	 */
	private static void showInstallDialog(final Context context, int type) {
		if (context == null) {
			return;
		}
		if (downloading) {
			Toast.makeText(context, context.getString(R.string.live_room_download), Toast.LENGTH_SHORT).show();
			return;
		} else {
			String appName = "";
			if (type == 0) {
				appName = context.getResources().getString(R.string.live_app_melot);
			} else if (type == 1) {
				appName = context.getResources().getString(R.string.live_app_meme);
			}
			MyDialog builder = new MyDialog(context);

			builder.setMessage(appName).setPositiveButton(R.string.alert_dialog_ok, new ConfirmInstallListener(type, context)).setNegativeButton(R.string.alert_dialog_cancel, new DismissListener()).create((View.OnClickListener) null).show();
		}

	}

	// Posts a download progress update while the dialog is shown.
	static void updateDownloadProgress(int type, float progress) {
		// Progress that arrives with no download dialog open is dropped.
		if (liveDialog != null) {
			Utility.runInUIThread(new ProgressUpdateTask(progress, type));
		}
	}

	static boolean clearDownloading() {
		downloading = false;
		return false;
	}

	/**
	 * Reuses an apk already saved at the fixed target path if one exists. Otherwise it downloads
	 * to a temporary name stamped with the current millis, and DownloadCallback renames that file
	 * to the target only on success, so an unfinished download never sits at the target path.
	 */
	public static void downloadAndInstall(Context context, int type, String appName, String fileName, String url) {
		if (downloading)
			return;
		String packageName = type == 0 ? "com.melot.meshow" : "com.memezhibo.android";
		String tempPath = Utility.combinePath(AppPaths.getDownloadDir(), fileName + "_" + String.valueOf(System.currentTimeMillis()));
		String targetPath = Utility.combinePath(AppPaths.getDownloadDir(), fileName + ".apk");
		// Removes any leftover file at the temporary path before the download writes there.
		if (Utility.isFileExists(tempPath)) {
			Utility.deleteFile(new File(tempPath));
		}
		if (Utility.isFileExists(targetPath)) {
			AnalyticsHelper.onEvent(context, "LiveShow_Install", packageName);
			installApk(context, targetPath);
			Toast.makeText(context, context.getString(R.string.live_room_install), Toast.LENGTH_SHORT).show();
		} else {
			Utility.runInUIThread(new ShowMessageTask(appName));
			// Set before the download starts so that ConfirmInstallListener, which reads it right
			// after this call returns, knows to open the progress dialog.
			downloading = true;
			AnalyticsHelper.onEvent(context, "LiveShow_Download", packageName);
			HttpRequest.downloadFile(url, tempPath, false, new DownloadCallback(context, tempPath, targetPath, type));
		}
	}

	/**
	 * Hands the file to the system package installer through an ACTION_VIEW intent with the apk
	 * MIME type.
	 */
	public static void installApk(Context context, String path) {
		if (context == null || Utility.stringIsEmpty(path)) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
		context.startActivity(intent);
	}
	static class TopBarClickListener implements View.OnClickListener {
		private final LiveRoomActivity activity;

		TopBarClickListener(LiveRoomActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.finish();
		}
	}

	/** Shows the empty view (no connection; a tap on it retries). */
	static class UpdateEmptyViewTask implements Runnable {
		private final LiveRoomActivity activity;

		UpdateEmptyViewTask(LiveRoomActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// RequestError checks that emptyView is non-null before posting this task.
			activity.emptyView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Used by RequestComplete only when MainHandler is null.
	 */
	static class DeliverMessageTask implements Runnable {
		private final LiveRoomActivity activity;
		private final Message msg;

		DeliverMessageTask(LiveRoomActivity activity, Message msg) {
			this.activity = activity;
			this.msg = msg;
		}

		@Override
		public void run() {
			activity.handleMessage(msg);
		}
	}

	static class ShowMessageTask implements Runnable {
		private final String appName;

		ShowMessageTask(String appName) {
			this.appName = appName;
		}

		@Override
		public void run() {
			// Uses the application-wide context because the activity that started the download may
			// be gone.
			Context context = Utility.getContext();
			Toast.makeText(context, context.getString(R.string.live_room_downloading, appName), Toast.LENGTH_SHORT).show();
		}
	}

	/** Shows the download's percent in the download dialog. */
	static class ProgressUpdateTask implements Runnable {
		private final float progress;
		private final int type;

		ProgressUpdateTask(float progress, int type) {
			this.progress = progress;
			this.type = type;
		}

		@Override
		public void run() {
			MyDialog dialog = liveDialog;
			// Reads the static field once, because finish may set it to null between the check and
			// the use.
			if (dialog != null)
				dialog.setMessage(Utility.getContext().getString(R.string.live_room_progress, (int) progress));
		}
	}

	/** Renames the finished download to the app's apk and installs it; a failed one is deleted. */
	static class DownloadCallback implements HttpRequest.OnDownloadProgress {
		private final Context context;
		private final String tempPath;
		private final String targetPath;
		private final int type;

		DownloadCallback(Context context, String tempPath, String targetPath, int type) {
			this.context = context;
			this.tempPath = tempPath;
			this.targetPath = targetPath;
			this.type = type;
		}

		@Override
		public void onProgressChanged(int progress, float speed) {
			updateDownloadProgress(type, progress);
		}

		@Override
		public void onCompleted(long length) {
			// A failed rename is reported as a failed download.
			final boolean done = new File(tempPath).renameTo(new File(targetPath));
			finish(done);
		}

		@Override
		public void onError(Exception e) {
			Utility.deleteFile(new File(tempPath));
			finish(false);
		}

		private void finish(final boolean done) {
			// Clears the flag on the callback's thread before the UI work, so a new download may
			// start even before the dialog closes.
			clearDownloading();
			Utility.runInUIThread(new Runnable() {
				public void run() {
					if (liveDialog != null)
						liveDialog.disMiss();
					liveDialog = null;
					if (done)
						installApk(context, targetPath);
					else
						Toast.makeText(context, R.string.live_room_download_failed, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	/** Yes to the install question: downloads the service's app, its progress in the download dialog. */
	static class ConfirmInstallListener implements View.OnClickListener {
		private final int type;
		private final Context context;

		ConfirmInstallListener(int type, Context context) {
			this.type = type;
			this.context = context;
		}

		@Override
		public void onClick(View v) {
			// The package name doubles as the file name, so the apk is saved as <package>.apk in
			// the download directory.
			String appName = context.getString(type == 0 ? R.string.live_name_melot : R.string.live_name_meme);
			downloadAndInstall(context, type, appName, type == 0 ? "com.melot.meshow" : "com.memezhibo.android",
					context.getString(type == 0 ? R.string.live_app_melot_url : R.string.live_app_meme_url));
			// downloading is true only if this call started a download. When a cached apk was
			// installed instead, no progress dialog opens.
			if (downloading) {
				liveDialog = new MyDialog(context).setTitle(appName).setMessage(R.string.live_room_download);
				liveDialog.create((View.OnClickListener) null).show();
			}
		}
	}

	/** No to the install question: the dialog just closes. */
	static class DismissListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
		}
	}
}
