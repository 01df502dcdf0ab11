/*
 * A share sheet that inflates sharechoiceview_layout and, once attached, fills its GridView with
 * six share targets, each held as a map of title and icon resource ids. A tapped cell's title id
 * is mapped to an account type string, which picks a ShareProvider from ShareProviderFactory.
 * Weixin and circle of friends share at once. The other targets open WeiboShareEditActivity when
 * authorized, or start binding the account and leave the sheet open. While attached the view
 * listens for "notify_shareaccount_changed", which opens the editor for a newly bound account and
 * dismisses the parent; detaching clears the fields and unregisters.
 */
package com.belnovio.android.view;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.belnovio.android.R;
import com.belnovio.android.activity.MRBaseActivity;
import com.belnovio.android.adapter.MRRecycleAdapter;
import com.belnovio.android.player.MediaInfo;
import com.belnovio.android.share.ShareProvider;
import com.belnovio.android.share.ShareProviderFactory;
import com.belnovio.android.util.MRObserver;
import com.belnovio.android.util.ObserverManager;
import com.belnovio.android.util.Utility;
import com.belnovio.android.view.widget.MRActionView;
import com.belnovio.android.view.widget.MRIconButton;
import com.belnovio.android.weibo.activity.WeiboShareEditActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class ShareMethodChoiceView extends LinearLayout implements MRObserver
{
	/**
	 * Sheet that holds this view; it is dismissed after a share starts or an account finishes
	 * binding, and is nulled on detach.
	 */
	private MRActionView _parentActionView = null;
	private String _shareTitle = null;
	private String _pageUrl = null;
	/**
	 * Image path, sent to the share editor and, only when _isCapture is true, to the Weixin
	 * shares.
	 */
	private String _shareImgPath = null;
	/**
	 * Last toast from showMessage, cancelled before a new one is shown so messages do not queue.
	 */
	private Toast _toast = null;
	/**
	 * Passed unchanged to the editor intent as "isCapture", and decides whether Weixin shares get
	 * an image.
	 */
	private boolean _isCapture;
	
	public ShareMethodChoiceView(Context context)
	{
		super(context);
		LayoutInflater.from(context).inflate( R.layout.sharechoiceview_layout, this, true );
	}
	
	public ShareMethodChoiceView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		LayoutInflater.from(context).inflate( R.layout.sharechoiceview_layout, this, true );
	}
	
	/* 分享网页 */
	public ShareMethodChoiceView(Context context, String shareTitle, String pageUrl, String shareImgPath, boolean BIsCaptureImg)
	{
		super(context);
		_shareTitle = shareTitle;
		_pageUrl = pageUrl;
		_isCapture = BIsCaptureImg;
		_shareImgPath = shareImgPath;
		LayoutInflater.from(context).inflate( R.layout.sharechoiceview_layout, this, true );
	}
	
	/* 分享图片 */
	public ShareMethodChoiceView(Context context, String shareTitle, String shareImgPath, boolean BIsCaptureImg)
	{
		super(context);
		_shareTitle = shareTitle;
		_isCapture = BIsCaptureImg;
		_shareImgPath = shareImgPath;
		LayoutInflater.from(context).inflate( R.layout.sharechoiceview_layout, this, true );
	}
	
	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
	}
	
	public void setParentView(MRActionView parentActionView)
	{
		_parentActionView = parentActionView;
	}
	
	@Override
	protected void onAttachedToWindow() {
		// The grid is built only outside edit mode, so a layout preview shows just the inflated
		// layout.
		if (!this.isInEditMode())
			initView();			
		// Paired with removeObserver in onDetachedFromWindow, so the view gets notifications only
		// while it is on screen.
		ObserverManager.getInstance().addObserver("notify_shareaccount_changed", this);
		super.onAttachedToWindow();
	}
		
	private void initView()
	{
		//初始化gridview adapter		
		ArrayList<ConcurrentHashMap<String, Integer>> buttonsStyles = new ArrayList<ConcurrentHashMap<String, Integer>>();
		ConcurrentHashMap<String, Integer>  mapItem_sina = new ConcurrentHashMap<String, Integer>();
		mapItem_sina.put("title", R.string.weibo_sina_title);
		mapItem_sina.put("drawable", R.drawable.icon_sinaweibo_large);
		buttonsStyles.add(mapItem_sina);
		
		ConcurrentHashMap<String, Integer>  mapItem_tc = new ConcurrentHashMap<String, Integer>();
		mapItem_tc.put("title", R.string.weibo_tencent_title);
		mapItem_tc.put("drawable", R.drawable.icon_tcweibo_large);
		buttonsStyles.add(mapItem_tc);
		
		ConcurrentHashMap<String, Integer>  mapItem_weixin = new ConcurrentHashMap<String, Integer>();
		mapItem_weixin.put("title", R.string.weixin_title);
		mapItem_weixin.put("drawable", R.drawable.icon_weixin_large);
		buttonsStyles.add(mapItem_weixin);
		
		ConcurrentHashMap<String, Integer>  mapItem_circleoffriends = new ConcurrentHashMap<String, Integer>();
		mapItem_circleoffriends.put("title", R.string.circleoffriends_title);
		mapItem_circleoffriends.put("drawable", R.drawable.icon_pengyouquan_large);
		buttonsStyles.add(mapItem_circleoffriends);
		
		ConcurrentHashMap<String, Integer>  mapItem_twitter = new ConcurrentHashMap<String, Integer>();
		mapItem_twitter.put("title", R.string.weibo_twitter_title);
		mapItem_twitter.put("drawable", R.drawable.icon_twitter_large);
		buttonsStyles.add(mapItem_twitter);
		
		ConcurrentHashMap<String, Integer>  mapItem_facebook = new ConcurrentHashMap<String, Integer>();
		mapItem_facebook.put("title", R.string.weibo_facebook_title);
		mapItem_facebook.put("drawable", R.drawable.icon_facebook_large);
		buttonsStyles.add(mapItem_facebook);
		// The inflated layout must contain R.id.gridView, or this cast target is null and
		// setAdapter fails.
		GridView gridViewLayout = (GridView) findViewById(R.id.gridView);
		gridViewLayout.setAdapter(new GridViewAdapter(buttonsStyles));	
	}	
	
	@Override
	protected void onDetachedFromWindow() {
		// The text fields are cleared here, so any notify that arrives after detaching finds them
		// null when building an editor intent.
		_parentActionView = null;
		_shareTitle = null;
		_pageUrl = null;
		_shareImgPath = null;
		_toast = null;
		ObserverManager.getInstance().removeObserver(this);		
		super.onDetachedFromWindow();
	}
	
	/**
	 * Maps a grid title id to the account type code given to ShareProviderFactory; both Weixin
	 * targets share "3", and an id not listed returns null.
	 */
	private String covertTitleIdToAccountType(int titleId)
	{
		String strAccountType = null;
		switch(titleId)
		{
		case R.string.weibo_sina_title:
			strAccountType = "1";
			break;
		case R.string.weibo_tencent_title:
			strAccountType =  "2";
			break;
		case R.string.weixin_title:
		case R.string.circleoffriends_title:
			strAccountType =  "3";
			break;
		case R.string.weibo_facebook_title:
			strAccountType =  "4";
			break;
		case R.string.weibo_twitter_title:
			strAccountType =  "5";
			break;
		}
		return strAccountType;
	}
	
	/**
	 * Handles a grid tap: no provider means nothing happens. Weixin targets share directly, and
	 * other targets either open the editor or start binding. The sheet is dismissed in every case
	 * except binding, where notify closes it after the account is bound.
	 */
	private void functionButtonClick(int titleId)
	{
		ShareProvider shareProvider = ShareProviderFactory.getInstance(covertTitleIdToAccountType(titleId));
		if(shareProvider == null)
			return;
		boolean bNeedCloseParentView = true;
		
		switch(titleId)
		{
		case R.string.weibo_sina_title:
		{
			if(shareProvider.isAuthorized())
			{
				goToWeiboShareEditActivity(shareProvider.getAccountType());
			}
			else
			{
				// The sheet must stay open while binding, because this view is the observer that
				// opens the editor once the account change is notified.
				bNeedCloseParentView = false;
				shareProvider.bind((MRBaseActivity)getContext());
			}
		}			
			break;
		case R.string.weibo_tencent_title:
		{
			if(shareProvider.isAuthorized())
			{
				goToWeiboShareEditActivity(shareProvider.getAccountType());
			}
			else
			{
				bNeedCloseParentView = false;
				shareProvider.bind((MRBaseActivity)getContext());
			}
		}
			break;
		case R.string.weixin_title:
			// The trailing 0 here versus 1 for circle of friends is the only difference between
			// the two Weixin shares; the image goes along only for captured images.
			shareProvider.shareMessage(getShareMessage(shareProvider.getAccountType()), _pageUrl, (_isCapture?_shareImgPath:null), null, 0);
			break;
		case R.string.circleoffriends_title:
			shareProvider.shareMessage(getShareMessage(shareProvider.getAccountType()), _pageUrl, (_isCapture?_shareImgPath:null), null, 1);
			break;
		case R.string.weibo_twitter_title:
		case R.string.weibo_facebook_title:
		{
			if(shareProvider.isAuthorized())
			{
				goToWeiboShareEditActivity(shareProvider.getAccountType());
			}
			else
			{
				bNeedCloseParentView = false;
				shareProvider.bind((MRBaseActivity)getContext());
			}
		}
		default:
			break;
		}
		
		if(_parentActionView != null && bNeedCloseParentView)_parentActionView.dismiss();
	}

	@Override
	public void notify(final String name, Object sender, final Object data) {
		Utility.runInUIThread(new Runnable() {
			@Override
			public void run() {
				if(name.equals("notify_shareaccount_changed"))
				{
					if(data != null)
					{
						goToWeiboShareEditActivity((String)data);
					}
					if(_parentActionView != null)
						_parentActionView.dismiss();
				}
			}});
	}
	
	/**
	 * Builds the editor intent. It uses the big-sample path from MediaInfo when that path is
	 * non-empty and the file exists, and otherwise falls back to the raw _shareImgPath.
	 */
	private void goToWeiboShareEditActivity(String accountType) {
		Intent intent = new Intent(getContext(), WeiboShareEditActivity.class);
		intent.putExtra("accountType", accountType);
		intent.putExtra("message", getShareMessage(accountType));
		File fileBigSample = null;
		String imgPath = MediaInfo.getBigSampleFromPath(_shareImgPath);
		if (!TextUtils.isEmpty(imgPath))
			fileBigSample = new File(imgPath);
		if (fileBigSample != null && fileBigSample.exists())
			intent.putExtra("imgPath", imgPath);
		else
			intent.putExtra("imgPath", _shareImgPath);
		intent.putExtra("isCapture", _isCapture);
		getContext().startActivity(intent);
	}
	
	/**
	 * An empty title gives "". Types 1, 2, 4 and 5 pass the title followed directly by the page
	 * URL into a resource format string, so title "News" and URL "u" give "Newsu". Type 3 passes
	 * the title only, and any other type returns the bare title.
	 */
	private String getShareMessage(String accountType)
	{
		String shareMessage = null;
		if(Utility.stringIsEmpty(_shareTitle))
		{
			shareMessage = "";
		}
		else if(accountType == "1")
		{
			shareMessage = String.format(getContext().getString(R.string.weibo_share_text_sina), _shareTitle + (Utility.stringIsEmpty(_pageUrl)?"":_pageUrl));
		}
		else if(accountType == "2")
		{
			shareMessage = String.format(getContext().getString(R.string.weibo_share_text_tc), _shareTitle + (Utility.stringIsEmpty(_pageUrl)?"":_pageUrl));
		}
		else if(accountType == "3")
		{
			shareMessage = String.format(getContext().getString(R.string.weibo_share_text_weixin), _shareTitle);
		}
		else if(accountType == "5" || accountType == "4")
		{
			shareMessage = String.format(getContext().getString(R.string.weibo_share_text_twitterorfacebook), _shareTitle + (Utility.stringIsEmpty(_pageUrl)?"":_pageUrl));
		}
		else
		{
			shareMessage  = _shareTitle;
		}
		
		return shareMessage;
	}
	
	/**
	 * Shows a short toast: Gravity.BOTTOM places it 80 px above the bottom edge, and any other
	 * value centers it.
	 */
	private void showMessage(String textMsg,int gravity)
	{
		if (_toast != null) {
			_toast.cancel();
			_toast = null;
		}		
		_toast = Toast.makeText(this.getContext(), textMsg, Toast.LENGTH_SHORT);
		if (gravity == Gravity.BOTTOM) {
			_toast.setGravity(Gravity.BOTTOM, 0, 80);
		}
		else {
			_toast.setGravity(Gravity.CENTER, 0, 0);
		}
		_toast.show();
	}	
	
	/**
	 * Adapter over the style maps; getItem and getItemId both return the position itself rather
	 * than the map.
	 */
	class GridViewAdapter extends MRRecycleAdapter
	{
		private ArrayList<ConcurrentHashMap<String, Integer>> mData = null;
		public GridViewAdapter(ArrayList<ConcurrentHashMap<String,Integer>> data)
		{
			mData = data;
		}		
		@Override
		public int getCount() 
		{		
			return (mData==null)?0:mData.size();
		}
		@Override
		public Object getItem(int position)
		{
			return position;
		}
		@Override
		public long getItemId(int position) 
		{
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			MRIconButton view;
			// A recycled MRIconButton is reused as is; only a new one gets the 14 font size, so
			// every cell keeps that size.
			if(convertView == null)
			{
				view = new MRIconButton(parent.getContext());
				view.setFontSize(14);				
			}
			else
			{
				view = (MRIconButton)convertView;
			}
			ConcurrentHashMap<String, Integer> item = mData.get(position);	
			int drawbaleId = item.get("drawable");
			final int titleId = item.get("title");
						
			view.setIcon(drawbaleId);
			view.setName(titleId);
			
			// The listener is set again on every bind, so a recycled button calls back with its
			// current title id rather than the one it first showed.
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {						
					functionButtonClick(titleId);
				}
			});
			
			return view;
		}		
		
		/**
		 * Empties and drops the list, after which getCount reports 0.
		 */
		@Override
		public void recycle()
		{
			if (mData != null) {
				mData.clear();
				mData = null;
			}
		}
	}
}
