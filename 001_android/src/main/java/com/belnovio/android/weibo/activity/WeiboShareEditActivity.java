/*
 * Shows an editor for composing a Weibo post, repost, comment or reply, and sends the text when
 * the top bar's done button is pressed. The layout is set in onCreate, but fields are read from
 * the intent and listeners attached only in initView, which runs shortly after the window
 * attaches. Sending shows a spinner whose visibility also serves as the busy flag. Results arrive
 * through two callback pairs: ShareCallback for provider shares, and IWeiboVideoCallback for
 * SinaWeiboVideo calls, whose context is the action type.
 */
package com.belnovio.android.weibo.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnovio.android.MRUtility;
import com.belnovio.android.R;
import com.belnovio.android.activity.MRBaseActivity;
import com.belnovio.android.share.ShareCallback;
import com.belnovio.android.share.ShareProvider;
import com.belnovio.android.share.ShareProviderFactory;
import com.belnovio.android.util.AnalyticsHelper;
import com.belnovio.android.util.Utility;
import com.belnovio.android.view.widget.MRTopBar;
import com.belnovio.android.weibo.IWeiboVideoCallback;
import com.belnovio.android.weibo.SinaWeiboVideo;

import java.io.File;

public class WeiboShareEditActivity extends MRBaseActivity implements ShareCallback, IWeiboVideoCallback{
	public final int WEIBO_MAX_LENGTH = 140;
	private String _accountType = null;
	private String _weiboMessage = null;
	private EditText _ediText = null;
	private TextView _remainInputCountText = null;
	private String _imgPath = null;
	private View _sendingView = null;
	private boolean _isCaputre = false;
	/**
	 * Action type chooses hint, send route and result messages: 1001 post, 1002 repost, 1003
	 * comment, 1004 reply to a comment; it defaults to 1001 when the intent has no value.
	 */
	private int _weiboActionType = 1001;
	private long _weiboId;
	private long _commentId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.weiboshareedit_activity);
        
        _sendingView = findViewById(R.id.SendingLayout);
        
   }
    @Override
    protected void onDestroy() {
    	// Detaches this activity from SinaWeiboVideo's callbacks. A captured image file is deleted
    	// only when the intent marked it as a capture.
    	SinaWeiboVideo.getInstance().removeIWeiboVideoCallback(this);
    	_accountType = null;
    	_weiboMessage = null;
    	_ediText = null;
    	_remainInputCountText = null;
    	if(_isCaputre && Utility.isFileExists(_imgPath))
    		Utility.deleteFile(new File(_imgPath));
    	_imgPath = null;
    	_sendingView = null;
    	super.onDestroy();
    }
    @Override
    public void finish() {
    	// _ediText stays null until initView has run, so an early finish skips hiding the
    	// keyboard.
    	if(_ediText != null){
	    	InputMethodManager imm = (InputMethodManager) _ediText.getContext().getSystemService( Context.INPUT_METHOD_SERVICE );
	    	imm.hideSoftInputFromWindow( _ediText.getWindowToken(), 0); 
    	}
    	super.finish();
    }
    @Override
    public void onAttachedToWindow() {
    	super.onAttachedToWindow();
    	// initView is delayed 50 ms, so until then the intent fields and the done button's
    	// listener are unset.
    	Handler handler = new Handler();
    	handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				initView();
			}
		}, 50);
    }
    // CJK characters count as one each, other characters count as one per two
    public int getLength(CharSequence s) {
        if(s == null)
        	return 0;

        // len counts CJK-block characters; noChar counts the rest, which are paired and rounded
        // up. For "abc中": noChar 3, len 1, n 1, m 1, result 3.
        int len = 0; 
        int noChar = 0; 
        // Leading and trailing whitespace is trimmed, so it doesn't count toward the limit.
        String ss = s.toString().trim(); 
        for (int i = 0; i < ss.length(); i++) { 
            boolean flag = isChinese(ss.charAt(i)); 
            if (!flag) { 
                   noChar++;
            } else { 
                len++; 
            } 
        } 
        int n = noChar / 2; 
        int m = noChar % 2;
        len =  m == 0 ? len + n : len + (n + 1);
        return len;
    }
    private void initView(){
    	Intent intent =  getIntent();
    	_accountType = intent.getStringExtra("accountType");
    	_weiboMessage = intent.getStringExtra("message");
    	if(intent.hasExtra("imgPath"))
    		_imgPath = intent.getStringExtra("imgPath");
    	if(intent.hasExtra("isCapture"))
    		_isCaputre = intent.getBooleanExtra("isCapture", false);
    	if(intent.hasExtra("weiboActionType"))
    		_weiboActionType = intent.getIntExtra("weiboActionType", 1001);
    	if(intent.hasExtra("weiboId"))
    		_weiboId = intent.getLongExtra("weiboId", 0);
    	if(intent.hasExtra("commentId"))
    		_commentId = intent.getLongExtra("commentId", 0);
    	initTopBar();
    	_ediText = (EditText)findViewById(R.id.EditText);
    	_remainInputCountText = (TextView)findViewById(R.id.remainInputCount);
    	_ediText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				int len = getLength(s);
				// The done button is enabled while remain is 0 or more and disabled once it goes
				// negative; for 141 CJK characters, remain is -1, shown in red.
				int remain = WEIBO_MAX_LENGTH - len;
				if(remain >= 0){
					if(!getCustomTopBar().getRightView().isEnabled())
						getCustomTopBar().getRightView().setEnabled(true);
				}else if(getCustomTopBar().getRightView().isEnabled())
					getCustomTopBar().getRightView().setEnabled(false);
				_remainInputCountText.setText(String.valueOf(remain));
				_remainInputCountText.setTextColor(getResources().getColor(remain >= 0 ? R.color.color_gray : R.color.color_red));
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
    	int hintId = 0;
    	// Types outside 1001 to 1004 leave hintId at 0, so no hint is set.
    	if(_weiboActionType == 1001)
    		hintId = R.string.weibopost_emtpy;
    	else if(_weiboActionType == 1002)
    		hintId = R.string.weiborepost_emtpy;
    	else if(_weiboActionType == 1004 || _weiboActionType == 1003)
    		hintId = R.string.weibocomment_emtpy;
    	if(hintId != 0)
    		_ediText.setHint(hintId);
    	// cut the message at the last mention or space until it fits
    	while(getLength(_weiboMessage) > 140){
    		int atIndex = _weiboMessage.lastIndexOf("@");
    		int spaceIndex = _weiboMessage.lastIndexOf(" ");
    		int index = Math.max(atIndex, spaceIndex);
    		if(index <= 0)
    			index = _weiboMessage.length() - 10;
    		_weiboMessage = _weiboMessage.substring(0, index);
    	}
    	_ediText.setText(_weiboMessage == null ? "" : _weiboMessage);
    	// The cursor is placed at the start, ahead of the prefilled text.
    	_ediText.setSelection(0);
    	InputMethodManager imm = (InputMethodManager) _ediText.getContext().getSystemService( Context.INPUT_METHOD_SERVICE );
    	imm.showSoftInput(_ediText, InputMethodManager.SHOW_FORCED);  
    	// The thumbnail is hidden when no image path exists on disk.
    	if(Utility.isFileExists(_imgPath))
    		((ImageView)findViewById(R.id.thumbnail)).setImageURI(Uri.parse(_imgPath));
    	else ((ImageView)findViewById(R.id.thumbnail)).setVisibility(View.GONE);
    }
    private void initTopBar(){
    	MRTopBar topBar = getCustomTopBar();
    	String accountName = null;
    	// The title is the provider account's nickname, or a default string when there is no
    	// provider, account or nickname.
    	ShareProvider provider = ShareProviderFactory.getInstance(_accountType);
    	if(provider != null && provider.getAccount() != null)
    		accountName = provider.getAccount().nickName;
    	accountName = Utility.stringIsEmpty(accountName) ? getString(R.string.weibo_shareeditor_defaul_ttile) : accountName;
    	setTitle(accountName);
    	topBar.changeRightBtnLayout(LayoutInflater.from(this), R.layout.topbarview_done, new OnClickListener() {
				@Override
				public void onClick(View v) {
					// A null _ediText means initView hasn't run. A visible sending view means a
					// send is already pending, so repeat taps are ignored.
					if(_ediText == null || isSending())return;
					if(!Utility.checkRealNetwork()){
						MRUtility.showNetworkInfo(false);
						return;
					}
			    	InputMethodManager imm = (InputMethodManager) _ediText.getContext().getSystemService( Context.INPUT_METHOD_SERVICE );
			    	imm.hideSoftInputFromWindow( _ediText.getWindowToken(), 0); 
					// The sending view stays visible until a success or failure callback hides it.
					showSendingView(true);
					String userWriteString = _ediText.getText().toString();
					ShareProvider provider = ShareProviderFactory.getInstance(_accountType);
					if(provider != null){
						AnalyticsHelper.onEvent(WeiboShareEditActivity.this, "Share", String.format("发送%s微博", provider.getName()));
						// A post on any account type other than "1" goes through the provider,
						// with ShareCallback results. Account "1" and the other three action types
						// go through SinaWeiboVideo, which gets the action type back as the
						// callback context.
						if(_weiboActionType == 1001){
							if(!_accountType.equals("1"))
								provider.shareMessage(userWriteString, _imgPath, WeiboShareEditActivity.this, 0);
							else SinaWeiboVideo.getInstance().post(userWriteString, _imgPath, WeiboShareEditActivity.this, _weiboActionType);
						}else if(_weiboActionType == 1002){
							SinaWeiboVideo.getInstance().repost(userWriteString, _weiboId, WeiboShareEditActivity.this, _weiboActionType);
						}else if(_weiboActionType == 1003){
							SinaWeiboVideo.getInstance().commentTo(userWriteString, _weiboId, WeiboShareEditActivity.this, _weiboActionType);
						}else if(_weiboActionType == 1004){
							SinaWeiboVideo.getInstance().replyComment(userWriteString, _weiboId, _commentId, WeiboShareEditActivity.this, _weiboActionType);
						}
					}
				}
		});
    	topBar.getLeftView().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
    /**
     * Counts ideographs, general and CJK punctuation, and half- and full-width forms as "Chinese",
     * each weighing one unit in getLength.
     */
    private boolean isChinese(char c)
    { 
     Character.UnicodeBlock ub = Character.UnicodeBlock.of(c);
     return ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
    		 || ub == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
    		 || ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
    		 || ub == Character.UnicodeBlock.GENERAL_PUNCTUATION
    		 || ub == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
    		 || ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS;
    }
    private void showSendingView(final boolean show){
    	Utility.runInUIThread(new Runnable(){
			@Override
			public void run() {
				if(_sendingView != null){
					_sendingView.setVisibility(show ? View.VISIBLE : View.GONE);
					if(show){
						// The loading animation repeats indefinitely until clearAnimation is
						// called when hiding.
						Animation anim = AnimationUtils.loadAnimation(WeiboShareEditActivity.this, R.animator.popup_loading);
						LinearInterpolator lir = new LinearInterpolator(); 
						anim.setInterpolator(lir);
						anim.setRepeatCount(Animation.INFINITE);
						_sendingView.findViewById(R.id.Sending).startAnimation(anim);
					}else _sendingView.findViewById(R.id.Sending).clearAnimation();
				}
			}
		});
    }
    private boolean isSending(){
    	// Visibility doubles as the in-flight flag checked by the done button.
    	return _sendingView != null && _sendingView.getVisibility() == View.VISIBLE;
    }
	@Override
	public void onShareSuccess(String accountType) {
		showMessage(getString(R.string.weibo_sendsuccess_msg), Gravity.BOTTOM);
		showSendingView(false);
		finish();
	}
	@Override
	public void onShareFailed(String accountType, String errorMsg) {
		Utility.LogD("Debug", "onShareFailed: " + errorMsg);
		showMessage(getString(R.string.weibo_senderror_msg), Gravity.BOTTOM);
		showSendingView(false);	
	}
	@Override
	public void onSuccess(Object result, Object context) {
		// Results that arrive after destruction are ignored.
		if(isDestoryed())return;
		// context is the action type passed to SinaWeiboVideo. Posts and reposts share one
		// message, and comments and replies share another.
		if((Integer)context == 1001 ||
				(Integer)context == 1002)
			showMessage(getString(R.string.weibo_repostsuccess_msg), Gravity.BOTTOM);
		else if((Integer)context == 1003 ||
				(Integer)context == 1004)
			showMessage(getString(R.string.weibo_commentsuccess_msg), Gravity.BOTTOM);
		showSendingView(false);
		finish();
	}
	@Override
	public void onFailed(Object context) {
		if(isDestoryed())return;
		// Same mapping as onSuccess. The editor stays open after failure so the text is kept.
		if((Integer)context == 1001 ||
				(Integer)context == 1002)
			showMessage(getString(R.string.weibo_reposterror_msg), Gravity.BOTTOM);
		else if((Integer)context == 1003 ||
				(Integer)context == 1004)
			showMessage(getString(R.string.weibo_commenterror_msg), Gravity.BOTTOM);
		showSendingView(false);
	}
}
