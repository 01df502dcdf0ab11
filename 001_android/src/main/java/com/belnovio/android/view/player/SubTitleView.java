/*
 * Shows one subtitle line over the player and clears it after a given time. setSubTitle posts the
 * trimmed text to the view's thread and starts a countdown held in _f_hide_subtitle. A single
 * Timer, created on the first call, lowers that value by 1000 every second under a lock on the
 * view and posts a clear when it reaches zero. Each later call with a positive duration restarts
 * the countdown, and detaching cancels the timer.
 */
package com.belnovio.android.view.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belnovio.android.R;
import com.belnovio.android.setting.Setting;
import com.belnovio.android.util.Utility;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Hover Subtitle 
 *
 */
public class SubTitleView extends RelativeLayout {
	private TextView _subTitleTextView = null;
	private int _f_hide_subtitle = 0;
	private Timer _subtitleDismissTimer=null;
	public SubTitleView(Context context) {
		super(context);
	}
	public SubTitleView(Context context, AttributeSet attr) {
		super(context, attr);
	}
	public SubTitleView(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		_subTitleTextView = (TextView)findViewById(R.id.SubTitleTextView);
		if(_subTitleTextView != null){
			int _fontsize = Setting.getPlayFontSize();
			// A stored size of zero or less keeps the size from the layout.
			if(_fontsize > 0){
				_subTitleTextView.setTextSize(_fontsize);
			}
		}
		super.onFinishInflate();
	}
	
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The text view is looked up again because onDetachedFromWindow clears the field.
		_subTitleTextView = (TextView)findViewById(R.id.SubTitleTextView);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		_subTitleTextView = null;
		if(_subtitleDismissTimer != null){
			_subtitleDismissTimer.cancel();
			_subtitleDismissTimer.purge();
			_subtitleDismissTimer = null;
		}
		super.onDetachedFromWindow();
	}
	/**
	 * clear subtitles manual
	 */
	public void clearSubTitle(){
		if(_subTitleTextView != null)
			_subTitleTextView.setText("");
	}
	/**
	 * Show the subtitle, and start a timer to hide subtitle after baseduration.
	 * @baseduration : ms
	 * @subtitle
	 */
	public void setSubTitle(int baseduration,String subtitle){
		if(_subTitleTextView != null){
			if(!Utility.stringIsEmpty(subtitle)){
				try{
					final String sz_text = subtitle.trim();
					int f_duration = baseduration;
					// post queues the text change on the view's UI thread, whatever thread called
					// setSubTitle.
					post(new Runnable() {
						@Override
						public void run() {
							if(_subTitleTextView != null)
								_subTitleTextView.setText(sz_text);
						}
					});
					
					// A non-positive duration leaves the current countdown running. For example,
					// 2500 ms ticks to 1500, then 500, then -500, clearing the text about three
					// seconds later.
					if(f_duration > 0)
						synchronized(this){ _f_hide_subtitle = f_duration; }
					// counts down once per second and clears the text when the time is up
					if(_subtitleDismissTimer == null){
						// The timer is created once and reused, so later calls only reset the
						// countdown.
						_subtitleDismissTimer = new Timer();
						_subtitleDismissTimer.schedule(new TimerTask(){
							@Override
							public void run() {
								synchronized(SubTitleView.this){
								if(_f_hide_subtitle > 0){
									_f_hide_subtitle -= 1000;
									if ( _f_hide_subtitle <= 0){
										post(new Runnable(){
											@Override
											public void run() {
												if(_subTitleTextView != null)
													_subTitleTextView.setText("");
											}
										});
									}
								}
								}
							}
						},1000,1000);
					}
					
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
	}
}
