/*
 * Runs a capture-mode overlay for the video player. It plays a shutter sound and a white flash
 * when attached, keeps its own play and step buttons in step with the player through
 * PlayerController and ObserverManager notifications, and lets the user place text labels in a
 * container. On save or share it draws the controller view into a bitmap. Saving writes the bitmap
 * once a notify_setcapturepath_end notification carries a folder, which this view posts to itself
 * when the configured folder exists, and otherwise opens FileExplorerActivity; sharing writes a
 * temporary PNG and opens a share chooser. Build instances with create so _controller is set
 * before attach; detaching unregisters the observer and nulls every reference, so later callbacks
 * find nulls and skip their work.
 */
package com.belnovio.android.view.player;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belnovio.android.MRUtility;
import com.belnovio.android.R;
import com.belnovio.android.activity.FileExplorerActivity;
import com.belnovio.android.model.Downloading;
import com.belnovio.android.model.PlayItem;
import com.belnovio.android.player.BasePlayer;
import com.belnovio.android.player.PlayerConst;
import com.belnovio.android.setting.Setting;
import com.belnovio.android.util.MRObserver;
import com.belnovio.android.util.ObserverManager;
import com.belnovio.android.util.Utility;
import com.belnovio.android.view.ShareMethodChoiceView;
import com.belnovio.android.view.widget.MRActionView;
import com.belnovio.android.view.widget.MyDialog;

import java.io.File;
import java.io.IOException;

public class CaptureView extends RelativeLayout implements MediaPlayer.OnErrorListener , MediaPlayer.OnCompletionListener, MRObserver {
	private PlayerProgressView  _progressView; 
	private TextView _capture_donetip = null;
	private ImageButton _playImageButton, _seekImageButton;
	private View _editView, _topView, _bottomView;
	private RelativeLayout _textViewContainer;
	
	private PlayerController _controller = null;
	/**
	 * Remembers whether stepping is allowed, which is false while the current item is still
	 * downloading, so a later "not playing" notification re-enables the seek button only when this
	 * is true.
	 */
	private boolean _stepEnabled = true;
	/**
	 * Set at once by showPanelView, even while a hide animation is still running.
	 */
	private boolean _isShowing = true;
	/**
	 * Highest tag given to a text label so far. New labels take the next value, so tags in
	 * _textViewContainer are unique and increase; after two labels it is 2 and the next edit
	 * session uses tag 3.
	 */
	private int _maxTag = 0;
	/**
	 * Snapshot of the controller view taken on save or share. Each write path recycles it and sets
	 * it to null after writing.
	 */
	private Bitmap _cacheBitmap;
	/**
	 * Written only in onTouchEvent: reset on a down event and counted on each move.
	 */
	private int _moveTimes = 0;
	private Point _startPoint = null;
	
	
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		if(!hasWindowFocus){
			if(_controller != null && _controller.getPlayerView() != null){
				_controller.getPlayerView().addCaptureImageView();
			}
		}else{
			if(_controller != null && _controller.isPlaying() && _controller.getPlayerView() != null){
				_controller.getPlayerView().removeCaptureImageView();
			}
		}
		super.onWindowFocusChanged(hasWindowFocus);
	}

	public CaptureView(Context context) {
		super(context);
	}
	
	public CaptureView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CaptureView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		// Skipped in the layout editor. The play and step buttons carry PlayerConst tags that
		// their shared listener forwards unchanged to onOperationClickListener.
		if(!isInEditMode()){
			_capture_donetip = (TextView)findViewById(R.id.capture_donetip);
			ViewCLickListener viewClickListener = new ViewCLickListener();
			findViewById(R.id.CaptureViewBack).setOnClickListener(viewClickListener);
			findViewById(R.id.CaptureTipsLayout).setOnClickListener(viewClickListener);
			_playImageButton = (ImageButton)findViewById(R.id.PlayImageButton);
			_playImageButton.setImageResource(R.drawable.player_btn_play);
			_playImageButton.setTag(Integer.valueOf(PlayerConst.TAG_PLAY));
			_seekImageButton = (ImageButton)findViewById(R.id.SeekImageButton);
			_seekImageButton.setTag(Integer.valueOf(PlayerConst.TAG_STEP));
			_progressView = (PlayerProgressView)findViewById(R.id.ProgressView);
			_editView = (View)findViewById(R.id.EditView);
			_textViewContainer = (RelativeLayout)findViewById(R.id.TextViewContainer);
			_topView = findViewById(R.id.CaptureTopView);
			_bottomView = findViewById(R.id.CaptureBottomView);
			// Registration happens at inflate but removal happens only on detach, so a view that
			// is inflated and never attached stays registered.
			ObserverManager.getInstance().addObserver("notify_playstate_changed", this);
			ObserverManager.getInstance().addObserver("notify_setcapturepath_end", this);
			View.OnClickListener functionClickListener = new View.OnClickListener() {
				
				@Override
				public void onClick(final View view) {
					if(_controller != null){
						// Removal of the capture image view is deferred 50 ms, and _controller is
						// checked again because the view may have been detached in the meantime.
						_controller.postDelayed(new Runnable(){
							public void run() {
								if(_controller != null && _controller.getPlayerView() != null){
									_controller.getPlayerView().removeCaptureImageView();
								}
								
							}}, 50);
						showSaveSuccessView(false);
						Object tag = view.getTag();
						if(tag != null && tag instanceof Integer){
							_controller.onOperationClickListener((Integer)tag, null);
						}
					}
				}
			};
			_playImageButton.setOnClickListener(functionClickListener);
			_seekImageButton.setOnClickListener(functionClickListener);
			findViewById(R.id.SaveImageButton).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					if(_controller != null && _playImageButton != null){
						// The tag is TAG_PAUSE only while playing (see notify), so sending it
						// pauses playback before the frame is captured.
						if((Integer)_playImageButton.getTag() == PlayerConst.TAG_PAUSE){
							_controller.onOperationClickListener((Integer)_playImageButton.getTag(), null);
						}
						functionButtonClick(view, R.string.controlpanel_videoShorts_save);
					}
				}
				
			});
			findViewById(R.id.AddTextImageButton).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// Opens an empty editor with a tag one past _maxTag. No label has that tag, so
					// the clear button starts disabled, and the label is created only when
					// hiddenEditView confirms.
					showEditView("",_maxTag + 1);
				}
			});
			findViewById(R.id.ShareButton).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					if(_controller != null && _playImageButton != null){
						if((Integer)_playImageButton.getTag() == PlayerConst.TAG_PAUSE){
							_controller.onOperationClickListener((Integer)_playImageButton.getTag(), null);
						}
						functionButtonClick(view, R.string.sharesource_choice_title);
					}
				}
			});
			// These empty listeners make both bars clickable, so taps on them are consumed there
			// and do not reach this view's onTouchEvent or the gesture handler.
			_topView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {}
			});
			_bottomView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {}
			});
			attachEventToEditView();
		}
		super.onFinishInflate();
	}
	
	public static CaptureView create(Context context, PlayerController controller){
		// _controller is assigned only after inflation, so onFinishInflate runs with it null. That
		// works because the listeners read _controller when they are clicked, not when they are
		// set.
		CaptureView captureView = (CaptureView)LayoutInflater.from(context).inflate(R.layout.captureview_layout, null);
		captureView._controller = controller;
		return captureView;
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if(!isInEditMode()){
			// The white background is cleared after 300 ms, giving a flash that goes with the
			// shutter sound.
			findViewById(R.id.CaptureViewLayout).setBackgroundResource(R.color.color_white);
			BasePlayer player = null;
			if(_controller != null){
				player = _controller.getPlayer();
				if(player != null && player._videosurface != null) {
					Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.contorlpanel_short_anim);
					player._videosurface.startAnimation(anim);
				}
			}
			try{
		        // MediaPlayer.create can return null. This view is registered as both completion
		        // and error listener, so those callbacks release the player. Any exception is
		        // ignored, so a failed sound does not block capture.
		        MediaPlayer mp = MediaPlayer.create(getContext(), R.raw.camera_click);
		        if(mp != null){
		            mp.start();
		            mp.setOnCompletionListener(this);
		            mp.setOnErrorListener(this);
		        }
			}catch(Exception ex){
				
			}
			Runnable clearBgRunnable = new Runnable(){
				public void run() {
					findViewById(R.id.CaptureViewLayout).setBackgroundResource(0);
				}};
			this.postDelayed(clearBgRunnable, 300);
			if(_progressView != null && _controller != null) {
				_progressView.onAttachedToController(_controller);
				_progressView.onPlayerReady();
			}
			if(_controller != null && _controller.getCurrentPlayItem() != null){
				// Stepping is disabled while the current item is still downloading.
				setStepEnabled(!_controller.getCurrentPlayItem().isDownloading());
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		ObserverManager.getInstance().removeObserver(this);
		if(_controller != null && _controller.getPlayerView() != null){
			_controller.getPlayerView().removeCaptureImageView();
		}
		// Nulling these references makes posted runnables and notifications that arrive after
		// detach fail their null checks and return.
		_capture_donetip = null;
		_controller = null;
		_playImageButton = null;
		_seekImageButton = null;
		_progressView = null;
		_editView = null;
		_textViewContainer = null;
		_topView = null;
		_bottomView = null;
		super.onDetachedFromWindow();
	}

	private void attachEventToEditView(){
		if(_editView != null){
			_editView.findViewById(R.id.EditLeftView).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					hiddenEditView(false);
				}
			});
			_editView.findViewById(R.id.EditRightView).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					hiddenEditView(true);
				}
			});
			// The confirm button starts disabled, and the text watcher below enables it only while
			// the text is non-empty.
			_editView.findViewById(R.id.EditRightView).setEnabled(false);
			_editView.findViewById(R.id.EditClearView).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// After confirmation the text is emptied and the edit is confirmed. In
					// hiddenEditView an empty text with an existing label removes that label.
					new MyDialog(v.getContext()).setTitle(R.string.player_capturetext_delete_title).setMessage(R.string.player_capturetext_delete_msg).setNegativeButton(R.string.cancel,null)
					.setPositiveButton(R.string.ok, new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if(_editView != null){
								EditText editText = (EditText)_editView.findViewById(R.id.EditTextView);
								if(editText != null){
									editText.setText("");
								}
								hiddenEditView(true);
							}
						}
					}).create(null).show();

				}
			});
			EditText editText = (EditText)_editView.findViewById(R.id.EditTextView);
			editText.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					if(_editView != null){						
						_editView.findViewById(R.id.EditRightView).setEnabled(s.length() > 0);
					}
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {}
			});
		}
			
	}
	
	public void setStepEnabled(boolean enabled){
		// The flag is stored even when the button is not yet bound, so notify can honour it later.
		_stepEnabled = enabled;
		if(_seekImageButton != null){
			_seekImageButton.setEnabled(enabled);
		}
	}
	
	public boolean isShowing() {
		return _isShowing;
	}
	
	/**
	 * Slides run for 100 ms, each by the bar's own height. Hiding sets GONE only when the
	 * animation ends, or at once without animation. clearAnimation stops any running slide before
	 * the new one starts.
	 */
	public void showPanelView(final boolean show, boolean animation) {
		_isShowing = show;
		if(show){
			if(_topView != null){
				_topView.clearAnimation();
				_topView.setVisibility(View.VISIBLE);
				if(animation){
					TranslateAnimation anim = new TranslateAnimation(0, 0, -_topView.getHeight(), 0);
					anim.setDuration(100);
					_topView.startAnimation(anim);
				}
			}
			if(_bottomView != null){
				_bottomView.clearAnimation();
				_bottomView.setVisibility(View.VISIBLE);
				if(animation){
					TranslateAnimation anim = new TranslateAnimation(0, 0, _bottomView.getHeight(), 0);
					anim.setDuration(100);
					_bottomView.startAnimation(anim);
				}
			}
		}else{
			// Hiding takes every label out of edit mode. The cast assumes each child of the
			// container is a PlayerTextView.
			if(_textViewContainer != null){
				for(int i = 0;i < _textViewContainer.getChildCount();i++){
					PlayerTextView textView = (PlayerTextView)_textViewContainer.getChildAt(i);
					textView.setIsEditing(false);
				}
			}
			if(_topView != null){
				_topView.clearAnimation();
				
				if(animation){
					TranslateAnimation anim = new TranslateAnimation(0, 0, 0, -_topView.getHeight());
					anim.setDuration(100);
					anim.setAnimationListener(new Animation.AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {}
						
						@Override
						public void onAnimationRepeat(Animation animation) {}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							_topView.setVisibility(View.GONE);
						}
					});
					_topView.startAnimation(anim);
				}else{
					_topView.setVisibility(View.GONE);
				}
			}
			if(_bottomView != null){
				_bottomView.clearAnimation();
				if(animation){
					TranslateAnimation anim = new TranslateAnimation(0, 0, 0, _bottomView.getHeight());
					anim.setDuration(100);
					anim.setAnimationListener(new Animation.AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {}
						
						@Override
						public void onAnimationRepeat(Animation animation) {}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							_bottomView.setVisibility(View.GONE);
						}
					});
					_bottomView.startAnimation(anim);
				}else{
					_bottomView.setVisibility(View.GONE);
				}
			}
		}
	}
	
	/**
	 * The tag stored on the EditText records which label the session edits. The clear button is
	 * enabled only if a label with that tag already exists. text must be non-null because
	 * setSelection uses its length.
	 */
	public void showEditView(String text, int tag){
		if(_editView != null){
			_editView.setVisibility(View.VISIBLE);
			EditText editText = (EditText)_editView.findViewById(R.id.EditTextView);
			if(editText != null){
				editText.requestFocus();
				editText.setText(text);
				editText.setTag(tag);
				editText.setSelection(text.length());
				PlayerTextView textViewTag = (PlayerTextView)_textViewContainer.findViewWithTag(tag);
				_editView.findViewById(R.id.EditClearView).setEnabled(textViewTag != null);
			}
		}
	}
	
	/**
	 * On confirm there are four cases. No label with non-empty text creates a new label; an
	 * existing label with non-empty text updates it; an existing label with empty text removes it;
	 * no label with empty text does nothing. Example: _maxTag is 2 and the editor tag is 3 with
	 * text "Hi", so a new label tagged 3 is added and _maxTag becomes 3.
	 */
	private void hiddenEditView(boolean saveText){
		if(_editView != null){
			_editView.setVisibility(View.GONE);
			EditText editText = (EditText)_editView.findViewById(R.id.EditTextView);
			if(editText != null && _textViewContainer != null){
				editText.clearFocus();
				InputMethodManager inputMethodManager =(InputMethodManager)editText.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);  
				inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
				if(saveText){
					String text = editText.getText().toString();
					Object tag = editText.getTag();
					PlayerTextView textView = (PlayerTextView)_textViewContainer.findViewWithTag(tag);
					if(textView == null && text.length() > 0){
						// Only the newly added label stays in edit mode.
						for(int i = 0;i < _textViewContainer.getChildCount();i++){
							PlayerTextView textViewTag = (PlayerTextView)_textViewContainer.getChildAt(i);
							textViewTag.setIsEditing(false);
						}
						textView = (PlayerTextView)LayoutInflater.from(getContext()).inflate(R.layout.playertextview_layout, null);
						textView.setText(text);
						// When the editor was opened by AddTextImageButton, ++_maxTag equals the
						// editor tag, because that button passed _maxTag + 1.
						textView.setTag(++_maxTag);
						textView.setIsEditing(true);
						textView.addToView(_textViewContainer);
					}else if(textView != null){
						if(text.length() > 0){
							textView.setText(text);
						}else{
							_textViewContainer.removeView(textView);
						}
					}
				}
			}
		}
	}
	
	private String _iconPath;
	
	public void showSaveSuccessView(boolean visible){
		// The tip text is the description string followed by the capture path, converted by
		// MRUtility when needCovertPath says so.
		findViewById(R.id.CaptureTipsLayout).setVisibility(visible ? View.VISIBLE : View.GONE);
		if(visible){
			String path = Setting.getVideoCapturePath();
			if(_capture_donetip!=null)
				_capture_donetip.setText(this.getResources().getString(R.string.setting_videoCapture_desc) + (MRUtility.needCovertPath(path)?MRUtility.getCovertPath(path):path));
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		int x = (int)event.getX();
		int y = (int)event.getY();
		if(action == MotionEvent.ACTION_DOWN){
			showSaveSuccessView(false);
			_startPoint = new Point(x, y);
			_moveTimes = 0;
		}else {
			if(action == MotionEvent.ACTION_MOVE){
				_moveTimes ++;
			}else if(action == MotionEvent.ACTION_UP){
				_startPoint = null;
			}else{
				_startPoint = null;
			}
		}
		if(_controller != null && _controller.getPlayerGesture() != null){
			_controller.getPlayerGesture().onTouchEvent(this, event);
		}
		return true;
	}	
	
	private void functionButtonClick(View view, int resourceId){
		// The string resource id serves only as the action key here.
		switch (resourceId) {
		case R.string.controlpanel_videoShorts_save:// 保存
			if(_controller != null && _controller.getPlayerView() != null) {
				_controller.getPlayerView().addCaptureImageView();
				// Panels are hidden without animation, so they are GONE before the posted runnable
				// draws the controller and are left out of the image.
				showPanelView(false, false);
				showSaveSuccessView(false);
				
				Utility.postInUIThread(new Runnable() {
					
					@Override
					public void run() {
						if(_controller != null && _controller.getPlayerView() != null) {
							// ARGB_8888 uses 4 bytes per pixel, so a 1920x1080 controller gives a
							// bitmap of about 8.3 MB.
							_cacheBitmap = Bitmap.createBitmap(_controller.getWidth(), _controller.getHeight(), Bitmap.Config.ARGB_8888);
							_controller.draw(new Canvas(_cacheBitmap));
						}else{
							return;
						}
						if(_cacheBitmap != null){
							String path = Setting.getVideoCapturePath();
							boolean capturepathexit = false;
							// When the configured folder exists, this view notifies itself and
							// notify writes the file. Otherwise FileExplorerActivity opens and the
							// bitmap stays in _cacheBitmap for a later notify_setcapturepath_end.
							if (!Utility.stringIsEmpty(path)) {
								File savefilepath = new File(path);
								if (savefilepath.exists()
										&& savefilepath.isDirectory()) {
									capturepathexit = true;
									ObserverManager
											.getInstance()
											.notify(
													"notify_setcapturepath_end",
													null, path);
								}
							}
							if (!capturepathexit) {
								Intent intent = new Intent(getContext(),
										FileExplorerActivity.class);
								getContext().startActivity(intent);
							}
						}
					}
				}, 10);
			}

			break;
		case R.string.sharesource_choice_title:// 分享
			if(_controller != null && _controller.getPlayerView() != null) {
				_controller.getPlayerView().addCaptureImageView();
				showPanelView(false, false);
				showSaveSuccessView(false);
				
				Utility.postInUIThread(new Runnable() {
					
					@Override
					public void run() {
						if(_controller != null && _controller.getPlayerView() != null) {
							_cacheBitmap = Bitmap.createBitmap(_controller.getWidth(), _controller.getHeight(), Bitmap.Config.ARGB_8888);
							_controller.draw(new Canvas(_cacheBitmap));
						}else{
							return;
						}
						if(_cacheBitmap != null){
							// The temporary file goes in the external storage root. The
							// millisecond timestamp gives each share its own file name.
							String iconPath = Environment.getExternalStorageDirectory().getAbsolutePath();
							if (!iconPath.endsWith("/"))
								iconPath += "/";
							iconPath += "moli_capture_temp_path_" + System.currentTimeMillis() + ".png";
							try {
								if(Utility.saveBitmap(_cacheBitmap, iconPath)){
									String shared_url = "";
									String title = _controller.getCurrentPlayItemTitle();
									PlayItem item = _controller.getCurrentPlayItem();
									// The Download branch is tested first and uses the referrer
									// unless dlType is 2 or the referrer is empty. Http items
									// outside the excluded subtypes use pageUrl. Live items fill
									// the {0} placeholder of the configured template with the
									// encoded title and add a leading space. Cloud storage items
									// share no link.
									if(item != null){
										if(item.playItemType == PlayItem.PlayItemType.Download){
											Downloading downloading = Downloading.getDownloadingById(item.downloadId);
											if(downloading != null && downloading.dlType != 2 && !TextUtils.isEmpty(downloading.referrer)){
												shared_url = downloading.referrer;
											}
										}else if(item.playItemType == PlayItem.PlayItemType.Http 
												&& item.playItemSubType != PlayItem.PlayItemSubType.CloudStorage
												&& item.playItemSubType != PlayItem.PlayItemSubType.Live
												&& item.playItemSubType != PlayItem.PlayItemSubType.Upnp
												&& item.playItemSubType != PlayItem.PlayItemSubType.Samba){
											if(!TextUtils.isEmpty(item.pageUrl)){
												shared_url = item.pageUrl;
											}
										}else if(item.playItemSubType == PlayItem.PlayItemSubType.Live)//直播
										{
											String broadcastLink = Setting.getOnlineConfig("SHARE_BROADCAST", "http://share.example/j.html?p={0} http://link.example/live");
											String link = broadcastLink.replace(
													"{0}",
													Utility.encode(item.title));
											shared_url =" " + link;
											
										}else if(item.playItemSubType == PlayItem.PlayItemSubType.CloudStorage){
											shared_url ="";
											// 网盘不分享网址，只分享视频名称
										}
									}
									// The chooser is shown only when saveBitmap returns true. The
									// title is passed even when shared_url stays empty.
									ShareMethodChoiceView shareMethodChoiceView = new ShareMethodChoiceView(getContext(), title, shared_url, iconPath, true);
									MRActionView actionView = new MRActionView(getContext(), shareMethodChoiceView, MRActionView.MRActionViewStyle.Bottom);
									shareMethodChoiceView.setParentView(actionView);
									actionView.show();
								}
							} catch (IOException e) {
								Toast.makeText(getContext(), e.toString(), Toast.LENGTH_SHORT).show();
							}
							
							// The bitmap is recycled whether or not the save succeeded. A write
							// that returns false shows nothing.
							if(_cacheBitmap != null){
								_cacheBitmap.recycle();
								_cacheBitmap = null;
							}
						}
					}
				}, 10);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if(mp != null){
			mp.release();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if(mp != null){
			mp.release();
		}
		// Returning false tells MediaPlayer the error was not handled.
		return false;
	}

	@Override
	public void notify(String notifyType, Object object, Object param) {
		// A true param shows the stop icon, tags the button TAG_PAUSE and disables stepping. A
		// false param shows the play icon, tags TAG_PLAY and re-enables stepping only if
		// _stepEnabled allows it.
		if(notifyType.endsWith("notify_playstate_changed") && param != null && _playImageButton != null){
			Boolean isPlaying = (Boolean)param; 
			if(isPlaying){
				if(_playImageButton != null){
					_playImageButton.setImageResource(R.drawable.player_btn_stop);
					_playImageButton.setTag(Integer.valueOf(PlayerConst.TAG_PAUSE));
				}
				if(_seekImageButton != null){
					_seekImageButton.setEnabled(false);
				}
			}else{
				if(_playImageButton != null){
					_playImageButton.setImageResource(R.drawable.player_btn_play);
					_playImageButton.setTag(Integer.valueOf(PlayerConst.TAG_PLAY));
				}
				if(_seekImageButton != null && _stepEnabled){
					_seekImageButton.setEnabled(true);
				}
			}
		}else if(notifyType.equals("notify_setcapturepath_end") && param != null && param instanceof String && _controller != null){
			String path = (String)param;
			// The name gets a millisecond timestamp, so repeated saves do not overwrite each
			// other. _iconPath is kept so a tap on the tip can open the file.
			_iconPath = Utility.combinePath(path,"moli-" + String.valueOf(System.currentTimeMillis()) +".png");
			boolean result = false;
			try {
				if(_cacheBitmap != null){
					if(Utility.saveBitmap(_cacheBitmap, _iconPath)){
						result = true;
					}
				}
			} catch (Exception e) {
				Toast.makeText(getContext(), e.toString(), Toast.LENGTH_SHORT).show();
			}
			// The bitmap is recycled whether or not the write worked. The tip appears only after a
			// successful write.
			if(_cacheBitmap != null){
				_cacheBitmap.recycle();
				_cacheBitmap = null;
			}
			if(result){
				showSaveSuccessView(true);
			}
		}
	}
	
	/**
	 * Back dismisses the capture view at once when no labels exist, and otherwise asks for
	 * confirmation first. Tapping the tip opens _iconPath as an image, and a failure to start a
	 * viewer is swallowed.
	 */
	class ViewCLickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.CaptureViewBack:{
				if(_controller != null){
					if(_textViewContainer == null || _textViewContainer.getChildCount() <= 0){
						_controller.dismissCaptureView();
					}else{
						MyDialog dialog = new MyDialog(getContext())
								.setTitle(R.string.player_capture_quit_title)
								.setMessage(R.string.player_capture_quit_msg)
								.setNegativeButton(R.string.cancel, null)
								.setPositiveButton(R.string.ok,
										new View.OnClickListener() {											
											@Override
											public void onClick(View v) {												
												_controller.dismissCaptureView();
											}
										});
						dialog.create(null).show();
					}
				}
			}				
				break;
			case R.id.CaptureTipsLayout:
				Uri uri = Uri.parse("file://" + _iconPath);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.setDataAndType(uri,"image/*");
				try{
					getContext().startActivity(intent);
				}catch(Exception ex){
				}
				break;
			default:
				break;
			}
		}
		
	}
}
