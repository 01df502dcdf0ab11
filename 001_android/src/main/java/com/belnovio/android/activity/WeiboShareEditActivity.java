/*
 * Lets the user edit a share message and optional image before sending it through the
 * ShareProvider chosen by the accountType extra. Views are filled 50 ms after the window attaches,
 * not in onCreate. A text watcher keeps a remaining-count label and the Done button's enabled
 * state in line with a 140-unit limit. The provider reports back through the ShareCallback
 * methods, which show a toast and close the activity on success.
 */
package com.belnovio.android.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belnovio.android.R;
import com.belnovio.android.share.ShareCallback;
import com.belnovio.android.share.ShareProvider;
import com.belnovio.android.share.ShareProviderFactory;
import com.belnovio.android.util.Utility;
import com.belnovio.android.view.widget.MRTopBar;

import java.io.File;
import java.lang.Character.UnicodeBlock;

public class WeiboShareEditActivity extends MRBaseActivity implements ShareCallback{

	public final int WEIBO_MAX_LENGTH = 140;
	private String _accountType = null;
	private String _weiboMessage = null;
	private Bitmap _weiboImgBitmap = null;
	private Toast _toast = null;
	private EditText _ediText = null;
	private TextView _remainInputCountText = null;
	private String _imgPath = null;
	/**
	 * Set from the isCapture extra; when it is true, onDestroy deletes the image at _imgPath.
	 */
	private boolean _isCaputre = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weiboshareedit_activity);
	}
	@Override
	protected void onDestroy() {
		_accountType = null;
		_weiboMessage = null;
		_toast = null;
		_ediText = null;
		_remainInputCountText = null;
		if(_weiboImgBitmap != null)
		{
			_weiboImgBitmap.recycle();
			_weiboImgBitmap = null;
		}
		if(_isCaputre && Utility.isFileExists(_imgPath))
			Utility.deleteFile(new File(_imgPath));
		_imgPath = null;
		super.onDestroy();
	}
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		Handler handler = new Handler();
		// Extras and views are read 50 ms after attach, so _ediText and the other view fields stay
		// null until initView runs.
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				initView();
			}
		}, 50);
	}
	private void initView()
	{
		Intent intent = getIntent();
		_accountType = intent.getStringExtra("accountType");
		_weiboMessage = intent.getStringExtra("message");
		if(intent.hasExtra("imgPath"))
			_imgPath = intent.getStringExtra("imgPath");
		if(intent.hasExtra("isCapture"))
			_isCaputre = intent.getBooleanExtra("isCapture", false);
		initTopBar();
		_ediText = (EditText)findViewById(R.id.EditText);
		_remainInputCountText = (TextView)findViewById(R.id.remainInputCount);
		// The watcher is added before the setText below, so the initial message is counted and the
		// label and Done button start in the right state.
		_ediText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// CJK characters count as one, any two other characters count as one
				int len = 0;
				int noChar = 0;
				int hasChar = 0;
				// Leading and trailing whitespace is trimmed, so it costs nothing.
				String ss = s.toString().trim();
				for (int i = 0; i < ss.length(); i++) {
					boolean flag = isChinese(ss.charAt(i));
					if (!flag)
						noChar++;
					else
						hasChar++;
				}
				// Non-CJK characters cost half each, rounded up. For example, "ab中" gives noChar 2
				// and hasChar 1, so len = 1 + 1 = 2, while "abc中" gives n 1 and m 1, so len = 1 +
				// 1 + 1 = 3.
				int n = (int) (noChar / 2);
				int m = noChar % 2;
				if(m == 0)
					len = hasChar + n;
				else
					len = hasChar + n + 1;
				int remain = WEIBO_MAX_LENGTH - len;
				// At exactly 140 units remain is 0 and Done stays enabled; one unit more disables
				// it and turns the count red.
				if (remain >= 0) {
					if(!getCustomTopBar().getRightView().isEnabled())
						getCustomTopBar().getRightView().setEnabled(true);
				}
				else
				{
					if(getCustomTopBar().getRightView().isEnabled())
						getCustomTopBar().getRightView().setEnabled(false);
				}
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
		// Falls back to a default tip string when the message extra is missing or empty, then
		// places the cursor at the end.
		_ediText.setText(Utility.stringIsEmpty(_weiboMessage) ? getString(R.string.weibo_shareeditor_defaul_tip) : _weiboMessage);
		_ediText.setSelection(_ediText.getText().length());
		_weiboImgBitmap = Utility.getBitmap(_imgPath);
		// When Utility.getBitmap returns null, the thumbnail is removed from the layout with GONE.
		if(_weiboImgBitmap != null)
		{
			((ImageView)findViewById(R.id.thumbnail)).setImageBitmap(_weiboImgBitmap);
		}
		else
		{
			((ImageView)findViewById(R.id.thumbnail)).setVisibility(View.GONE);
		}
	}
	private void initTopBar()
	{
		MRTopBar topBar = getCustomTopBar();
		String nickName = null;
		ShareProvider provider = ShareProviderFactory.getInstance(_accountType);
		// The title is the provider account's nickname. If there is no provider, no account or an
		// empty nickname, a default title string is used.
		if(provider != null && provider.getAccount() != null)
		{
			nickName = provider.getAccount().nickName;
		}
		if(Utility.stringIsEmpty(nickName))
			nickName = getString(R.string.weibo_shareeditor_defaul_ttile);
		setTitle(nickName);
		topBar.changeRightBtnLayout(LayoutInflater.from(this), R.layout.topbarview_done, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sending happens only when a message extra was supplied. The edited text is what
				// gets shared, with this activity as the callback.
				if(_weiboMessage != null)
				{
					String content = _ediText.getText().toString();
					ShareProvider provider = ShareProviderFactory.getInstance(_accountType);
					if(provider != null)
						provider.shareMessage(content, _imgPath, WeiboShareEditActivity.this,0);
						
				}
			}
		});
		topBar.getLeftView().setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						WeiboShareEditActivity.this.finish();
					}
				});
	}
	@Override
	public void showMessage(final String msg, final int gravity) {
		if (MainHandler != null)
			MainHandler.post(new Runnable() {
				@Override
				public void run() {
					// Any earlier toast is cancelled first, so at most one toast from this
					// activity is visible.
					if (_toast != null) {
						_toast.cancel();
						_toast = null;
					}
					_toast = Toast.makeText(WeiboShareEditActivity.this, msg, Toast.LENGTH_SHORT);
					if (gravity == Gravity.BOTTOM)
						_toast.setGravity(Gravity.BOTTOM, 0, gravity);
					else
						_toast.setGravity(Gravity.CENTER, 0, 0);
					_toast.show();
				}
			});
	}
	
	/**
	 * Treats CJK ideographs plus the general, CJK and half/full-width punctuation blocks as full
	 * units in the length count.
	 */
	private boolean isChinese(char c) {
		UnicodeBlock ub = UnicodeBlock.of(c);
		if (ub == UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
				|| ub == UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
				|| ub == UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
				|| ub == UnicodeBlock.GENERAL_PUNCTUATION
				|| ub == UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
				|| ub == UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS) {
			return true;
		}
		return false;
	}
	@Override
	public void onShareSuccess(String accountType) {
		showMessage(getString(R.string.weibo_sendsuccess_msg), Gravity.BOTTOM);
		// Closes the editor after a successful share; a failure only shows a toast and leaves the
		// text for another try.
		this.finish();
	}
	@Override
	public void onShareFailed(String accountType, String errorMsg) {
		Utility.LogD("Debug", "onShareFailed: " + errorMsg);
		showMessage(getString(R.string.weibo_senderror_msg), Gravity.BOTTOM);
	}

}
