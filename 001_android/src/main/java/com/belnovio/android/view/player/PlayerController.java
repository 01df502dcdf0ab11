package com.belnovio.android.view.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.belnovio.android.R;
import com.belnovio.android.activity.PlayerActivity;
import com.belnovio.android.activity.RenderControlActivity;
import com.belnovio.android.adapter.ChoiceverticalviewAdapter;
import com.belnovio.android.adapter.OperationListAdapter;
import com.belnovio.android.adapter.PlayListAdapter;
import com.belnovio.android.model.PlayItem;
import com.belnovio.android.model.PlayList;
import com.belnovio.android.net.share.Device;
import com.belnovio.android.net.share.RenderServer;
import com.belnovio.android.net.share.UpnpManager;
import com.belnovio.android.player.Anchor3JNILib;
import com.belnovio.android.player.BasePlayer;
import com.belnovio.android.player.PlayerConst;
import com.belnovio.android.setting.Setting;
import com.belnovio.android.util.ObserverManager;
import com.belnovio.android.util.Utility;
import com.belnovio.android.view.widget.MyDialog;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The player screen's view (player_activity): the video (PlayerView), subtitles, the loading
 * indicator and the panel, with the setting, capture and choice panels laid over them. It carries
 * out the panel's operation tags on the player that PlayerActivity hands it, and shows the
 * player's events that PlayerActivity passes on (loading 80/81/308, subtitles 306).
 */
public class PlayerController extends RelativeLayout implements Controller {
	private static final int NOTIFICATION_ID = 1001;
	private static final float[] RATES = { 0.5f, 1.0f, 2.0f };
	private static final int[] RATE_TITLES = { R.string.controlpanel_speed_slower, R.string.controlpanel_speed_normal, R.string.controlpanel_speed_faster };
	private static final int[] CHANNEL_TITLES = { R.string.audio_stereo, R.string.audio_leftchannel, R.string.audio_rightchannel };

	public interface OnChoiceListener {
		public void onChoice(int position);
	}

	private BasePlayer _player = null;
	private PlayItem _item = null;
	private boolean _paused = true;
	private boolean _locked = false;
	private boolean _background = Setting.getPlayInBackgroundStyle() == PlayList.PlayInBackgroundStyle.All;
	private boolean _isFirstError = true;
	private int _videoAspect = 1;
	private int _channels = 2;
	private int _channel = 0;
	private String _audioTrack = null;
	private PlayerView _playerView;
	private PlayerPanelView _panelView;
	private SubTitleView _subTitleView;
	private View _loadingView;
	private SettingView _settingView = null;
	private CaptureView _captureView = null;
	private View _choiceView = null;
	private MyDialog _cannotCaptureDialog = null;
	private PlayerGesture _gesture;
	private final Handler _handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
			case PlayerConst.MSG_PROGRESSBAR_SHOW:
				_loadingView.setVisibility(View.VISIBLE);
				break;
			case PlayerConst.MSG_PROGRESSBAR_CLOSE:
			case PlayerConst.EVENT_MEDIA_PLAY:
				_loadingView.setVisibility(View.GONE);
				break;
			case PlayerConst.EVENT_MEDIA_BUFFERINGCHANGED:
				_loadingView.setVisibility(msg.arg2 >= 0 && msg.arg2 < 100 ? View.VISIBLE : View.GONE);
				break;
			case PlayerConst.EVENT_MEDIA_SUBTITLE:
				_subTitleView.setSubTitle(msg.arg2, (String) msg.obj);
				break;
			default:
			}
		}
	};

	public PlayerController(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		_playerView = (PlayerView) findViewById(R.id.PlayerView);
		_panelView = (PlayerPanelView) findViewById(R.id.PlayerPanelView);
		_subTitleView = (SubTitleView) findViewById(R.id.SubTitleView);
		_loadingView = findViewById(R.id.ProgressBar);
		_panelView.onAttachedToController(this);
		_gesture = new PlayerGesture(getContext(), this);
	}

	private PlayerActivity getActivity() {
		return (PlayerActivity) getContext();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		_gesture.onTouchEvent(this, event);
		return true;
	}

	public void sendMessage(Message msg) {
		_handler.sendMessage(msg);
	}

	public void sendMessageDelayed(Message msg, long delay) {
		_handler.sendMessageDelayed(msg, delay);
	}

	// ---- from PlayerActivity

	public void onPlayItemaChanged(PlayItem item) {
		_item = item;
		_subTitleView.clearSubTitle();
	}

	public void onPlayerReady(BasePlayer player, PlayItem item) {
		_player = player;
		if (item != null)
			_item = item;
		_loadingView.setVisibility(View.GONE);
		setPaused(false);
		_panelView.onPlayerReady(_item);
	}

	public void onPlayerClosed() {
		_player = null;
		_subTitleView.clearSubTitle();
	}

	public void onPlayerError() {
		// told on the player's own thread: 81 hides the loading view on the UI thread
		_handler.sendMessage(_handler.obtainMessage(0, 81, 0));
	}

	public void addSurfaceView(SurfaceView surfaceView) {
		_playerView.setSurfaceView(surfaceView);
	}

	public void setVideoAspect(BasePlayer player) {
		if (player != null)
			_playerView.setVideoAspect(player.getVideoWidth(), player.getVideoHeight(), player.getVideoSAR(), _videoAspect);
	}

	/**
	 * The player paused itself: only the controls follow.
	 */
	public void pause() {
		setPaused(true);
	}

	public void setChannels(int channels) {
		_channels = channels;
	}

	public void setIsFirstError(boolean isFirstError) {
		_isFirstError = isFirstError;
	}

	public void showToast(int resId) {
		Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT).show();
	}

	public boolean isPaused() {
		return _paused;
	}

	public boolean isShorts() {
		return _captureView != null;
	}

	public boolean isCannotShorts() {
		return _cannotCaptureDialog != null;
	}

	public boolean isSupportBackground() {
		return _background;
	}

	/**
	 * Back closes the panel over the player first; false when there is none.
	 */
	public boolean onBackPressed() {
		if (_captureView != null)
			dismissCaptureView();
		else if (_settingView != null)
			dismissSettingView(true);
		else if (_choiceView != null)
			dismissChoiceView();
		else
			return false;
		return true;
	}

	public void showNotification() {
		Context context = getContext();
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		String channel = context.getPackageName() + ".player";
		manager.createNotificationChannel(new NotificationChannel(channel, context.getString(R.string.player_notification_title), NotificationManager.IMPORTANCE_LOW));
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.notification_inbackground_layout);
		views.setTextViewText(R.id.TitleTextView, getCurrentPlayItemTitle());
		views.setTextViewText(R.id.PlayButton, context.getString(isPlaying() ? R.string.player_notification_pause : R.string.player_notification_play));
		views.setOnClickPendingIntent(R.id.PlayButton, PendingIntent.getBroadcast(context, 0,
				new Intent(PlayBroadcastReceiver.ACTION_PLAY).setPackage(context.getPackageName()), PendingIntent.FLAG_IMMUTABLE));
		views.setOnClickPendingIntent(R.id.NextButton, PendingIntent.getBroadcast(context, 1,
				new Intent(PlayBroadcastReceiver.ACTION_NEXT).setPackage(context.getPackageName()), PendingIntent.FLAG_IMMUTABLE));
		Intent open = new Intent(context, PlayerActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		manager.notify(NOTIFICATION_ID, new Notification.Builder(context, channel).setSmallIcon(R.drawable.player_btn_play).setCustomContentView(views)
				.setOngoing(true).setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE)).build());
	}

	public void cancelNotification() {
		((NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
	}

	// ---- for the panels

	public BasePlayer getPlayer() {
		return _player;
	}

	public PlayerView getPlayerView() {
		return _playerView;
	}

	public PlayerGesture getPlayerGesture() {
		return _gesture;
	}

	public String getCurrentPlayItemTitle() {
		return _item == null ? "" : _item.getTitle();
	}

	public void dismissSettingView(boolean cancel) {
		if (_settingView != null)
			removeView(_settingView);
		_settingView = null;
	}

	public void dismissCaptureView() {
		if (_captureView != null)
			removeView(_captureView);
		_captureView = null;
		_panelView.show(true);
	}

	// ---- Controller

	public PlayItem getCurrentPlayItem() {
		return _item;
	}

	public int getVideoaspect() {
		return _videoAspect;
	}

	public int getPos() {
		return _player == null ? 0 : _player.GetPos();
	}

	public int getDuration() {
		return _player == null ? 0 : _player.GetDuration();
	}

	public void seek(int pos) {
		if (_player != null)
			_player.Seek(pos);
	}

	public void handleTouchEvent() {
		_panelView.handleTouchEvent();
	}

	public void updateVolume(int oper) {
		AudioManagerController.getInstance().addRelVolume(oper);
	}

	public void updateBright(int oper) {
		BrightnessManagerController.getInstance().setBrightness(true, true, oper);
	}

	public boolean isLocked() {
		return _locked;
	}

	public boolean isRender() {
		return false;
	}

	public boolean isPlaying() {
		return _player != null && !_paused;
	}

	public boolean isInBackground() {
		return getActivity().isInBackground();
	}

	public boolean isZooming() {
		return false;
	}

	/**
	 * Tags are PlayerConst's TAG_* values.
	 */
	public void onOperationClickListener(int tag, Object arg) {
		PlayerActivity activity = getActivity();
		switch (tag) {
		case PlayerConst.TAG_PLAY:
		case PlayerConst.TAG_PAUSE:
			if (_player != null) {
				if (tag == PlayerConst.TAG_PLAY)
					_player.Play();
				else
					_player.Pause();
				setPaused(tag == PlayerConst.TAG_PAUSE);
			}
			break;
		case PlayerConst.TAG_FASTBACK:
		case PlayerConst.TAG_FASTFORWARD:
			seek(Math.max(0, Math.min(getPos() + (tag == PlayerConst.TAG_FASTFORWARD ? 1 : -1) * getSeekInterval(), getDuration())));
			break;
		case PlayerConst.TAG_PREV:
		case PlayerConst.TAG_NEXT:
			activity.getPlayNextOrPrevSubtitleExt(tag == PlayerConst.TAG_NEXT ? 1 : 2);
			break;
		case PlayerConst.TAG_RENDER:
			pushToRender();
			break;
		case PlayerConst.TAG_CAPTURE:
			if (_item != null && _item.isMusic()) {
				showToast(R.string.controlpanel_cannotCapture_music_tip);
			} else if (_item != null && !_item.isSoftDecode()) {
				View.OnClickListener no = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						_cannotCaptureDialog = null;
					}
				};
				_cannotCaptureDialog = new MyDialog(getContext()).setTitle(R.string.controlpanel_cannotCapture_tip).setMessage(R.string.controlpanel_cannotCapture_tip_msg)
						.setNegativeButton(R.string.controlpanel_cannotCapture_tip_no, no).setPositiveButton(R.string.controlpanel_cannotCapture_tip_yes, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								_cannotCaptureDialog = null;
								onOperationClickListener(PlayerConst.TAG_SWITCHDECODING, null);
							}
						});
				_cannotCaptureDialog.create(no).show();
			} else if (_player != null) {
				onOperationClickListener(PlayerConst.TAG_PAUSE, null);
				_panelView.show(false);
				_captureView = CaptureView.create(getContext(), this);
				addView(_captureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			}
			break;
		case PlayerConst.TAG_LOCK:
			_locked = !_locked;
			_panelView.show(true);
			break;
		case PlayerConst.TAG_FRAME:
			_videoAspect = _videoAspect % 3 + 1;
			setVideoAspect(_player);
			int[] frames = { R.string.choiceview_framechange_default_title, R.string.choiceview_framechange_stretch_title, R.string.choiceview_framechange_full_title };
			showToast(frames[_videoAspect - 1]);
			break;
		case PlayerConst.TAG_LONGCLICK:
			showOperationList((Integer) arg);
			break;
		case PlayerConst.TAG_SETTING:
			dismissChoiceView();
			_settingView = SettingView.create(this, getContext(), _item != null && _item.isSoftDecode(), _videoAspect,
					getContext().getString(CHANNEL_TITLES[_channel]), _audioTrack);
			addView(_settingView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			break;
		case PlayerConst.TAG_PLAYLIST:
			if (activity.getPlaylist() != null) {
				showChoiceView(R.string.playliststyle_title, new PlayListAdapter(activity.getPlaylist()), new OnChoiceListener() {
					@Override
					public void onChoice(int position) {
						getActivity().playAtPosition(position);
					}
				});
			}
			break;
		case PlayerConst.TAG_BACK:
			activity.onBackPressed();
			break;
		case PlayerConst.TAG_SWITCHDECODING:
			sendPlayEvent(PlayerConst.EVENT_CONVERSION_DECODING, 0);
			break;
		case PlayerConst.TAG_PLAYERSPEED:
			showChoice(R.string.controlpanel_speed_tip, titles(RATE_TITLES), Arrays.binarySearch(RATES, _player == null ? 1.0f : _player.GetRate()),
					new OnChoiceListener() {
						@Override
						public void onChoice(int position) {
							if (_player != null)
								_player.SetRate(RATES[position]);
						}
					});
			break;
		case PlayerConst.TAG_AUDIOTRACK:
			final ArrayList<String> tracks = new ArrayList<String>();
			byte[] bytes = _player == null ? null : _player.GetAudioTracks();
			for (String track : (bytes == null ? "" : new String(bytes)).split("\n")) {
				if (track.length() > 0)
					tracks.add(track);
			}
			if (tracks.isEmpty())
				tracks.add(getContext().getString(R.string.audiotrack_default_title));
			showChoice(R.string.controlpanel_audiostrack_tip, tracks, _player == null ? 0 : _player.GetAudioTrack(), new OnChoiceListener() {
				@Override
				public void onChoice(int position) {
					_audioTrack = tracks.get(position);
					if (_player != null)
						_player.SetAudioTrack(position);
				}
			});
			break;
		case PlayerConst.TAG_AUDIOCHANEL:
			showChoice(R.string.controlpanel_audiochannel_tip, titles(Arrays.copyOf(CHANNEL_TITLES, _channels == 1 ? 1 : 3)), _channel, new OnChoiceListener() {
				@Override
				public void onChoice(int position) {
					_channel = position;
					Anchor3JNILib lib = Anchor3JNILib.getInstance();
					if (lib.mAudioTrack != null)
						lib.mAudioTrack.setStereoVolume(position == 2 ? 0f : 1f, position == 1 ? 0f : 1f);
				}
			});
			break;
		case PlayerConst.TAG_PLAYINBACKGROUND:
			_background = !_background;
			break;
		case PlayerConst.TAG_SWITCHVIDEOSUBTITLE:
			if (_item != null && _item.isLocal()) {
				final String none = getContext().getString(R.string.setting_subtitle_title);
				final String[] subTitles = Utility.getSubTitles(_item.videoPath, none);
				if (subTitles != null && subTitles.length > 0) {
					showChoice(R.string.settingview_subtitle_title, new ArrayList<String>(Arrays.asList(subTitles)),
							Math.max(0, Arrays.asList(subTitles).indexOf(_item.subTitle)), new OnChoiceListener() {
								@Override
								public void onChoice(int position) {
									_item.subTitle = subTitles[position].equals(none) ? "" : subTitles[position];
									_item.isSubTitleReady = true;
									getActivity().resetPlayItem();
								}
							});
				}
			}
			break;
		case PlayerConst.TAG_STEP:
			if (_player != null)
				_player.Step(false);
			break;
		default:
		}
	}

	/** Plays the current item on a renderer that the user picks; RenderControlActivity then controls it. */
	private void pushToRender() {
		final ArrayList<RenderServer> renders = new ArrayList<RenderServer>();
		ArrayList<String> titles = new ArrayList<String>();
		for (Device device : UpnpManager.getInstance().getControlPoint().getRenders().values()) {
			renders.add((RenderServer) device);
			titles.add(device.getDeviceTitle());
		}
		if (renders.isEmpty() || _item == null) {
			showToast(R.string.no_render_msg);
			return;
		}
		showChoice(R.string.pie_render_list, titles, -1, new OnChoiceListener() {
			@Override
			public void onChoice(final int position) {
				final PlayItem item = _item;
				final int pos = getPos(), duration = getDuration();
				onOperationClickListener(PlayerConst.TAG_PAUSE, null);
				Utility.runInBackgroundAsync(new Runnable() {
					public void run() {
						final boolean started = UpnpManager.getInstance().startRender(renders.get(position), item.videoPath, item.getTitle(), pos);
						Utility.runInUIThread(new Runnable() {
							public void run() {
								if (!started) {
									showToast(R.string.renderer_connect_err);
									return;
								}
								Intent intent = new Intent(getContext(), RenderControlActivity.class);
								intent.putExtra("playlist", getActivity().getPlaylist());
								intent.putExtra("duration", duration);
								getContext().startActivity(intent);
							}
						});
					}
				});
			}
		});
	}

	private void setPaused(boolean paused) {
		_paused = paused;
		ObserverManager.getInstance().notify("notify_playstate_changed", null, !paused);
		sendPlayEvent(PlayerConst.EVENT_PLAYERSTATECHANGED, paused ? PlayerConst.EVENT_MEDIA_PAUSE : PlayerConst.EVENT_MEDIA_PLAY);
	}

	private void sendPlayEvent(int arg1, int arg2) {
		Message msg = new Message();
		msg.arg1 = arg1;
		msg.arg2 = arg2;
		ObserverManager.getInstance().notify("notify_playevent", null, msg);
	}

	/**
	 * The fast forward/back step: a share of the duration, or seconds, by the settings.
	 */
	private int getSeekInterval() {
		boolean byPercent = Setting.getConfigBoolean("FastByChoice", true);
		String[] values = getResources().getStringArray(byPercent ? R.array.setting_interval : R.array.setting_interval_seconds);
		int scale = Integer.parseInt(values[Math.max(0, Math.min(Setting.getPlayInterval(), values.length - 1))]);
		if (byPercent)
			return (int) (getDuration() * (scale == 0 ? 5 : scale) / 100.0);
		return (scale == 0 ? 5 : scale) * 1000;
	}

	private void showOperationList(final int index) {
		final int[] operations = Setting.getPlayerOperationList();
		showChoiceView(R.string.player_longclick_tip, new OperationListAdapter(operations, operations[index]), new OnChoiceListener() {
			@Override
			public void onChoice(int position) {
				int tag = operations[position];
				operations[position] = operations[index];
				operations[index] = tag;
				Setting.setPlayerOperationList(operations);
			}
		});
	}

	private ArrayList<String> titles(int[] resIds) {
		ArrayList<String> titles = new ArrayList<String>();
		for (int id : resIds)
			titles.add(getContext().getString(id));
		return titles;
	}

	private void showChoice(int titleId, ArrayList<String> titles, int selected, OnChoiceListener listener) {
		showChoiceView(titleId, new ChoiceverticalviewAdapter(null, titles, selected), listener);
	}

	/**
	 * A titled list over the player's right side (choiceverticalview_layout); a choice closes it.
	 */
	private void showChoiceView(int titleId, ListAdapter adapter, final OnChoiceListener listener) {
		dismissChoiceView();
		_choiceView = LayoutInflater.from(getContext()).inflate(R.layout.choiceverticalview_layout, this, false);
		((TextView) _choiceView.findViewById(R.id.ChoiceVerticalViewTitle)).setText(titleId);
		ListView list = (ListView) _choiceView.findViewById(R.id.ChoiceVerticalViewListView);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dismissChoiceView();
				listener.onChoice(position);
			}
		});
		addView(_choiceView);
	}

	private void dismissChoiceView() {
		if (_choiceView != null)
			removeView(_choiceView);
		_choiceView = null;
	}

	@Override
	protected void onDetachedFromWindow() {
		_handler.removeCallbacksAndMessages(null);
		_gesture.cannelThread();
		super.onDetachedFromWindow();
	}
}
