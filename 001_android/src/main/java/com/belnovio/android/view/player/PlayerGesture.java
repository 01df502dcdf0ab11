package com.belnovio.android.view.player;

import android.content.Context;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch on the player: a tap shows or hides the panel, a double tap plays or pauses, a sideways
 * drag seeks (the screen's width is two minutes), an up or down drag changes the volume on the
 * right half and the brightness on the left half. A locked controller takes taps only.
 */
public class PlayerGesture extends GestureDetector.SimpleOnGestureListener {
	private static final int SEEK_RANGE = 120000;
	private final Controller _controller;
	private final GestureDetector _detector;
	private final Context _context;
	private int _width, _height;
	private int _mode = 0; // 0 none, 1 seek, 2 volume or brightness
	private int _seekStart = 0;
	private float _stepped = 0;

	public PlayerGesture(Context context, Controller controller) {
		_context = context;
		_controller = controller;
		_detector = new GestureDetector(context, this);
	}

	public boolean onTouchEvent(View view, MotionEvent event) {
		_width = view != null ? view.getWidth() : _context.getResources().getDisplayMetrics().widthPixels;
		_height = view != null ? view.getHeight() : _context.getResources().getDisplayMetrics().heightPixels;
		boolean ret = _detector.onTouchEvent(event);
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
			_mode = 0;
		return ret;
	}

	/**
	 * Drops the detector's pending tap and long-press messages.
	 */
	public void cannelThread() {
		long now = SystemClock.uptimeMillis();
		MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0);
		_detector.onTouchEvent(cancel);
		cancel.recycle();
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		_controller.handleTouchEvent();
		return true;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		if (!_controller.isLocked())
			_controller.onOperationClickListener(_controller.isPlaying() ? 1001 : 1000, null);
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if (_controller.isLocked() || e1 == null || _width == 0 || _height == 0)
			return false;
		float dx = e2.getX() - e1.getX(), dy = e2.getY() - e1.getY();
		if (_mode == 0) {
			_mode = Math.abs(dx) > Math.abs(dy) ? 1 : 2;
			_seekStart = _controller.getPos();
			_stepped = 0;
		}
		if (_mode == 1) {
			int pos = Math.max(0, Math.min(_seekStart + (int) (dx * SEEK_RANGE / _width), _controller.getDuration()));
			_controller.seek(pos);
		} else {
			// One step for each tenth of the height dragged, up raising the value.
			int steps = (int) (-dy * 10 / _height - _stepped);
			if (steps != 0) {
				_stepped += steps;
				if (e1.getX() > _width / 2)
					_controller.updateVolume(steps);
				else
					_controller.updateBright(steps);
			}
		}
		return true;
	}
}
