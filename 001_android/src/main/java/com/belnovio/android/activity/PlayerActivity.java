/*
 * Runs a full-screen landscape player for a single PlayItem or a PlayList passed in the intent
 * extras, linking a BasePlayer backend, the PlayerController view and app-wide ObserverManager
 * events. onCreate reads the start item, onStart calls startPlayer, and setPlayItem may resolve a
 * page URL and ask for a subtitle before playPlayItem creates the player. The player reports back
 * through the OnPlayerEventListener callbacks, which post messages to MessageListener; a ready
 * surface, for example, leads to play(). The position of the current item is read from the player
 * before it is closed and stored in the file database or the download record. Player, current item
 * and the paused and opened flags are shared state that every open or close path resets.
 */
package com.belnovio.android.activity;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.belnovio.android.MRUtility;
import com.belnovio.android.R;
import com.belnovio.android.database.FileItemDBHelper;
import com.belnovio.android.database.VideoData;
import com.belnovio.android.model.Downloading;
import com.belnovio.android.model.FileItem;
import com.belnovio.android.model.PlayItem;
import com.belnovio.android.model.PlayList;
import com.belnovio.android.model.PlayListProvider;
import com.belnovio.android.player.Anchor3JNILib;
import com.belnovio.android.player.BasePlayer;
import com.belnovio.android.player.OnPlayerEventListener;
import com.belnovio.android.player.PlayerConst;
import com.belnovio.android.player.SystemPlayer;
import com.belnovio.android.setting.Setting;
import com.belnovio.android.util.AnalyticsHelper;
import com.belnovio.android.util.MRObserver;
import com.belnovio.android.util.ObserverManager;
import com.belnovio.android.util.Utility;
import com.belnovio.android.util.VideoUrlParserJob;
import com.belnovio.android.view.player.AudioManagerController;
import com.belnovio.android.view.player.BrightnessManagerController;
import com.belnovio.android.view.player.PlayBroadcastReceiver;
import com.belnovio.android.view.player.PlayerController;
import com.belnovio.android.view.widget.MyDialog;

import java.io.Serializable;
import java.util.Date;

/**
 * 播放界面Activity
 * 
 */
public class PlayerActivity extends MRBaseActivity implements MRObserver, OnPlayerEventListener {
	/**
	 * Passed straight to setRequestedOrientation in onCreate, and only on API levels above 8.
	 */
	public static final int REQUESTORIENTATION_LANDSCAPE = 6;
	public static final String SCREENOFFURI = "android.intent.action.SCREEN_OFF";

	private BasePlayer mPlayer = null;
	private Anchor3JNILib mMyLib;
	private KeyguardManager _keyguardManager = null;
	private boolean _isError = false;
	private boolean _isEnd = false;
	/**
	 * Tracks whether playback should stay paused. It is set on pause, focus loss and state
	 * restore, and cleared when a new player is created for a fresh item or a play state event
	 * arrives.
	 */
	public boolean _paused;
	private boolean _haveRegisterReceiver = false;
	int _subtitleIndex = 0;// 选择的字幕文件索引；列表
	private int osVersion;
	public static final String kLogTag = PlayerActivity.class.getSimpleName();
	public static final int TASK_NEWSMS = 0;

	private PlayBroadcastReceiver _playBroadcastReceiver;
	boolean _isautoplayerNext = false;
	private boolean _isMediaOpened = false;// =true播放器初始化完成
	private PlayerController _playerController;

	/**
	 * Set at the start of onCreate and cleared in onDestroy, so getInstance returns null outside
	 * that window; the open-error dialog's listener looks the activity up through it.
	 */
	private static PlayerActivity _instance = null;

	/**
	 * Only set when the intent carries a whole PlayList; it supplies subtitles for URL items and
	 * the next item when media ends.
	 */
	private PlayList mPlayList = null;
	private boolean _isInBackground;

	/**
	 * Returns null when the activity was started with a single PlayItem.
	 */
	public PlayList getPlaylist() {
		return mPlayList;
	}

	public static PlayerActivity getInstance() {
		return _instance;
	}

	public boolean is_paused() {
		return this._paused;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// While the keyguard is locked the layout is not inflated and _playerController stays
		// null, so later lifecycle methods do nothing. Observers are still registered, and
		// onDestroy removes them.
		Utility.LogW("Trace", "onCreate");
		_instance = this;
		super.onCreate(savedInstanceState);
		showCustomTopBar(false);
		try {
			osVersion = Build.VERSION.SDK_INT;
			if (osVersion > 8)
				setRequestedOrientation(REQUESTORIENTATION_LANDSCAPE);
		} catch (Exception e) {
		}

		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		ObserverManager.getInstance().addObserver("notify_playevent", this);
		ObserverManager.getInstance().addObserver("notify_player_brightness_changed", this);
		if (!getKeyLocked()) {
			this.setContentView(R.layout.player_activity);

			// The controller must be assigned before parserParamters runs, because that method
			// pushes the start item and channel count into it.
			_playerController = (PlayerController) findViewById(R.id.PlayerController);

			Message msg = new Message();
			msg.arg1 = PlayerConst.MSG_PROGRESSBAR_SHOW;
			_playerController.sendMessageDelayed(msg, 100);
			parserParamters();
			// Without a PlayItem or PlayList extra there is nothing to play, so the activity
			// closes at once.
			if (mStartItem == null) {
				finish();
				return;
			} else {
				// On recreation the saved position replaces the item's own, and playback comes
				// back paused rather than playing.
				if (savedInstanceState != null && mStartItem != null) {
					mStartItem.position = savedInstanceState.getInt("position");
					_paused = true;
				}
			}
			BrightnessManagerController.getInstance().initBrightness(this);
			ObserverManager.getInstance().notify("notify_suspendrefreshmediainfothread", null, null);
			// This receiver is unregistered in onDestroy. The null check keeps a second
			// registration from happening.
			if (_playBroadcastReceiver == null) {
				_playBroadcastReceiver = new PlayBroadcastReceiver();
				IntentFilter _playBroadcastReceiverFilter = new IntentFilter();
				_playBroadcastReceiverFilter.addAction("com.belnovio.android.action.Play");
				_playBroadcastReceiverFilter.addAction("com.belnovio.android.action.Next");
				this.registerReceiver(_playBroadcastReceiver, _playBroadcastReceiverFilter);
			}

			ObserverManager.getInstance().notify("notify_activityend_fromouter", null, null);
		}
	}

	public PlayerController getController() {
		return _playerController;
	}

	private PlayListProvider mPlayListProvider = null;

	private PlayItem mCurrentItem = null;

	private PlayItem mStartItem = null;

	/**
	 * Accepts either a PlayItem or a PlayList under the "PlayItem" extra. For a list, its start
	 * item becomes mStartItem and the list also serves as the playlist provider; any other extra
	 * leaves mStartItem null.
	 */
	@SuppressLint("DefaultLocale")
	private void parserParamters() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			Serializable param = bundle.getSerializable("PlayItem");
			if (param instanceof PlayItem) {
				PlayItem playitem = (PlayItem) param;
				mStartItem = playitem;
			} else if (param instanceof PlayList) {
				PlayList list = (PlayList) param;
				PlayItem playitem = list.getStartItem();
				mStartItem = playitem;
				mPlayListProvider = list;
				mPlayList = list;
			}
			// URL items force the controller to one channel.
			if (this.mStartItem != null && mStartItem.isURL()) {
				if (_playerController != null)
					_playerController.setChannels(1);
			}
			if (_playerController != null && mStartItem != null) {
				_playerController.setIsFirstError(mStartItem.isFirtError);
				_playerController.onPlayItemaChanged(mStartItem);
			}

		}
	}

	/**
	 * Focus changes are ignored for shorts and for background-capable playback once a player
	 * exists. Otherwise losing focus marks playback paused, and regaining it resumes or re-pauses
	 * an opened player.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		Utility.LogW("Trace", "onWindowFocusChanged");
		if (mPlayer != null && _playerController != null && (_playerController.isShorts() || _playerController.isSupportBackground())) {

		} else {
			if (hasFocus == false) {
				_paused = true;
				if (mPlayer != null && _playerController != null && _playerController.isCannotShorts()) {
					_playerController.pause();
				}
			} else if (hasFocus == true) {
				if (mPlayer != null && _playerController != null && _playerController.isCannotShorts()) {

				} else {
					if (mPlayer == null) {
					}
					// continue play when current activity get focus.
					if (mPlayer != null && _isMediaOpened) {
						// Only an opened player (_isMediaOpened) is resumed; before that, the
						// EVENT_MEDIAOPEN_COMPLETED handler starts playback.
						if (!_paused) {
							play();
						}
						// 等待播放器进入状态2（最多约1秒），再将其暂停
						if (_paused) {
							// Counts from 10 down to 0, so at most 11 checks with up to 11 sleeps
							// of 100 ms, all on the UI thread. If state 2 never shows up, the
							// player is left untouched.
							for (int i = 10; i >= 0; i--) {
								if (mPlayer.GetPlayerState() == 2)
									break;
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							if (mPlayer.GetPlayerState() == 2) {
								if (_playerController != null)
									_playerController.pause();
								mPlayer.Pause();
							}
						}
					}
				}
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Utility.LogD("", "");
		return super.onTouchEvent(event);
	}

	/**
	 * Keys are only handled once mMyLib is set, which happens when a player is opened or an item
	 * is selected. Before that every key returns true and is consumed; key code 84 is consumed the
	 * same way.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		Utility.LogW("Trace", "onKeyDown");
		if (mMyLib != null) {
			if (keyCode != 84) {

				if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
					volumeKeyClick(false);
				} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
					volumeKeyClick(true);
				} else if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
					if (_playerController != null) {
						if (_playerController.isPlaying() == true) {
							_playerController.onOperationClickListener(PlayerConst.TAG_PAUSE, null);
						} else {
							_playerController.onOperationClickListener(PlayerConst.TAG_PLAY, null);
						}
					}
				} else if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) {
					if (_playerController != null)
						_playerController.onOperationClickListener(PlayerConst.TAG_NEXT, null);
				} else if (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
					if (_playerController != null)
						_playerController.onOperationClickListener(PlayerConst.TAG_PREV, null);
				}

				else if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (_playerController != null) {
						if (!_playerController.onBackPressed()) {
							finish();
						}
					}
				} else if (keyCode == KeyEvent.KEYCODE_MENU && _playerController != null) {
					if (_playerController.isShorts()) {
						_playerController.dismissCaptureView();
					}
					_playerController.onOperationClickListener(PlayerConst.TAG_LOCK, null);
				}
				else {
					ret = super.onKeyDown(keyCode, event);
				}
			}
		}
		return ret;
	}

	public boolean isInBackground() {
		return this._isInBackground;
	}

	/**
	 * Moves the volume one step up or down, clamps it to 0..max and applies the difference. For
	 * example, at current 15 with max 15, volume up gives 16, clamped to 15, so rel is 0. At 4,
	 * volume down gives a rel of -1. Nothing changes while the controller is locked.
	 */
	private void volumeKeyClick(boolean isDown) {
		if (_playerController != null && !_playerController.isLocked()) {
			int current = AudioManagerController.getInstance().getCurrentVolume();
			int pervious = current;
			do {
				if (isDown) {
					current--;
				} else {
					current++;
				}
				if (pervious == current) {

				} else {
					break;
				}
			} while (true);
			int max = AudioManagerController.getInstance().getMaxVolume();
			if (current > max) {
				current = max;
			} else if (current < 0) {
				current = 0;
			}

			final int rel = current - pervious;
			AudioManagerController.getInstance().addRelVolume(rel);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy() {
		// Observers are removed first so no further player events reach this activity while it
		// tears down.
		ObserverManager.getInstance().removeObserver(this);
		if (_playBroadcastReceiver != null) {
			unregisterReceiver(_playBroadcastReceiver);
			_playBroadcastReceiver = null;
		}
		if (_playerController != null) {
			_playerController.cancelNotification();
		}
		// stopPlayer saves the position and closes the player while mCurrentItem is still set.
		this.stopPlayer();
		Utility.LogW("Trace", "onDestroy");
		ObserverManager.getInstance().notify("notify_playactivity_end", null, null);
		ObserverManager.getInstance().notify("notify_activityend_fromouter", null, null);
		// Pending messages are dropped and the handler is nulled; onCreateSurfaceView,
		// onPlayerError and notify then skip posting.
		if (MessageListener != null) {
			MessageListener.removeCallbacksAndMessages(null);
			MessageListener = null;
		}
		_instance = null;
		super.onDestroy();
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	protected void onStop() {
		// Writes the position straight to both database tables while the player is still open; the
		// player itself is kept.
		super.onStop();
		Utility.LogW("Trace", "onStop");
		if (mPlayer != null && mCurrentItem != null) {
			mCurrentItem.position = mPlayer.GetPos();
			FileItemDBHelper.updateVideoPlayPosition(mCurrentItem.videoPath, mCurrentItem.position);
			FileItemDBHelper.updateRecentVideoPlayPosition(mCurrentItem.videoPath, mCurrentItem.position);
		}
		if (getKeyLocked()) {
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Utility.LogW("Trace", "onPause");
		// With background support the player keeps running and a notification is shown, unless the
		// activity is finishing. Otherwise the player is paused and _paused is set, so onStart or
		// a focus change will not resume it.
		if (_playerController != null && _playerController.isSupportBackground() && !this.isFinishing()) {
			onBackground();
		} else if (mPlayer != null) {
			mPlayer.Pause();
			if (_playerController != null) {
				_playerController.pause();
			}
			_paused = true;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Utility.LogW("Trace", "onResume");
		if (getKeyLocked()) {
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Utility.LogW("Trace", "onStart");
		if (getKeyLocked()) {
		} else {
			if (mPlayer != null && _playerController != null && _playerController.isSupportBackground()) {
				onFront();
			} else {
				this.startPlayer();
			}
		}
	}

	@Override
	protected void onRestart() {
		Utility.LogW("Trace", "onRestart");
		super.onRestart();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		Utility.LogW("Trace", "onSaveInstanceState");
		// Only a live player's position is saved. In onCreate, the restore applies only when
		// mStartItem is set.
		if (mPlayer != null)
			savedInstanceState.putInt("position", mPlayer.GetPos());
		super.onSaveInstanceState(savedInstanceState);
	}

	// background.
	public void onBackground() {
		if (_playerController != null && mPlayer != null) {
			_isInBackground = true;
			if (mPlayer instanceof SystemPlayer) {
				SystemPlayer player = (SystemPlayer) mPlayer;
				player.onBackground();
			}
			_playerController.showNotification();
		}
	}
	
	public void onFront() {
		// _isInBackground is cleared before the player is recreated, so the new player is created
		// in foreground mode.
		_isInBackground = false;
		if (_playerController != null && mPlayer != null) {
			// On API levels below 14 a non-music SystemPlayer is closed and reopened at its
			// current position. Every other player is kept, and the notification is cancelled
			// either way.
			if (mCurrentItem != null && !mCurrentItem.isMusic() && osVersion < 14) {
				if (mPlayer != null && mPlayer instanceof SystemPlayer) {
					mCurrentItem.position = mPlayer.GetPos();
					mPlayer.Close();
					mPlayer = null;
					_isMediaOpened = false;
					mPlayer = BasePlayer.Create(this, mCurrentItem.videoPath, mCurrentItem.getSubTitleFullPath(), mCurrentItem.position, _paused, mCurrentItem.isSoftDecode(), this,
							_isInBackground, getIsVideo(), mCurrentItem.isDownloading(), Setting.getTempPath(), mCurrentItem.isLive());
					if (mPlayer == null && mCurrentItem.isSoftDecode()) {
						handleError();
					}
				}

			} else if (mPlayer != null) {
			}
			_playerController.cancelNotification();
		}
	}

	/**
	 * Returns 0 only for a local item whose path VideoData.isMusic reports as music; URL and
	 * downloading items always give 1.
	 */
	public int getIsVideo() {
		return mCurrentItem != null && mCurrentItem.isLocal() && VideoData.isMusic(mCurrentItem.videoPath) ? 0 : 1;
	}

	/**
	 * Registered once in startPlayer and unregistered in stopPlayer, with _haveRegisterReceiver
	 * tracking which of the two happened last.
	 */
	private BroadcastReceiver _screenOffReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!intent.getAction().equals(SCREENOFFURI)) {
			}

		}
	};

	/**
	 * The first call has no current item and goes through setPlayItem, which resolves and opens
	 * mStartItem. Later calls reopen mCurrentItem at its stored position and paused state, or
	 * resume an existing player unless either side is paused.
	 */
	private void startPlayer() {
		if (mStartItem == null || _playerController == null) {
			Utility.LogE(kLogTag, "no playitem input, player activity should not start");
			return;
		} else {
			if (mCurrentItem == null || Utility.stringIsEmpty(mCurrentItem.videoPath)) {
				if (mStartItem != null) {
					setPlayItem(mStartItem);
				}
			} else {
				mMyLib = Anchor3JNILib.getInstance();
				// On API levels below 14 an existing SystemPlayer is always closed here and
				// rebuilt by the branch below.
				if (mPlayer != null && mPlayer instanceof SystemPlayer && osVersion < 14) {
					mPlayer.Close();
					mPlayer = null;
				}
				if (mPlayer == null) {
					_isMediaOpened = false;
					mPlayer = BasePlayer.Create(this, mCurrentItem.videoPath, mCurrentItem.getSubTitleFullPath(), mCurrentItem.position, _paused, mCurrentItem.isSoftDecode(), this, _isInBackground,
							getIsVideo(), mCurrentItem.isDownloading(), Setting.getTempPath(), mCurrentItem.isLive());
					AnalyticsHelper.onEvent(this, "Play", !mCurrentItem.isSoftDecode() ? "Play_HW" : "Play_SW");
				} else if (_paused == false && !_playerController.isPaused())
					mPlayer.Play();
				// A null player from a software-decode create counts as an error, so the next
				// position save is skipped.
				if (mPlayer == null && mCurrentItem.isSoftDecode()) {
					handleError();
				}

			}
			if (_haveRegisterReceiver == false) {
				registerReceiver(_screenOffReceiver, new IntentFilter(SCREENOFFURI));
				_haveRegisterReceiver = true;
			}
		}
	}

	/**
	 * Reached through EVENT_RESTART_SWPLAYER after onPlayerError. The player is always closed, but
	 * a new one is only created when the decode type is 0, which is first switched to 1. A second
	 * error on an item already at type 1 leaves mPlayer null.
	 */
	private void restartSWPlayer() {
		if (mCurrentItem == null || Utility.stringIsEmpty(mCurrentItem.videoPath)) {
			Utility.LogE(kLogTag, "no playitem input, player activity should not start");
			return;
		} else {
			if (mPlayer != null) {
				mPlayer.Close();
				mPlayer = null;
			}
			if (mCurrentItem.getDecodeType() == 0) {
				_isMediaOpened = false;
				mCurrentItem.setDecodeType(1);
				mPlayer = BasePlayer.Create(this, mCurrentItem.videoPath, mCurrentItem.getSubTitleFullPath(), mCurrentItem.getPostion(), _paused, mCurrentItem.isSoftDecode(), this,
						_isInBackground, getIsVideo(), mCurrentItem.isDownloading(), Setting.getTempPath(), mCurrentItem.isLive());
				AnalyticsHelper.onEvent(this, "Play", "Play_SW");
			}

			if (mCurrentItem.isLocal())
				FileItemDBHelper.insertRecentVideoFile(mCurrentItem.videoPath, mCurrentItem.subTitle, mCurrentItem.getDecodeType());
		}
	}

	/**
	 * The flag makes the next savePlayPosition skip persisting the position and then clear it.
	 */
	private void handleError() {
		_isError = true;
		Toast.makeText(this, R.string.dialog_play_error_title, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Both the OK button and the dialog itself get the same listener, which calls onBackPressed on
	 * the live instance unless it is already finishing.
	 */
	private void handleOpenError() {
		if (mCurrentItem != null && mCurrentItem.isURL() && mCurrentItem.playItemSubType != PlayItem.PlayItemSubType.Upnp && mCurrentItem.playItemSubType != PlayItem.PlayItemSubType.Samba) {
			AnalyticsHelper.onPlayFailed(mCurrentItem.videoPath, mCurrentItem.pageUrl, 0, mCurrentItem.parserDuration);
		}
		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				PlayerActivity playerAtivity = PlayerActivity.getInstance();
				if (playerAtivity != null && !playerAtivity.isFinishing()) {
					try {
						playerAtivity.onBackPressed();
					} catch (Exception e) {
					}
				}
			}
		};
		new MyDialog(this).setIcon(R.drawable.dialog_err).setTitle(R.string.dialog_play_error_title).setMessage(R.string.player_open_failed)
				.setNegativeButton(R.string.ok, listener).create(listener).show();
	}

	/**
	 * Flips the item's decode type and reopens it at the current position. A downloading item is
	 * refused with a toast, and nothing happens without a player.
	 */
	public void conversionDecodingPlayer() {
		if (mCurrentItem == null || Utility.stringIsEmpty(mCurrentItem.videoPath)) {
			Utility.LogE(kLogTag, "no playitem input, player activity should not start");
			return;
		} else {
			if (mPlayer != null) {
				if (mCurrentItem.isDownloading()) {
					if (_playerController != null)
						_playerController.showToast(R.string.mreliplayer_ultrasnow_prompt);
				} else {

					mCurrentItem.position = mPlayer.GetPos();
					if (mPlayer != null) {
						mPlayer.Close();
						mPlayer = null;
					}

					// Reset before Create so the next EVENT_MEDIAOPEN_COMPLETED is treated as this
					// player's first open result.
					_isMediaOpened = false;
					if (mCurrentItem.isSoftDecode()) {
						mCurrentItem.setDecodeType(0);
						mPlayer = BasePlayer.Create(this, mCurrentItem.videoPath, mCurrentItem.getSubTitleFullPath(), mCurrentItem.position, _paused, mCurrentItem.isSoftDecode(), this,
								_isInBackground, getIsVideo(), mCurrentItem.isDownloading(), Setting.getTempPath(), mCurrentItem.isLive());
					} else {
						mCurrentItem.setDecodeType(1);
						mPlayer = BasePlayer.Create(this, mCurrentItem.videoPath, mCurrentItem.getSubTitleFullPath(), mCurrentItem.position, _paused, mCurrentItem.isSoftDecode(), this,
								_isInBackground, getIsVideo(), mCurrentItem.isDownloading(), Setting.getTempPath(), mCurrentItem.isLive());
					}
					AnalyticsHelper.onEvent(this, "Play", !mCurrentItem.isSoftDecode() ? "Play_HW" : "Play_SW");
					if (mCurrentItem.isLocal())
						FileItemDBHelper.insertRecentVideoFile(mCurrentItem.videoPath, mCurrentItem.subTitle, mCurrentItem.getDecodeType());
				}
			}
		}
	}

	/**
	 * Must run while mCurrentItem is still set so the position can be stored. An
	 * IllegalArgumentException from unregistering a receiver that is not registered is swallowed.
	 */
	private void stopPlayer() {
		savePlayPosition(500);
		if (_haveRegisterReceiver == true) {
			try {
				if (_screenOffReceiver != null)
					unregisterReceiver(_screenOffReceiver);
			} catch (IllegalArgumentException localIllegalArgumentException) {
			}
			_haveRegisterReceiver = false;
		}
	}

	/**
	 * Marks that the current media ended, so the next savePlayPosition stores -1 instead of the
	 * last position.
	 */
	public void setIsEnd() {
		_isEnd = true;
	}

	@SuppressLint("DefaultLocale")
	private void savePlayPosition(long delay) {
		// The position and duration are read before Close, because the player is discarded right
		// after.
		int duration = 0;
		if (mPlayer != null) {
			if (mCurrentItem != null) {
				mCurrentItem.position = mPlayer.GetPos();
				duration = mPlayer.GetDuration();
				if (mCurrentItem.isURL() && mCurrentItem.playItemSubType != PlayItem.PlayItemSubType.Upnp && mCurrentItem.playItemSubType != PlayItem.PlayItemSubType.Samba) {
					AnalyticsHelper.uploadPlayInfo(mCurrentItem.videoPath, mCurrentItem.pageUrl, mCurrentItem.position, 0, mCurrentItem.parserDuration, mPlayer.getMInfo(), mPlayer.getMState());
				}
			}
			mPlayer.Close();
			mPlayer = null;

			// Example: when media ends, EVENT_MEDIA_END sets _isEnd and setPlayItem calls this
			// method. The position becomes -1 and, being non-zero, is written to the store below
			// for local or downloading items.
			if (_isEnd) {
				if (mCurrentItem != null) {
					mCurrentItem.position = -1;
				}
				_isEnd = false;
			}
		}
		// After an error nothing is stored. Position 0 is never stored, and URL items are only
		// reported to analytics above.
		if (_isError) {
			_isError = false;
		} else if (mCurrentItem != null && mCurrentItem.position != 0 && (mCurrentItem.isLocal() || mCurrentItem.isDownloading())) {
			// The values are copied into finals because setPlayItem replaces mCurrentItem right
			// after this call, while the thread runs later.
			final String videoPath = mCurrentItem.videoPath;
			final int pos = mCurrentItem.position;
			final int dur = duration;
			final int downloadId = mCurrentItem.downloadId;
			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {
					// A positive downloadId updates the download record; its duration is only
					// filled in when still unknown and the player reported one. Any other item
					// updates the file tables.
					if (downloadId > 0) {
						Downloading download = Downloading.getDownloadingById(downloadId);
						if (download != null) {
							download.playPosition = pos;
							if (download.duration <= 0 && dur > 0)
								download.duration = dur;
							download.playTime = new Date();
							Downloading.update(download);
							ObserverManager.getInstance().notify("notify_downloading_position_changed", downloadId, download);
						}
					} else {
						FileItemDBHelper.updateVideoPlayPosition(videoPath, pos);
						FileItemDBHelper.updateRecentVideoPlayPosition(videoPath, pos);
						ObserverManager.getInstance().notify("notify_localvideo_position_changed", videoPath, pos);
					}
				}

			});
			thread.start();
		}
	}

	/**
	 * Reopens the current item from the player's current position and clears the paused state. If
	 * there is no item or path, it returns false after the old player has already been closed.
	 */
	public boolean resetPlayItem() {
		if (mCurrentItem != null && mPlayer != null) {
			mCurrentItem.position = mPlayer.GetPos();
		}
		if (mPlayer != null) {
			mPlayer.Close();
			mPlayer = null;
		}
		if (mCurrentItem == null || Utility.stringIsEmpty(mCurrentItem.videoPath)) {
			return false;
		} else {
			_paused = false;
			_isMediaOpened = false;
			mPlayer = BasePlayer.Create(this, mCurrentItem.videoPath, mCurrentItem.getSubTitleFullPath(), mCurrentItem.position, _paused, mCurrentItem.isSoftDecode(), this, _isInBackground,
					getIsVideo(), mCurrentItem.isDownloading(), Setting.getTempPath(), mCurrentItem.isLive());
			mMyLib = Anchor3JNILib.getInstance();

			return true;
		}
	}

	/**
	 * Does not close an existing player. setPlayItem has already closed it through
	 * savePlayPosition when switching items. Local items are recorded as recent files with their
	 * decode type first.
	 */
	public boolean playPlayItem() {
		if (mCurrentItem == null || Utility.stringIsEmpty(mCurrentItem.videoPath)) {
			return false;
		}

		if (mCurrentItem.isLocal())
			FileItemDBHelper.insertRecentVideoFile(mCurrentItem.videoPath, mCurrentItem.subTitle, mCurrentItem.getDecodeType());
		_paused = false;
		_isMediaOpened = false;
		mPlayer = BasePlayer.Create(this, mCurrentItem.videoPath, mCurrentItem.getSubTitleFullPath(), mCurrentItem.getPostion(), _paused, mCurrentItem.isSoftDecode(), this, _isInBackground,
				getIsVideo(), mCurrentItem.isDownloading(), Setting.getTempPath(), mCurrentItem.isLive());
		AnalyticsHelper.onEvent(this, "Play", !mCurrentItem.isSoftDecode() ? "Play_HW" : "Play_SW");
		mMyLib = Anchor3JNILib.getInstance();
		return true;
	}

	/**
	 * mPlayer must be non-null. The player is registered with BasePlayer before Play, and the
	 * auto-next flag is cleared once playback starts.
	 */
	private void play() {
		if (_isautoplayerNext && _playerController != null) {
		}
		BasePlayer.setPlayer(mPlayer);
		mPlayer.Play();
		_isautoplayerNext = false;
	}

	/**
	 * Returns true only when a URL item was paused because the network was lost. Downloading items
	 * get the state forwarded to the player and always return false.
	 */
	public boolean setNetworkOK(boolean ok) {
		if (mPlayer != null && mCurrentItem != null) {
			if (mCurrentItem.isDownloading()) {
				mPlayer.setNetwork(ok);
			} else if (!ok && mCurrentItem.isURL()) {
				mPlayer.Pause();
				if (_playerController != null)
					_playerController.pause();
				_paused = true;
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns false when there is no playlist provider or no item at pos; otherwise it moves the
	 * provider's cursor before switching.
	 */
	public boolean playAtPosition(int pos) {
		if (mPlayListProvider != null) {
			PlayItem item = mPlayListProvider.getItem(pos);
			if (item != null) {
				this.mPlayListProvider.setCurrentPos(pos);
				setPlayItem(item);
				return true;
			}
		}
		return false;
	}

	/**
	 * Switching stores and closes the previous item first. A null item, or a URL item without
	 * network, then returns with the old player closed and mCurrentItem unchanged.
	 */
	private void setPlayItem(final PlayItem item) {
		mMyLib = Anchor3JNILib.getInstance();

		if (mCurrentItem != null) {
			ObserverManager.getInstance().notify("notify_player_playlistpos_changed", null, null);
			savePlayPosition(5000);
		}

		if (item == null) {
			return;
		}

		if (Utility.checkNetwork() == false && item.isURL()) {
			MRUtility.showNetworkInfo();
			return;
		}

		if (mCurrentItem != null) {
			AnalyticsHelper.onEvent(this, "Play", "Play_Next");
		}
		mCurrentItem = item;
		if (_playerController != null && mCurrentItem != null) {
			_playerController.onPlayItemaChanged(mCurrentItem);
			Message msg = new Message();
			msg.arg1 = PlayerConst.MSG_PROGRESSBAR_SHOW;
			_playerController.sendMessageDelayed(msg, 10);
		}

		Utility.LogD("Debug", "playItemType: " + item.playItemType.name() + "_" + item.playItemSubType.name());
		AnalyticsHelper.onEvent(this, "PlaySourceType", item.playItemType.name() + "_" + item.playItemSubType.name());
		if (mCurrentItem != null && _playerController != null) {
			_playerController.setIsFirstError(mCurrentItem.isFirtError);
		}
		// Items whose page URL must be parsed are resolved asynchronously. The callback compares
		// the item by identity, so a result that arrives after the user switched items or closed
		// the activity is dropped.
		if (mCurrentItem.isHttpForParser()) {
			VideoUrlParserJob parserJob = new VideoUrlParserJob(this, mCurrentItem.pageUrl, new VideoUrlParserJob.VideoUrlParserCallback() {

				@Override
				public void OnCompleted(String url, String title, String download_url, String duration) {
					if (mCurrentItem == item && !isFinishing() && !isDestoryed()) {
						if (!Utility.stringIsEmpty(download_url)) {
							mCurrentItem.videoPath = download_url;
						}
						if (!Utility.stringIsEmpty(title))
							mCurrentItem.title = title;
						// The fields are updated on the callback's thread, but readiness is only
						// decided on the UI thread, where the item and activity checks are
						// repeated.
						mCurrentItem.parserDuration = duration;
						Utility.runInUIThread(new Runnable() {
							
							@Override
							public void run() {
								if (mCurrentItem == item && !isFinishing()) {
									if (!Utility.stringIsEmpty(mCurrentItem.videoPath)) {
										onCurrentPlayItemReady();
									} else {
										onCurrentPlayItemInvalid();
									}
								}								
							}
						});
					}					
				}
			});
			parserJob.run(true);
		} else {
			onCurrentPlayItemReady();
		}
	}

	/**
	 * Picks a subtitle before opening. An item that already has one plays at once. A URL item
	 * takes subtitles from the playlist by decoded path. A local item reuses its recent-database
	 * entry or scans for subtitle files.
	 */
	public void onCurrentPlayItemReady() {
		if (!Utility.stringIsEmpty(mCurrentItem.videoPath)) {
			String[] subtitle = null;
			FileItem videoItem = null;
			if (!Utility.stringIsEmpty(mCurrentItem.subTitle)) {
				playPlayItem();
			}else {
				if (mCurrentItem.isURL()) {
					subtitle = (this.mPlayList == null ? null : this.mPlayList.getSubTitles(Utility.decode(mCurrentItem.videoPath)));
				} else if (mCurrentItem.isLocal()) {
					videoItem = FileItemDBHelper.getRecentVideoInfo(mCurrentItem.videoPath);
					if (videoItem == null)
						subtitle = Utility.getSubTitles(mCurrentItem.videoPath, getString(R.string.setting_subtitle_title));
					else
						mCurrentItem.isSubTitleReady = true;
				}
				// Plays directly when there are no candidates or the subtitle is already settled.
				// A recent-database hit copies its stored subtitle into the item.
				if (subtitle == null || subtitle.length <= 0 || mCurrentItem.isSubTitleReady) {
					if (videoItem != null) {
						mCurrentItem.subTitle = videoItem.subtitle;
						mCurrentItem.isSubTitleReady = true;
					}
					playPlayItem();
				}
				else {
					_subtitleIndex = 0;
					// The chooser only appears for two or more entries and starts at index 0, so
					// {A, B} with no tap picks A. A single entry plays without being assigned to
					// the item.
					if (subtitle.length >= 2) {
						final String[] subtitles = subtitle;
					new MyDialog(this).setIcon(R.drawable.dialog_info).setTitle(R.string.dialog_play_title).setSingleChoiceItems(subtitle, 0, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
								_subtitleIndex = which;
							}
						}).setPositiveButton(R.string.ok, new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								String ext = null;
								ext = subtitles[_subtitleIndex];
							// The entry equal to the setting_subtitle_title string stores an empty
							// subtitle, which still counts as ready.
							if (ext.equals(PlayerActivity.this.getResources().getString(R.string.setting_subtitle_title)))
								ext = "";
							mCurrentItem.subTitle = ext;
							mCurrentItem.isSubTitleReady = true;
							playPlayItem();
						}
					}).create(null).show();
					} else {
							playPlayItem();
					}
				}
			}
		}
	}

	/**
	 * Closes the progress bar and tells the user that URL parsing failed; the activity stays open.
	 */
	public void onCurrentPlayItemInvalid() {
		if (_playerController != null) {
			Message msg = new Message();
			msg.arg1 = PlayerConst.MSG_PROGRESSBAR_CLOSE;
			_playerController.sendMessage(msg);
		}
		new MyDialog(this).setMessage(R.string.weibovideourlparser_failed).setNegativeButton(R.string.ok, null).create(null).show();
	}

	/**
	 * Type 1 plays the next item and type 2 the previous one. Any other type, a missing provider
	 * or the end of the list returns false without switching.
	 */
	public boolean getPlayNextOrPrevSubtitleExt(int type) {
		PlayItem item = null;
		if (mPlayListProvider != null) {
			if (type == 1) {
				item = mPlayListProvider.getNext();
			} else if (type == 2) {
				item = mPlayListProvider.getPreview();
			}
		}
		if (item != null) {
			setPlayItem(item);
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add("menu");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		return false;
	}

	@Override
	public void onBackPressed() {
		// While the controller is locked and mMyLib is set, back is ignored entirely.
		if (_playerController != null && _playerController.isLocked()) {
			if (mMyLib != null) {
				return;
			}
		}
		super.onBackPressed();
	}

	/**
	 * The KeyguardManager is looked up once and cached. The result reflects the lock state at the
	 * moment of the call.
	 */
	public boolean getKeyLocked() {
		if (_keyguardManager == null)
			_keyguardManager = ((KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE));
		return _keyguardManager.inKeyguardRestrictedInputMode();
	}

	/**
	 * Runs player events on the main thread. Messages come from the notify observer,
	 * onCreateSurfaceView and onPlayerError, with the event code in arg1 and its argument in arg2.
	 */
	@SuppressLint("HandlerLeak")
	public Handler MessageListener = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
			case PlayerConst.EVENT_PLAYERMSGCLICKED:
				// arg2 is used as the conversation id in the content URI.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setType("vnd.android-dir/mms-sms");
				intent.setData(Uri.parse("content://mms-sms/conversations/" + msg.arg2));

				startActivity(intent);
				break;
			case PlayerConst.EVENT_MEDIAOPEN_COMPLETED:
				// arg2 is 1 when a surface was created. Because _isMediaOpened is reset before
				// every create, the error dialog is shown at most once per open attempt.
				if (mPlayer != null && msg.arg2 == 1) {
					_isMediaOpened = true;
					play();
				} else {
					if (!_isMediaOpened) {
						_isMediaOpened = true;
						handleOpenError();
					} else {
						_isMediaOpened = true;
					}
				}
				break;

			case PlayerConst.EVENT_MEDIA_END:
				setIsEnd();
				// The next item depends on the playlist style setting; with no playlist or no next
				// item, the activity finishes.
				PlayList.PlayListStyle playListStyle = Setting.getPlayListStyle();
				PlayItem item = mPlayList == null ? null : mPlayList.getNext(playListStyle);

				if (item != null) {
					_isautoplayerNext = true;
					setPlayItem(item);
				} else {
					finish();
				}
				break;
			case PlayerConst.EVENT_BRIGHTNESSCHANGED:
				BrightnessManagerController.getInstance().setBrightness(false, true, msg.arg2);
				break;
			case PlayerConst.EVENT_PLAYERSTATECHANGED:
				// Keeps _paused in step with the player so that focus and lifecycle changes
				// respect a pause made in the player.
				if (msg.arg2 == PlayerConst.EVENT_MEDIA_PLAY) {
					_paused = false;
				} else if (msg.arg2 == PlayerConst.EVENT_MEDIA_PAUSE) {
					_paused = true;
				}
				break;
			case PlayerConst.EVENT_CONVERSION_DECODING:
				conversionDecodingPlayer();
				break;
			case PlayerConst.EVENT_RESTART_SWPLAYER:
				restartSWPlayer();
				break;
			case PlayerConst.EVENT_HANDLEERROR:
				handleError();
				break;
			default:
			}
		}
	};

	@Override
	public void notify(final String name, Object sender, Object data) {
		// Progress, buffering, subtitle, frame-step and play events go straight to the controller.
		// Every other event is handed to MessageListener with a 1 ms delay.
		if (name.equals("notify_playevent")) {
			if (data != null && data instanceof Message) {
				Message msg = (Message) data;
				if (msg.arg1 == PlayerConst.EVENT_MEDIA_SUBTITLE || msg.arg1 == PlayerConst.EVENT_MEDIA_BUFFERINGCHANGED || msg.arg1 == PlayerConst.EVENT_MEDIA_CACHECHANGE
						|| msg.arg1 == PlayerConst.MSG_PROGRESSBAR_SHOW || msg.arg1 == PlayerConst.MSG_PROGRESSBAR_CLOSE || msg.arg1 == PlayerConst.EVENT_MEDIA_FRAMESTEPLOADING
						|| msg.arg1 == PlayerConst.EVENT_MEDIA_PLAY) {
					if (_playerController != null) {
						_playerController.sendMessage(msg);
					}
				}
				else {
					if (MessageListener != null) {
						MessageListener.sendMessageDelayed(msg, 1);
					}
				}
			}
		} else if (name.equals("notify_player_brightness_changed")) {

			WindowManager.LayoutParams lp = getWindow().getAttributes();
			// sender must be a non-null Integer. Level 0 maps to 0.01 rather than fully dark, 5 to
			// 0.5 and 10 to 1.0.
			int brightness = (Integer) sender;
			lp.screenBrightness = (float) (brightness == 0 ? 0.1 : brightness) / 10.0f;
			getWindow().setAttributes(lp);

		}
	}

	@Override
	public void onPlayerPlay(BasePlayer mediaPlayer, String videoFile) {
		if (_playerController != null)
			_playerController.onPlayerReady(mediaPlayer, mCurrentItem);
	}

	@Override
	public void onPlayerClose() {
		if (_playerController != null) {
			_playerController.onPlayerClosed();
		}
	}

	@Override
	public void onCreateSurfaceView(SurfaceView surfaceView) {
		// A null surface is reported as a failed open (arg2 0), which leads to the open-error
		// dialog.
		if (_playerController != null && MessageListener != null) {
			_playerController.addSurfaceView(surfaceView);
			Message msg = new Message();
			msg.arg1 = PlayerConst.EVENT_MEDIAOPEN_COMPLETED;
			if (surfaceView == null) {
				msg.arg2 = 0;
			} else {
				msg.arg2 = 1;
			}
			MessageListener.sendMessage(msg);
		}
	}

	@Override
	public void onPlayerPause() {
		if (_playerController != null) {
			_playerController.pause();
		}
	}

	@Override
	public void onSetVideoAspect(BasePlayer player) {
		if (_playerController != null) {
			_playerController.setVideoAspect(player);
		}		
	}

	@Override
	public void onPlayerError(int error) {
		if (_playerController != null) {
			_playerController.onPlayerError();
		}
		// Every player error asks for a software-decoder restart, and restartSWPlayer decides
		// whether a new player is actually created.
		if (MessageListener != null) {
			Message msg = MessageListener.obtainMessage();
			msg.arg1 = PlayerConst.EVENT_RESTART_SWPLAYER;
			MessageListener.sendMessage(msg);
		}
	}
}
