/*
 * Shows a list of CocosPlay games and downloads or launches them. Once the window attaches,
 * InitRunnable shows a progress bar and asks CocosPlayTiny to download its SDK. onSuccess then
 * sets sdkReady, requests the game list and registers the SDK listeners, and
 * onSuccessOfRequestGameInfoList filters the list and hands it to a GameListAdapter. Row clicks go
 * to onProcessBtnClick, which either downloads a game on a ProcessGameThread or runs it.
 * Background results return as message 0 to handleMessage. sdkReady gates the SDK's pause, resume
 * and destroy calls and the trial-ended dialog.
 */
package com.belnovio.android.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.chukong.cocosplay.tiny.CocosPlayGameInfo;
import com.chukong.cocosplay.tiny.CocosPlayGameModeEnum;
import com.chukong.cocosplay.tiny.CocosPlayTiny;
import com.chukong.cocosplay.tiny.callback.CocosPlayRequestGameInfoListListener;
import com.chukong.cocosplay.tiny.callback.OnCocosPlaySDKDownloadListener;
import com.belnovio.android.R;
import com.belnovio.android.adapter.GameListAdapter;
import com.belnovio.android.util.AnalyticsHelper;
import com.belnovio.android.util.Utility;
import com.belnovio.android.view.widget.MyDialog;

import java.util.ArrayList;
import java.util.List;

public class GameHallActivity extends MRBaseActivity implements
		CocosPlayRequestGameInfoListListener, OnCocosPlaySDKDownloadListener {
	/**
	 * If either flag is true, the received list is filtered to trial (TRY_FOR_2X) and/or full
	 * (FULL_FOR_2X) games; with both false, every game is shown.
	 */
	private boolean showTryGames = false;
	private boolean showFullGames = false;

	private ListView gameListView = null;
	/**
	 * Null until the list request succeeds. The adapter, ListCallback, onProcessBtnClick,
	 * ProcessGameThread and DialogConfirmListener all index it by position, so row positions must
	 * match this list.
	 */
	List gameList = null;
	/**
	 * Set to true only in onSuccess and never set back to false.
	 */
	boolean sdkReady = false;
	private View.OnClickListener itemClickListener = new GameItemClickListener(
			this);

	// 仅在 SDK 已就绪时弹出提示对话框
	static void showTipDialog(GameHallActivity activity) {
		// The positive button goes to DialogConfirmListener, which looks up
		// DemoGameEndedListener.endedGameKey; the negative button has no listener.
		if (activity.sdkReady && activity != null) {
			new MyDialog(activity).setTitle(2131428135)
					.setMessage(2131428139)
					.setPositiveButton(2131428106, new DialogConfirmListener(activity))
					.setNegativeButton(2131427415, null)
					.create((View.OnClickListener) null).show();
		}
	}

	@Override
	public final void handleMessage(Message msg) {
		// Only message 0 is handled. It comes from ProcessGameThread and
		// OnLoadingGameFailedListener with a ready string in obj, and it closes the progress bar
		// even when obj is null.
		if (msg.what == 0) {
			closeProgressBar();
			if (msg.obj != null && this != null) {
				Toast.makeText(this, (String) msg.obj, Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Posting defers the SDK download until after this callback. With no MainHandler the
		// download never starts and no list arrives.
		if (MainHandler != null) {
			MainHandler.post(new InitRunnable(this));
		}
	}

	@Override
	public void onCancel() {

	}

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.mainpage);
		setTitle(getString(R.string.game_name));
		// The base class's list controller binds rows through ListCallback and reports taps
		// through ListListener; both read gameList by position.
		ListCallback listCallback = new ListCallback(this);
		ListListener listListener = new ListListener(this);
		getListController().setListener(listListener);
		getListController().setItemLayout(LayoutInflater.from(this),
				R.layout.video_grid_item, listCallback);
		gameListView = (ListView) findViewById(R.id.list);

	}

	@Override
	protected void onDestroy() {
		// The SDK is only destroyed if onSuccess has run.
		if (sdkReady) {
			CocosPlayTiny.destroy();
		}
		closeProgressBar();
		super.onDestroy();
	}

	@Override
	public void onFailed(String error) {
		// The SDK download failed: this closes the progress bar shown by InitRunnable. sdkReady
		// stays false, so later lifecycle calls skip the SDK.
		if (this != null) {
			this.closeProgressBar();
			this.showMessage(this.getResources().getString(R.string.server_busy),
					Gravity.BOTTOM);
		}
	}

	@Override
	public void onFailureOfRequestGameInfoList() {
		if (this != null) {
			this.closeProgressBar();
			this.showMessage(this.getResources().getString(R.string.server_busy),
					Gravity.BOTTOM);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (sdkReady) {
			CocosPlayTiny.pause();
		}
	}

	/**
	 * Dispatches on the clicked view's id: the download button downloads, and any other view runs
	 * the game. Both branches take the position from the view's Integer tag, so a view without a
	 * tag throws here.
	 */
	public void onProcessBtnClick(View view) {
		if (view.getId() == R.id.download) {
			showProgressBar();
			int gamePosition = ((Integer) view.getTag()).intValue();
			// downloadGame is called on this thread because it returns its result synchronously.
			// The progress bar shown here is closed by handleMessage when the thread reports back.
			new ProcessGameThread(this, gamePosition).start();
		} else {
			int gamePosition = ((Integer) view.getTag()).intValue();
			// A click before the list arrives, or with a position past its end, does nothing.
			if (gameList != null && gamePosition < gameList.size()) {
				AnalyticsHelper.onEvent(this, "Game_Click",
						((CocosPlayGameInfo) gameList.get(gamePosition)).mGameName);

				// Orientation 0 picks the portrait loading background; any other value keeps the
				// landscape one.
				int loadingBgId = R.drawable.loading_bg_landscape;
				if (((CocosPlayGameInfo) gameList.get(gamePosition)).mOrientation == 0) {
					loadingBgId = R.drawable.loading_bg_portrait;
				}
				// Loading music and background are enabled for this game key before runGame, so
				// they apply to this launch.
				CocosPlayTiny.setLoadingMusicPlayEnabled(
						((CocosPlayGameInfo) gameList.get(gamePosition)).mGameKey,
						true,
						null);
				CocosPlayTiny.setLoadingBgShowEnabled(
						((CocosPlayGameInfo) gameList.get(gamePosition)).mGameKey,
						true);
				CocosPlayTiny.setAutoAddShortcutEnabled(true);
				Drawable loadingBgDrawable = getResources().getDrawable(
						loadingBgId);
				CocosPlayTiny.runGame(
						this,
						((CocosPlayGameInfo) gameList.get(gamePosition)).mGameKey,
						loadingBgDrawable);
			}
		}
	}

	@Override
	public void onProgress(int arg0, int arg1) {

	}

	@Override
	public void onResume() {
		super.onResume();
		if (sdkReady)
			CocosPlayTiny.resume();
	}

	@Override
	public void onStart(String arg0) {

	}

	@Override
	public void onSuccess(String arg0) {
		if (this != null) {
			this.sdkReady = true;
			CocosPlayTiny.initCocosPlaySDK(this);
			CocosPlayTiny.requestGameInfoList(0, Integer.MAX_VALUE, this);
			CocosPlayTiny.setAnalyseDownloadListener(new AnalyseDownloadListener(
					this));

			CocosPlayTiny.setDemoGameEndedListener(new DemoGameEndedListener(
					this));
			CocosPlayTiny.setOnGameExitListener(new OnGameExitListener(this));
			CocosPlayTiny
					.setOnDownloadCancelListener(new OnDownloadCancelListener(
							this));
			CocosPlayTiny
					.setOnDownloadInMobileNetworkListener(new OnDownloadInMobileNetworkListener(
							this));
			CocosPlayTiny.setOnIncompatibleListener(new OnIncompatibleListener(
					this));
			CocosPlayTiny
					.setOnLoadingGameFailedListener(new OnLoadingGameFailedListener(
							this));

			CocosPlayTiny.setAutoAddShortcutEnabled(true);

			CocosPlayTiny.setNetworkStatusPromptEnabled(true);
		}
	}

	@Override
	public void onSuccessOfRequestGameInfoList(List gameInfoList) {
		// A list that arrives after the activity is destroyed is dropped.
		if (!isDestoryed()) {			
			AnalyticsHelper.onEvent(this, "GameCenter_View");
			gameList = gameInfoList;
			// Builds a new list in the original order. For example, with only showTryGames set,
			// two trials and one full game become the two trials; with both flags set, games of
			// either mode are kept and games of any other mode are dropped.
			if (showTryGames || showFullGames) {
				gameList = new ArrayList();
				for (int i = 0; i < gameInfoList.size(); i++) {
					CocosPlayGameInfo gameInfo = (CocosPlayGameInfo) gameInfoList
							.get(i);
					if ((gameInfo.mGameMode == CocosPlayGameModeEnum.TRY_FOR_2X)
							&& showTryGames) {
						gameList.add(gameInfo);
					}
					if ((gameInfo.mGameMode == CocosPlayGameModeEnum.FULL_FOR_2X)
							&& showFullGames) {
						gameList.add(gameInfo);
					}
				}
			}
			this.closeProgressBar();
			gameListView.setVisibility(View.VISIBLE);
			if (this != null) {
				// The adapter gets the same list object that ListCallback reads, so their
				// positions agree.
				GameListAdapter adapter = new GameListAdapter(this, gameList,
						gameListView);
				adapter.setItemClickListener(itemClickListener);
				gameListView.setAdapter(adapter);
			}
		}
	}
	/** Gets the SDK into its root path once the window shows; the hall is told through OnCocosPlaySDKDownloadListener. */
	static class InitRunnable implements Runnable {
		private final GameHallActivity activity;

		InitRunnable(GameHallActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.showProgressBar();
			// The activity is the download listener, so onSuccess or onFailed follows.
			CocosPlayTiny.downloadSDK(activity);
		}
	}

	/** Fills a game's row: its name and whether it is a trial. */
	static class ListCallback implements MRBaseActivity.ListController.Callback {
		private final GameHallActivity activity;

		ListCallback(GameHallActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onBindItem(View item, int position) {
			// The trial label goes to TRY_FOR_2X games and the full label to any other mode.
			CocosPlayGameInfo game = (CocosPlayGameInfo) activity.gameList.get(position);
			((TextView) item.findViewById(R.id.game_title)).setText(game.mGameName);
			((TextView) item.findViewById(R.id.game_mode)).setText(
					game.mGameMode == CocosPlayGameModeEnum.TRY_FOR_2X ? R.string.gamehall_trial : R.string.gamehall_full);
		}
	}

	/** A tap on a row runs its game. */
	static class ListListener implements MRBaseActivity.ListController.Listener {
		private final GameHallActivity activity;

		ListListener(GameHallActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onItemClick(View item, int position) {
			// Passes the row view itself, so unless the row has the download id it takes the run
			// branch.
			activity.onProcessBtnClick(item);
		}
	}

	/** A row's download button. */
	static class GameItemClickListener implements View.OnClickListener {
		private final GameHallActivity activity;

		GameItemClickListener(GameHallActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Whether this downloads or runs depends on the clicked view's id, not on this
			// listener.
			activity.onProcessBtnClick(v);
		}
	}

	/** The tip dialog's confirm: downloads the full game of the trial that ended. */
	static class DialogConfirmListener implements View.OnClickListener {
		private final GameHallActivity activity;

		DialogConfirmListener(GameHallActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			List games = activity.gameList;
			// Each game whose key equals the ended key starts its own download thread; with no
			// match, nothing happens and no progress bar is shown.
			for (int i = 0; games != null && i < games.size(); i++)
				if (((CocosPlayGameInfo) games.get(i)).mGameKey.equals(DemoGameEndedListener.endedGameKey)) {
					activity.showProgressBar();
					new ProcessGameThread(activity, i).start();
				}
		}
	}

	/** Downloads the game at a position of the list off the UI thread and tells how it went (message 0). */
	static class ProcessGameThread extends Thread {
		private final GameHallActivity activity;
		private final int position;

		ProcessGameThread(GameHallActivity activity, int position) {
			this.activity = activity;
			this.position = position;
		}

		@Override
		public void run() {
			// Results go back through SendMessage as message 0. downloadGame's boolean picks the
			// success or failure text, and both are formatted with the game's name.
			CocosPlayGameInfo game = (CocosPlayGameInfo) activity.gameList.get(position);
			boolean done = CocosPlayTiny.downloadGame(game.mGameKey);
			activity.SendMessage(Message.obtain(null, 0, activity.getString(
					done ? R.string.gamehall_downloaded : R.string.gamehall_download_failed, game.mGameName)));
		}
	}

	/** When a trial ends, offers its full game (only while the SDK is ready). */
	static class DemoGameEndedListener implements CocosPlayTiny.DemoGameEndedListener {
		/**
		 * Static, so DialogConfirmListener can read the last ended key without a reference to this
		 * listener.
		 */
		static String endedGameKey;
		private final GameHallActivity activity;

		DemoGameEndedListener(GameHallActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onDemoGameEnded(String gameKey) {
			endedGameKey = gameKey;
			// The dialog is posted through Utility.runInUIThread rather than shown from the
			// calling thread.
			Utility.runInUIThread(new Runnable() {
				public void run() {
					showTipDialog(activity);
				}
			});
		}
	}

	/**
	 * Reports a failed load as message 0, so handleMessage closes the progress bar and toasts the
	 * load-failed text.
	 */
	static class OnLoadingGameFailedListener implements CocosPlayTiny.OnLoadingGameFailedListener {
		private final GameHallActivity activity;

		OnLoadingGameFailedListener(GameHallActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onLoadingGameFailed(String gameKey) {
			activity.SendMessage(Message.obtain(null, 0, activity.getString(R.string.gamehall_load_failed)));
		}
	}

	// The hall has nothing to do when a full game is left; the SDK tells the other four nothing.
	static class OnGameExitListener implements CocosPlayTiny.OnGameExitListener {
		OnGameExitListener(GameHallActivity activity) {
		}

		@Override
		public void onGameExit(String gameKey) {
		}
	}

	static class AnalyseDownloadListener implements CocosPlayTiny.AnalyseDownloadListener {
		AnalyseDownloadListener(GameHallActivity activity) {
		}
	}

	static class OnDownloadCancelListener implements CocosPlayTiny.OnDownloadCancelListener {
		OnDownloadCancelListener(GameHallActivity activity) {
		}
	}

	static class OnDownloadInMobileNetworkListener implements CocosPlayTiny.OnDownloadInMobileNetworkListener {
		OnDownloadInMobileNetworkListener(GameHallActivity activity) {
		}
	}

	static class OnIncompatibleListener implements CocosPlayTiny.OnIncompatibleListener {
		OnIncompatibleListener(GameHallActivity activity) {
		}
	}
}
