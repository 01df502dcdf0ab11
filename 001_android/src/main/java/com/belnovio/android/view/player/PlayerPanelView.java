package com.belnovio.android.view.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belnovio.android.R;
import com.belnovio.android.adapter.OperationListAdapter;
import com.belnovio.android.model.PlayItem;
import com.belnovio.android.player.PlayerConst;
import com.belnovio.android.setting.Setting;
import com.belnovio.android.util.MRObserver;
import com.belnovio.android.util.ObserverManager;

/**
 * The player's controls (playerpanelview_layout): back and title on top; progress, play/pause,
 * four operation buttons (the first four of Setting.getPlayerOperationList, a long press opens
 * the list to change one), play list and settings below; a lock button at the side, the only
 * control shown while locked. Each button hands its tag to the controller. The panel hides itself
 * five seconds after it is shown or used; a tap on the player shows or hides it.
 */
public class PlayerPanelView extends RelativeLayout implements View.OnClickListener, View.OnLongClickListener, MRObserver {
	private static final int DISMISS_DELAY = 5000;
	private static final int[] OPERATION_BUTTONS = { R.id.PlayerOperationButton1, R.id.PlayerOperationButton2, R.id.PlayerOperationButton3,
			R.id.PlayerOperationButton4 };
	private Controller _controller = null;
	private PlayerProgressView _progressView;
	private View _topView, _bottomView, _lockButton;
	private ImageButton _playButton;
	private TextView _titleView;
	private boolean _showing = true;
	/** On a renderer's control screen, which handles only play, back and the seeks. */
	private boolean _render = false;
	private final Runnable _dismiss = new Runnable() {
		@Override
		public void run() {
			show(false);
		}
	};

	public PlayerPanelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		LayoutInflater.from(getContext()).inflate(R.layout.playerpanelview_layout, this, true);
		_topView = findViewById(R.id.TopView);
		_bottomView = findViewById(R.id.PlayerBottomUnlockedView);
		_progressView = (PlayerProgressView) findViewById(R.id.PlayerProgressView);
		_titleView = (TextView) findViewById(R.id.TitleTextView);
		_playButton = (ImageButton) findViewById(R.id.PlayButton);
		_lockButton = findViewById(R.id.LockImageButton);
		int[] ids = { R.id.PlayButton, R.id.BackImageButton, R.id.PlayListImageButton, R.id.SettingImageButton, R.id.LockImageButton };
		int[] tags = { 1000, 1014, 1012, 1011, 1008 };
		for (int i = 0; i < ids.length; i++) {
			View button = findViewById(ids[i]);
			button.setTag(tags[i]);
			button.setOnClickListener(this);
		}
		for (int id : OPERATION_BUTTONS) {
			findViewById(id).setOnClickListener(this);
			findViewById(id).setOnLongClickListener(this);
		}
		setOperations(Setting.getPlayerOperationList());
	}

	private void setOperations(int[] operations) {
		for (int i = 0; i < OPERATION_BUTTONS.length; i++) {
			ImageButton button = (ImageButton) findViewById(OPERATION_BUTTONS[i]);
			int tag = i < operations.length ? operations[i] : 0;
			button.setTag(tag);
			button.setImageResource(OperationListAdapter.getIconResIdByTag(tag));
			button.setVisibility(tag == 0 || _render && tag != PlayerConst.TAG_FASTBACK && tag != PlayerConst.TAG_FASTFORWARD ? View.GONE : View.VISIBLE);
		}
	}

	public void onAttachedToController(Controller controller) {
		_controller = controller;
		_progressView.onAttachedToController(controller);
		_render = controller.isRender();
		if (_render) {
			setOperations(Setting.getPlayerOperationList());
			findViewById(R.id.PlayListImageButton).setVisibility(View.GONE);
			findViewById(R.id.SettingImageButton).setVisibility(View.GONE);
		}
	}

	public void onPlayerReady(PlayItem item) {
		if (item != null)
			_titleView.setText(item.getTitle());
		setPlaying(_controller != null && _controller.isPlaying());
		_progressView.onPlayerReady();
		show(true);
	}

	public PlayerProgressView getPlayerProgressView() {
		return _progressView;
	}

	public void handleTouchEvent() {
		show(!_showing);
	}

	public void resetDismiss() {
		removeCallbacks(_dismiss);
		if (_showing)
			postDelayed(_dismiss, DISMISS_DELAY);
	}

	public boolean isShowing() {
		return _showing;
	}

	public void show(boolean show) {
		_showing = show;
		boolean locked = _controller != null && _controller.isLocked();
		_topView.setVisibility(show && !locked ? View.VISIBLE : View.GONE);
		_bottomView.setVisibility(show && !locked ? View.VISIBLE : View.GONE);
		_lockButton.setVisibility(show && !_render ? View.VISIBLE : View.GONE);
		_lockButton.setSelected(locked);
		resetDismiss();
	}

	private void setPlaying(boolean playing) {
		_playButton.setImageResource(playing ? R.drawable.player_btn_stop : R.drawable.player_btn_play);
	}

	@Override
	public void onClick(View v) {
		if (_controller == null)
			return;
		int tag = (Integer) v.getTag();
		if (v == _playButton)
			tag = _controller.isPlaying() ? 1001 : 1000;
		_controller.onOperationClickListener(tag, null);
		show(true);
	}

	@Override
	public boolean onLongClick(View v) {
		for (int i = 0; _controller != null && i < OPERATION_BUTTONS.length; i++) {
			if (v.getId() == OPERATION_BUTTONS[i])
				_controller.onOperationClickListener(PlayerConst.TAG_LONGCLICK, i);
		}
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		ObserverManager.getInstance().addObserver("notify_playstate_changed", this);
		ObserverManager.getInstance().addObserver("notify_playeroperationlist_changed", this);
	}

	@Override
	protected void onDetachedFromWindow() {
		ObserverManager.getInstance().removeObserver(this);
		removeCallbacks(_dismiss);
		super.onDetachedFromWindow();
	}

	@Override
	public void notify(String name, Object sender, Object data) {
		if (name.equals("notify_playstate_changed") && data instanceof Boolean)
			setPlaying((Boolean) data);
		else if (name.equals("notify_playeroperationlist_changed") && data instanceof int[])
			setOperations((int[]) data);
	}
}
