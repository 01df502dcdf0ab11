/*
 * A player settings panel that pairs a left menu list (video, audio, subtitle) with a right
 * function list whose adapter and rows are rebuilt each time a menu entry is chosen. A single
 * footer slider is shared by the video and audio pages and drives brightness or volume depending
 * on the tag set by the page that built it. create() inflates the layout, which runs
 * onFinishInflate to find the child views and wire listeners, then sets decode and aspect state
 * before initSettingView, because the video page reads that state when it is built. Row clicks
 * become PlayerConst tags passed to the PlayerController, which usually also closes the panel.
 * While attached, the view observes volume notifications to keep the audio slider in sync.
 */
package com.belnovio.android.view.player;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.WrapperListAdapter;

import com.belnovio.android.R;
import com.belnovio.android.activity.SettingActivity;
import com.belnovio.android.adapter.SettingViewAudioListAdapter;
import com.belnovio.android.adapter.SettingViewGridAdaper;
import com.belnovio.android.adapter.SettingViewMenuAdapter;
import com.belnovio.android.player.PlayerConst;
import com.belnovio.android.util.MRObserver;
import com.belnovio.android.util.ObserverManager;
import com.belnovio.android.util.Utility;
import com.belnovio.android.view.widget.BounceListView;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Player Setting View
 * @note This is a custom view: use a delegate to PlayerController to process all actions, include UI events.
 *
 */
public class SettingView extends RelativeLayout implements MRObserver {
	private BounceListView _functionListView = null;
	private BounceListView _menuListView = null;
	private View _footerView = null;
	private SeekBar _seekBar = null;
	private PlayerController _controller = null;
	private ImageView _iconLeft = null;
	private ImageView _iconRight = null;
	private LinearLayout _arrowLayout = null;
	private boolean _softDecode = false;
	private int _videoaspect = 0;
	private String _audiotrack = "";
	private String _channel = "";
	
	/**
	 * Tag for current menuTitle.
	 */
	private int _currentMenuId = 0;
	
	public SettingView(Context context) {
		super(context);
	}
	public SettingView(Context context, AttributeSet attr) {
		super(context, attr);
	}
	public SettingView(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
	}
	
	@Override
	protected void onFinishInflate() {
		if(!this.isInEditMode()){
			// A zero-length alpha animation from 1 to 0 with fillAfter makes the background
			// transparent at once and keeps it that way.
			startBackgroundAlpUpAnima(1.0f, 0f, 0, 0, true);
			
			_menuListView = (BounceListView)findViewById(R.id.menuListView);
			_functionListView = (BounceListView)findViewById(R.id.functionListView);		
			// The footer is inflated without a parent; initSettingView adds it to the function
			// list as a footer.
			_footerView = LayoutInflater.from(getContext()).inflate(R.layout.settingview_function_footerview, null, false);
			_seekBar = (SeekBar)_footerView.findViewById(R.id.SeekBar);
			_iconLeft = (ImageView)_footerView.findViewById(R.id.IconDefault);
			_iconRight = (ImageView)_footerView.findViewById(R.id.IconBecomeGig);		
			_arrowLayout = (LinearLayout)findViewById(R.id.arrowLayout);
			// attatchEventListener dereferences the menu list and the settingviewcancel view
			// without null checks, so the layout must contain both.
			attatchEventListener(_menuListView,_functionListView);
		}
		super.onFinishInflate();
	}
	/**
	 * Decode and aspect must be set before initSettingView, which builds the video page from them.
	 * Channel and track are assigned afterwards because they are read only when the audio page is
	 * built on a later menu click.
	 */
	public static SettingView create(PlayerController controller, Context context, boolean softDecode, int videoaspect, String audioChannel, String audioTrack){
		// The cast requires the root of settingview_layout to be a SettingView.
		SettingView settingView = (SettingView)LayoutInflater.from(context).inflate(R.layout.settingview_layout, null);
		settingView.setSoftDecode(softDecode);
		settingView.setVideoaspect(videoaspect);
		settingView.initSettingView(controller);
		settingView._channel = audioChannel;
		settingView._audiotrack = audioTrack;
		return 	settingView;
	}
	
	/**
	 * Bind data, set PlayerController 
	 * 
	 * @param controller
	 */
	public void initSettingView(PlayerController controller){
		_controller = controller;
		//初始化listview
		int[] titleIds = {R.string.local_video_title_default,R.string.settingview_audio_title,R.string.settingview_subtitle_title};
		if(_menuListView != null){
			_menuListView.setAdapter(new SettingViewMenuAdapter(titleIds, 0));
		}
		// The footer-count check keeps a second initSettingView call from adding the slider footer
		// twice.
		if(_functionListView != null && _footerView != null && _functionListView.getFooterViewsCount()==0){
			_functionListView.addFooterView(_footerView);
		}
		
		// The panel always opens on the video page.
		initFuncitonListViewByMenuTitleId(R.string.local_video_title_default);
	}
	
	/**
	 * 背景透明度动画效果
	 * @param fromAlpha
	 * @param toAlpha
	 * @param duration
	 * @param repeatCount
	 * @param fillAfter
	 */
	public void startBackgroundAlpUpAnima(float fromAlpha, float toAlpha, int duration, int repeatCount,boolean fillAfter){
		View backgroundLayout = findViewById(R.id.SettingviewLayout);
		if(backgroundLayout != null){
			AlphaAnimation backgroundAni = new AlphaAnimation(fromAlpha, toAlpha);
			backgroundAni.setDuration(duration);
			backgroundAni.setRepeatCount(repeatCount);
			backgroundAni.setFillAfter(fillAfter);
			backgroundLayout.startAnimation(backgroundAni);
		}
	}
	/**
	 * Returns null if the layout has no SettingviewLayout view, and the cast requires it to be a
	 * LinearLayout.
	 */
	public LinearLayout getBackgroundLayout(){
		return (LinearLayout)findViewById(R.id.SettingviewLayout);
	}
	
	
	/**
	 * Switches on string resource ids, so each case must match a title id used by the menu
	 * adapter. Each page case records _currentMenuId, which notify and the slider tag depend on.
	 * The menu_more case leaves it unchanged.
	 */
	private void initFuncitonListViewByMenuTitleId(int MenuTitleId){
		//刷新右边的listview
		switch (MenuTitleId) {
			case R.string.local_video_title_default:
				//设置界面-视频功能
				{
					_currentMenuId = R.string.local_video_title_default;
					
					// Each row is a map with "drawable" and "title" keys holding resource ids.
					ArrayList<ConcurrentHashMap<String, Integer>> dataList = new ArrayList<ConcurrentHashMap<String, Integer>>();
					
					ConcurrentHashMap<String, Integer> map0 = new ConcurrentHashMap<String, Integer>();
					map0.put("drawable", R.drawable.player_btn_speed);
					map0.put("title", R.string.settingview_functiontitle_playspeed);
					dataList.add(map0);
					
					ConcurrentHashMap<String, Integer> map1 = new ConcurrentHashMap<String, Integer>();
					// Aspect 1 picks the default frame icon, 3 the full icon, and 2 the stretch
					// icon. Any other value, including the initial 0, stores 0 as the drawable id.
					int aspectresid = 0;
					if(_videoaspect == 1){
						aspectresid = R.drawable.player_btn_settingframedefault;
					}else if(_videoaspect == 3){
						aspectresid = R.drawable.player_btn_settingframefull;
					}else if(_videoaspect == 2){
						aspectresid = R.drawable.player_btn_settingframestretch;
					}
					map1.put("drawable", aspectresid);
					map1.put("title", R.string.settingview_functiontitle_frameratio);
					dataList.add(map1);
					
					ConcurrentHashMap<String, Integer> map2 = new ConcurrentHashMap<String, Integer>();
					int resid = 0;
					if(_softDecode){
						resid = R.drawable.player_btn_decoding_s;
					}else{
						resid = R.drawable.player_btn_decoding_h;
					}
					map2.put("drawable", resid);
					map2.put("title", R.string.settingview_functiontitle_switchdecoding);
					dataList.add(map2);
					
					ConcurrentHashMap<String, Integer> map3 = new ConcurrentHashMap<String, Integer>();
					map3.put("drawable", R.drawable.player_btn_screenshot);
					map3.put("title", R.string.settingview_functiontitle_capture);
					dataList.add(map3);
					
					ConcurrentHashMap<String, Integer> map4 = new ConcurrentHashMap<String, Integer>();
					map4.put("drawable", R.drawable.player_btn_render_settingview);
					map4.put("title", R.string.settingview_functiontitle_pushtorender);
					dataList.add(map4);
					
					if(_functionListView != null){
						SettingViewGridAdaper adapter = new SettingViewGridAdaper();
						_functionListView.setAdapter(adapter);
						// Item clicks are cleared because the grid adapter reports taps through
						// the OnClickListener below. That listener expects the tapped view's tag
						// to be an Integer title id.
						_functionListView.setOnItemClickListener(null);//清除item listener
						adapter.setData(dataList);
						adapter.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Object o = v.getTag();
								if (o != null && o instanceof Integer) {
									int titleid = (Integer)o;
									functionItemClick(titleid);
								}
							}
						});
					}
					
					// The tag tells SeekBarChangeListener to route drags to brightness. Max and
					// progress are reset from the brightness controller so the slider matches the
					// current level.
					if(_seekBar != null){
						_seekBar.setTag(R.string.local_video_title_default);	
						_seekBar.setMax(BrightnessManagerController.getInstance().getMaxBrigthenss());
						_seekBar.setProgress(BrightnessManagerController.getInstance().getCurrentBrigthenss());
					}
					if(_iconLeft != null){
						_iconLeft.setImageResource(R.drawable.btn_setting_video_brightness_low);
					}
					if(_iconRight != null){
						_iconRight.setImageResource(R.drawable.btn_setting_video_brightness_high);
					}
					
					// The footer is shown again here because the subtitle page hides it.
					if(_footerView != null){
						_footerView.setVisibility(View.VISIBLE);
					}
				}
				break;
			case R.string.settingview_audio_title:
				//设置界面-音乐功能
				{
					_currentMenuId = R.string.settingview_audio_title;
					
					// Values are Object because titles here are strings and one row also carries a
					// Boolean and a listener.
					ArrayList<ConcurrentHashMap<String, Object>> arrayList = new ArrayList<ConcurrentHashMap<String,Object>>();
					
					ConcurrentHashMap<String, Object> map0 = new ConcurrentHashMap<String, Object>();
					map0.put("drawable", R.drawable.player_btn_audiochanle);
					// An empty channel name falls back to the stereo label. The track row below
					// does the same with the default-track label.
					map0.put("title", Utility.stringIsEmpty(_channel)?getContext().getString(R.string.audio_stereo):_channel);
					arrayList.add(map0);
					
					ConcurrentHashMap<String, Object> map1 = new ConcurrentHashMap<String, Object>();
					map1.put("drawable", R.drawable.player_btn_audiotrack);
					map1.put("title", Utility.stringIsEmpty(_audiotrack)?getContext().getString(R.string.audiotrack_default_title):_audiotrack);
					arrayList.add(map1);
					
					ConcurrentHashMap<String, Object> map2 = new ConcurrentHashMap<String, Object>();
					map2.put("drawable", R.drawable.player_btn_playinbackground);
					map2.put("title", getContext().getString(R.string.setting_playinbackground_title));
					map2.put("rightIcon", R.drawable.icon_switch);
					// _controller is dereferenced without a check, so initSettingView must have
					// been given a non-null controller before the audio page is built.
					map2.put("rightIconSelected", _controller.isSupportBackground());
					// Toggles background play, then refreshes row index 2, this row, with the
					// controller's new state. getAdapter returns a WrapperListAdapter once a
					// footer is added, so the audio adapter is unwrapped first.
					map2.put("rightIconListener", new OnClickListener() {
						@Override
						public void onClick(View v) {
							if(_controller != null){
								_controller.onOperationClickListener(PlayerConst.TAG_PLAYINBACKGROUND,null);
								ListAdapter curr = _functionListView.getAdapter();
								if(curr instanceof WrapperListAdapter){
									curr = ((WrapperListAdapter)curr).getWrappedAdapter();
								}
								if(curr instanceof SettingViewAudioListAdapter){
									((SettingViewAudioListAdapter)curr).setData(2, "rightIconSelected", _controller.isSupportBackground());
								}
							}
						}
					});
					arrayList.add(map2);
					
					
					if(_functionListView != null){
						SettingViewAudioListAdapter adapter = new SettingViewAudioListAdapter();
						_functionListView.setAdapter(adapter);
						adapter.setData(arrayList);
						// Unlike the grid pages, the audio list uses item clicks.
						// functionItemClick matches its rows by drawable id rather than title id.
						_functionListView.setOnItemClickListener(new BounceListViewOnItemClickListener(_functionListView.getId()));
					}
					// Tagging the slider with the audio id switches its drags to volume. It also
					// lets notify update the slider while this page is shown.
					if(_seekBar != null){
						_seekBar.setTag(R.string.settingview_audio_title);	
						_seekBar.setMax(AudioManagerController.getInstance().getMaxVolume());
						_seekBar.setProgress(AudioManagerController.getInstance().getCurrentVolume());
					}
					if(_iconLeft != null){
						_iconLeft.setImageResource(R.drawable.btn_setting_sound_low);
					}
					if(_iconRight != null){
						_iconRight.setImageResource(R.drawable.btn_setting_sound_high);
					}
					
					if(_footerView != null){
						_footerView.setVisibility(View.VISIBLE);
					}
				}
				break;
			case R.string.settingview_subtitle_title:
				//设置界面-字幕功能
				{
					_currentMenuId = R.string.settingview_subtitle_title;
					
					ArrayList<ConcurrentHashMap<String, Integer>> subtitlesList = new ArrayList<ConcurrentHashMap<String, Integer>>();
					
					ConcurrentHashMap<String, Integer> subtitlesMap0 = new ConcurrentHashMap<String, Integer>();
					subtitlesMap0.put("drawable", R.drawable.player_btn_settingsubtitle);
					subtitlesMap0.put("title", R.string.settingview_subtitle_title);
					subtitlesList.add(subtitlesMap0);
					
					// The subtitle page has no slider, so the footer is hidden until another page
					// shows it again.
					if(_footerView != null){
						_footerView.setVisibility(View.GONE);
					}
					if(_functionListView != null){
						SettingViewGridAdaper adapter = new SettingViewGridAdaper();;
						_functionListView.setAdapter(adapter);
						_functionListView.setOnItemClickListener(null);//清除item listener
						adapter.setData(subtitlesList);
						
						adapter.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Object o = v.getTag();
								if (o != null && o instanceof Integer) {
									int titleid = (Integer)o;
									functionItemClick(titleid);
								}
							}
						});
					}
				}
				break;

			// Opens SettingActivity and closes the panel with false. This case is not among the
			// three titles given to the menu adapter in initSettingView.
			case R.string.menu_more:
				{
					Context context = getContext();
					if(context != null){
						Intent activity = new Intent(context,SettingActivity.class);
						context.startActivity(activity);
						if(_controller != null){	
							_controller.dismissSettingView(false);//关闭设置界面。。。直接进入设置界面
						}
					}
				}
				break;
				
			default:
				
				break;
		}
	}
	/**
	 * The cancel button closes the panel with true, unlike the false passed after a function is
	 * chosen.
	 */
	private void attatchEventListener(BounceListView menuListView,BounceListView functionListView){
		menuListView.setOnItemClickListener(new BounceListViewOnItemClickListener(menuListView.getId()));
		
		findViewById(R.id.settingviewcancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(_controller != null){
					_controller.dismissSettingView(true);
				}
			}
		});
		if(_seekBar != null){
			_seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener());
		}
		
	}
	/**
	 * One listener class serves both lists and branches on the list view id it was created with.
	 */
	class BounceListViewOnItemClickListener implements AdapterView.OnItemClickListener {
		private int _vid = 0;
		public BounceListViewOnItemClickListener(int vid){
			_vid = vid;
		}
		@Override
		public void onItemClick(AdapterView<?> bouncelistview, View itemview,int position, long id) {
			// Every item resolves to an Integer: a title id for the menu list, and an id matched in
			// functionItemClick for the function list. The slider footer has no item and is ignored.
			Object o =  bouncelistview.getItemAtPosition(position);
			if(!(o instanceof Integer)){
				return;
			}
			int i = (Integer)o;
			switch(_vid){
			case R.id.menuListView:{
					 if(_arrowLayout != null){
						 // Aligns the arrow with the tapped row. For example, a row with top 100
						 // and height 80 gives a top padding of 100 + (80 - 40) / 2 = 120.
						 int top = (itemview.getTop())+(itemview.getHeight()-40)/2;
						 _arrowLayout.setPadding(0, top, 0, 0);
					 }
					// The adapter marks the tapped position as selected before the right-hand list
					// is rebuilt for that title.
					SettingViewMenuAdapter adpter = (SettingViewMenuAdapter)_menuListView.getAdapter();
					adpter.setSelectTag(position);
					initFuncitonListViewByMenuTitleId(i);
				}
				break;
			case R.id.functionListView:{
					functionItemClick(i);
				}
				break;
			default:
				break;
			}
		}
	}
	/**
	 * Video and subtitle rows arrive as string ids, and audio rows arrive as drawable ids. Both
	 * groups forward the mapped tag and close the panel, while the background row stays open and
	 * refreshes its switch.
	 */
	private void functionItemClick(int functiontitleid){
			switch (functiontitleid) {
				case R.string.settingview_functiontitle_pushtorender:
				case R.string.settingview_functiontitle_switchdecoding:				
				case R.string.settingview_functiontitle_frameratio:
				case R.string.settingview_functiontitle_capture:
				case R.string.settingview_functiontitle_playspeed:
				case R.string.settingview_subtitle_title:{
					if(_controller != null){
						_controller.onOperationClickListener(getTagByTitleId(functiontitleid),null);
						_controller.dismissSettingView(false);//关闭设置界面
					}
				}
				break;
				case R.drawable.player_btn_audiotrack:
				case R.drawable.player_btn_audiochanle:{
					if(_controller != null){
						_controller.onOperationClickListener(getTagByTitleId(functiontitleid),null);
						_controller.dismissSettingView(false);//关闭设置界面
					}
				}	
				break;
				// Repeats the background toggle from the row's switch listener, so tapping the row
				// or the switch gives the same result.
				case R.drawable.player_btn_playinbackground:{
				 	if(_controller != null){
						_controller.onOperationClickListener(PlayerConst.TAG_PLAYINBACKGROUND,null);
						ListAdapter curr = _functionListView.getAdapter();
						if(curr instanceof WrapperListAdapter){
							curr = ((WrapperListAdapter)curr).getWrappedAdapter();
						}
						if(curr instanceof SettingViewAudioListAdapter){
							((SettingViewAudioListAdapter)curr).setData(2, "rightIconSelected", _controller.isSupportBackground());
						}
					}
				 }
				break;
				default:
				break;
			}
	}
	@Override
	protected void onAttachedToWindow() {
		// The observer is registered only while attached and removed in onDetachedFromWindow, so
		// notify stops once the view leaves the window.
		ObserverManager.getInstance().addObserver("notify_player_volume_changed", this);
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Detaching drops adapters, child references and the controller, and removes all children.
		// Nothing rebuilds them on re-attach because onFinishInflate does not run again.
		ObserverManager.getInstance().removeObserver(this);
		if(_functionListView != null){
			_functionListView.setAdapter(null);
			_functionListView = null;
		}
		if(_menuListView != null){
			_menuListView.setAdapter(null);
			_menuListView = null;
		}
		_footerView = null;
		_seekBar = null;
		_iconLeft = null;
		_iconRight = null;
		_arrowLayout = null;
		_controller = null;
		removeAllViews();
		super.onDetachedFromWindow();
	}
	class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
			// Only user drags are applied. When notify calls setProgress, fromUser is false, so
			// the new volume is not written back.
			if(fromUser){
				// The tag is set on both pages that show the footer. The unboxing assumes a page
				// has been built before the user drags the slider.
				int tag= (Integer) seekBar.getTag();
				switch(tag){
					case R.string.local_video_title_default:
					{
						BrightnessManagerController.getInstance().setBrightness(false,true, progress);
					}
					break;
					case R.string.settingview_audio_title:
					{
						AudioManagerController.getInstance().setVolume(progress);
					}
					break;
					default:
					break;
				}
			}
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
		
	}
	public void setSoftDecode(boolean softDecode){
		_softDecode = softDecode;
	}
	public void setVideoaspect(int videoaspect) {
		_videoaspect = videoaspect;
	}
	
	/**
	 * Maps a title or drawable id to a PlayerConst tag, for example the capture title to
	 * TAG_CAPTURE. Any id not listed returns 0.
	 */
	public int getTagByTitleId(int title){
		int tag=0;
		switch (title) {
		case R.string.settingview_functiontitle_pushtorender:
			tag=PlayerConst.TAG_RENDER;
			break;
		case R.string.settingview_functiontitle_capture:
			tag=PlayerConst.TAG_CAPTURE;
			break;
		case R.string.settingview_functiontitle_switchdecoding:
			tag=PlayerConst.TAG_SWITCHDECODING;
			break;
		case R.string.settingview_functiontitle_frameratio:
			tag=PlayerConst.TAG_FRAME;
			break;
		case R.string.settingview_functiontitle_playspeed:
			tag=PlayerConst.TAG_PLAYERSPEED;
			break;
		case R.string.settingview_subtitle_title:
			tag=PlayerConst.TAG_SWITCHVIDEOSUBTITLE;
			break;
			
		case R.drawable.player_btn_audiotrack:
			tag=PlayerConst.TAG_AUDIOTRACK;
			break;
		case R.drawable.player_btn_audiochanle:
			tag=PlayerConst.TAG_AUDIOCHANEL;
			break;
			
		default:
			break;
		}
		return tag;
	}
	@Override
	public void notify(String aName, Object anObject, Object aData) {
		// The slider is updated only while the audio page is current, so a volume change does not
		// overwrite the brightness slider on the video page. The notification object must be an
		// Integer.
		if(aName.equals("notify_player_volume_changed") && _seekBar!=null && _currentMenuId==R.string.settingview_audio_title){
			_seekBar.setProgress((Integer)anObject);
		}
				
	}
}
