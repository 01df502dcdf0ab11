package com.belnovio.android.view.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belnovio.android.R;
import com.belnovio.android.util.Utility;

/**
 * Progress bar with position and duration (its children PlayseekBar, PositionTextView and
 * DurationTextView). Once the player is ready it reads the controller every half second; a drag
 * of the bar seeks when it is let go.
 */
public class PlayerProgressView extends RelativeLayout implements SeekBar.OnSeekBarChangeListener {
	private Controller _controller = null;
	private SeekBar _seekBar;
	private TextView _positionView, _durationView;
	private boolean _tracking = false;
	private final Runnable _update = new Runnable() {
		@Override
		public void run() {
			if (_controller == null)
				return;
			int duration = _controller.getDuration();
			_seekBar.setMax(duration);
			_durationView.setText(getTimeString(duration));
			if (!_tracking)
				setProgress(_controller.getPos());
			postDelayed(this, 500);
		}
	};

	public PlayerProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		_seekBar = (SeekBar) findViewById(R.id.PlayseekBar);
		_positionView = (TextView) findViewById(R.id.PositionTextView);
		_durationView = (TextView) findViewById(R.id.DurationTextView);
		_seekBar.setOnSeekBarChangeListener(this);
	}

	public void onAttachedToController(Controller controller) {
		_controller = controller;
	}

	public void onPlayerReady() {
		removeCallbacks(_update);
		post(_update);
	}

	public void setProgress(int pos) {
		_seekBar.setProgress(pos);
		_positionView.setText(getTimeString(pos));
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(_update);
		super.onDetachedFromWindow();
	}

	/**
	 * ms as m:ss, or h:mm:ss from one hour on.
	 */
	private static String getTimeString(int ms) {
		return Utility.getTimeString(Math.max(ms, 0) / 1000);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser)
			_positionView.setText(getTimeString(progress));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		_tracking = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		_tracking = false;
		if (_controller != null)
			_controller.seek(seekBar.getProgress());
	}
}
