/*
 * Shows one Weibo message at the top of a list and pages its comments or reposts below it, with
 * two tabs to switch between them. setData fills the detail view and starts getData on a
 * background thread. getData asks SinaWeiboVideo for the current tab's next page and passes the
 * list type as the callback context. onSuccess or onFailed returns that type to getDataCompleted
 * on the UI thread, which caches the page, advances that tab's page index and appends the page to
 * the adapter. mIsLoading is set in getData and cleared at the end of getDataCompleted, so at most
 * one request runs at a time.
 */
package com.belnovio.android.weibo.fragment;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnovio.android.MRUtility;
import com.belnovio.android.R;
import com.belnovio.android.fragment.MRBaseFragment;
import com.belnovio.android.util.MRObserver;
import com.belnovio.android.util.ObserverManager;
import com.belnovio.android.util.Utility;
import com.belnovio.android.view.weibo.WeiboDetailItemView;
import com.belnovio.android.view.widget.MREmptyView;
import com.belnovio.android.view.widget.MRRefreshList;
import com.belnovio.android.view.widget.MyDialog;
import com.belnovio.android.weibo.IWeiboVideoCallback;
import com.belnovio.android.weibo.SinaWeiboVideo;
import com.belnovio.android.weibo.WeiboComment;
import com.belnovio.android.weibo.WeiboMessage;
import com.belnovio.android.weibo.WeiboTimeLineUtility;
import com.belnovio.android.weibo.activity.WeiboShareEditActivity;
import com.belnovio.android.weibo.adapter.WeiboCommentsAdapter;

import java.util.ArrayList;

public class WeiboDetailFragment extends MRBaseFragment implements IWeiboVideoCallback, AdapterView.OnItemClickListener, MRRefreshList.OnLoadMoreListener, MRObserver {
	/**
	 * Loaded comment pages, kept apart from mReposts so a tab switch can reuse them. The list
	 * stays null until the first comment result arrives, and a refresh or onDestroyView sets it
	 * back to null.
	 */
	private ArrayList<Object> mComments;
	private ArrayList<Object> mReposts;
	private WeiboMessage mWeiboMessage;
	private WeiboDetailItemView mDetailView;
	private MRRefreshList mListView;
	private WeiboCommentsAdapter mAdapter;
	private View mCommentSectionView;
	private View mCommentSectionLockedView;

	/**
	 * Written by getData on a background thread and read by refreshComments on the UI thread,
	 * hence volatile.
	 */
	private volatile boolean mIsLoading = false;
	private WeiboCommentsAdapter.CommentListType mListType = WeiboCommentsAdapter.CommentListType.Comment;

	/**
	 * Next page to request for each tab. Starts at 1 and moves on only when a page comes back
	 * non-empty, so a failed or empty page is asked for again with the same index.
	 */
	private int mCommentPageIndex = 1;
	private int mRepostPageIndex = 1;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.weibodetail_fragment, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Inflated with no parent because it is added to the list as a header view below.
		mDetailView = (WeiboDetailItemView)LayoutInflater.from(this.getActivity()).inflate(R.layout.weibodetailitem_layout, null);
		mCommentSectionView = LayoutInflater.from(this.getActivity()).inflate(R.layout.weibodetailcommentsection_layout, null);
		// Two copies of the tab bar are kept: one scrolls with the list as a header, and this one
		// is found in the fragment's own layout. initSectionView and showSectionView update both
		// copies the same way.
		mCommentSectionLockedView = findViewById(R.id.WeiboDetailCommentSectionView);
		mListView = (MRRefreshList)findViewById(R.id.ListView);
		if(mListView != null) {
			// Header order is fixed: the top header, then the message, then the tab bar, so the
			// comment rows start below the tabs.
			mListView.addHeaderView(LayoutInflater.from(this.getActivity()).inflate(R.layout.weibodetail_header, null));
			mListView.addHeaderView(mDetailView);
			mListView.addHeaderView(mCommentSectionView);
			mListView.addFooterView(LayoutInflater.from(this.getActivity()).inflate(R.layout.weibodetail_footer, null));
			
			mListView.setHeaderDividersEnabled(false);
			mListView.setFooterDividersEnabled(false);
			mAdapter = new WeiboCommentsAdapter(mListView, mCommentSectionLockedView);
			mAdapter.setEmptyView((MREmptyView)LayoutInflater.from(this.getActivity()).inflate(R.layout.weibocommentemptyview_layout, null));
			mListView.setAdapter(mAdapter);
			mListView.setOnItemClickListener(this);
			mListView.SetLoadMoreViewVisiable(true);
			mListView.setOnLoadMoreListener(this);
			mListView.updateMoreView(getString(R.string.refresh_loading), null, false);
			mListView.getMoreView().setBackgroundResource(R.drawable.border_divider_top);
		}
		// setData can run before the views exist, and then it only stores the message. This block
		// repeats it once the list and adapter are built.
		if(mWeiboMessage != null) {
			if(!mWeiboMessage.getIsVideoUrlReady()) {
				// Registered only while the video URL is not ready. notify then pushes the video
				// data into the detail view when it arrives.
				ObserverManager.getInstance().addObserver("notify_weibovideo_weiboshorturl_changed", this);
			}
			setData(mWeiboMessage);
		}
	}
	
	@Override
	public void handleMessage(Message msg) {

	}
	
	@Override
	public void onDestroyView() {
		// Unregistering before the views are dropped stops further notifications. A result already
		// posted to the UI thread is stopped by getDataCompleted's null checks on mListView and
		// mAdapter.
		ObserverManager.getInstance().removeObserver(this);
		SinaWeiboVideo.getInstance().removeIWeiboVideoCallback(this);
		super.onDestroyView();
		if(mAdapter != null) {
			mAdapter.destory();
			mAdapter = null;
		}
		if(mComments != null) {
			mComments.clear();
			mComments = null;
		}
		if(mReposts != null) {
			mReposts.clear();
			mReposts = null;
		}
		mWeiboMessage = null;
		mDetailView = null;
		mListView = null;
		mCommentSectionView = null;
		mCommentSectionLockedView = null;
	}

	public WeiboDetailItemView getDetailView() {
		return mDetailView;
	}

	/**
	 * Ignored while a request is running. Otherwise it clears both caches and page indexes and
	 * loads page 1 of the current tab.
	 */
	public void refreshComments() {
		if(mAdapter != null && !mIsLoading) {
			mAdapter.recycle();
			if(mComments != null) {
				mComments.clear();
				mComments = null;
			}
			if(mReposts != null) {
				mReposts.clear();
				mReposts = null;
			}
			mCommentPageIndex = 1;
			mRepostPageIndex = 1;
			// An empty or failed page removes the more view and the listener in getDataCompleted,
			// so both are attached again before reloading.
			mListView.addMoreView();
			mListView.setOnLoadMoreListener(this);
			Utility.runInBackground(new Runnable(){
				@Override
				public void run() {
					getData();
				}});
		}
	}

	/**
	 * Flips between the two types, for example Comment to Repost. Clicks on either tab label call
	 * this.
	 */
	private void changeListType() {
		mListType = (mListType == WeiboCommentsAdapter.CommentListType.Comment) ?
				WeiboCommentsAdapter.CommentListType.Repost : WeiboCommentsAdapter.CommentListType.Comment;
		showSectionView();
		if(mAdapter != null) {
			mAdapter.recycle();
			mListView.addMoreView();
			mListView.setOnLoadMoreListener(this);
			MREmptyView emptyView = mAdapter.getEmptyView();
			if(emptyView != null) {
				emptyView.setMessage(mListType == WeiboCommentsAdapter.CommentListType.Comment ?
						R.string.weibocomment_emtpy : R.string.weiborepost_emtpy);
			}
			// A non-null cache means this tab has had at least one result, even an empty one,
			// because getDataCompleted creates the list before checking the data. The adapter gets
			// a copy, so later appends do not change the cache.
			ArrayList<Object> data = (mListType == WeiboCommentsAdapter.CommentListType.Comment) ?
					mComments : mReposts;
			if(data == null) {
				// No result for this tab yet, so load it at that tab's current page index.
				Utility.runInBackground(new Runnable(){
					@Override
					public void run() {
						getData();
					}});
			} else {
				mAdapter.setData(new ArrayList<Object>(data));
			}
		}
	}

	public void setData(WeiboMessage weibo) {
		mWeiboMessage = weibo;
		if(mWeiboMessage != null) {
			if(mDetailView != null) {
				mDetailView.setImageViewPicDelegate(mAdapter);
				mDetailView.showWeiboDetailItemView(mWeiboMessage, true);
			}
			if(mAdapter != null) {
				Utility.runInBackground(new Runnable(){
					@Override
					public void run() {
						getData();
					}});
			}
			// initSectionView attaches the click listeners and showSectionView then sets counts
			// and the selected state. Both read the message, so they run only when it is non-null.
			initSectionView();
			showSectionView();
		}
	}

	private void initSectionView() {
		View.OnClickListener listener =  new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				changeListType();
			}};
		if(mCommentSectionView != null) {
			TextView repostCountView = (TextView)mCommentSectionView.findViewById(R.id.WeiboRepostCountTextView);
			TextView commentCountView = (TextView)mCommentSectionView.findViewById(R.id.WeiboCommentCountTextView);
			repostCountView.setOnClickListener(listener);
			commentCountView.setOnClickListener(listener);
		}
		if(mCommentSectionLockedView != null) {
			TextView repostCountView = (TextView)mCommentSectionLockedView.findViewById(R.id.WeiboRepostCountTextView);
			TextView commentCountView = (TextView)mCommentSectionLockedView.findViewById(R.id.WeiboCommentCountTextView);
			repostCountView.setOnClickListener(listener);
			commentCountView.setOnClickListener(listener);
		}
	}

	private void showSectionView() {
		// Needs mWeiboMessage to be non-null. setData checks this, and changeListType is reached
		// only through listeners attached after the message is set.
		int repostCount = mWeiboMessage.getRepostCount();
		int commentCount = mWeiboMessage.getCommentCount();
		if(mCommentSectionView != null) {
			TextView repostCountView = (TextView)mCommentSectionView.findViewById(R.id.WeiboRepostCountTextView);
			TextView commentCountView = (TextView)mCommentSectionView.findViewById(R.id.WeiboCommentCountTextView);
			repostCountView.setText(String.format(getString(R.string.weiborepostcount),
					WeiboTimeLineUtility.convertCommentCount(repostCount)));
			commentCountView.setText(String.format(getString(R.string.weibocommentcount),
					WeiboTimeLineUtility.convertCommentCount(commentCount)));
			// The active tab's label is disabled so it ignores clicks. Only the other label can
			// call changeListType, which then switches to that tab.
			repostCountView.setEnabled(mListType != WeiboCommentsAdapter.CommentListType.Repost);
			commentCountView.setEnabled(mListType != WeiboCommentsAdapter.CommentListType.Comment);
			ImageView tabView1 = (ImageView)mCommentSectionView.findViewById(R.id.WeiboRepostTabImageView);
			ImageView tabView2 = (ImageView)mCommentSectionView.findViewById(R.id.WeiboCommentTabImageView);
			// The active tab gets the selected underline drawable and the other tab the plain one.
			tabView1.setImageResource(mListType == WeiboCommentsAdapter.CommentListType.Repost ? R.drawable.line_tab_select :
				R.drawable.line_tab);
			tabView2.setImageResource(mListType == WeiboCommentsAdapter.CommentListType.Comment ? R.drawable.line_tab_select :
				R.drawable.line_tab);
		}
		if(mCommentSectionLockedView != null) {
			TextView repostCountView = (TextView)mCommentSectionLockedView.findViewById(R.id.WeiboRepostCountTextView);
			TextView commentCountView = (TextView)mCommentSectionLockedView.findViewById(R.id.WeiboCommentCountTextView);
			repostCountView.setText(String.format(getString(R.string.weiborepostcount),
					WeiboTimeLineUtility.convertCommentCount(repostCount)));
			commentCountView.setText(String.format(getString(R.string.weibocommentcount),
					WeiboTimeLineUtility.convertCommentCount(commentCount)));
			repostCountView.setEnabled(mListType != WeiboCommentsAdapter.CommentListType.Repost);
			commentCountView.setEnabled(mListType != WeiboCommentsAdapter.CommentListType.Comment);
			ImageView tabView1 = (ImageView)mCommentSectionLockedView.findViewById(R.id.WeiboRepostTabImageView);
			ImageView tabView2 = (ImageView)mCommentSectionLockedView.findViewById(R.id.WeiboCommentTabImageView);
			tabView1.setImageResource(mListType == WeiboCommentsAdapter.CommentListType.Repost ? R.drawable.line_tab_select :
				R.drawable.line_tab);
			tabView2.setImageResource(mListType == WeiboCommentsAdapter.CommentListType.Comment ? R.drawable.line_tab_select :
				R.drawable.line_tab);
		}
	}
	
	/**
	 * synchronized together with the mIsLoading check means that when two background runs arrive
	 * together, only one sends a request. With no network it shows the network notice and returns
	 * with mIsLoading still false, so a later call can try again.
	 */
	public synchronized void getData() {
		if(mWeiboMessage == null 
				|| getActivity() == null
				|| mIsLoading)
			return;
		if(!Utility.checkRealNetwork()) {
			MRUtility.showNetworkInfo(false);
			return;
		}
		mIsLoading = true;
		// Each type uses its own page index. mListType is passed as the context and comes back
		// unchanged in onSuccess or onFailed.
		if(mListType == WeiboCommentsAdapter.CommentListType.Comment)
			SinaWeiboVideo.getInstance().getComments(mCommentPageIndex, mWeiboMessage.getId(), this, mListType);
		else
			SinaWeiboVideo.getInstance().getReposts(mRepostPageIndex, mWeiboMessage.getId(), this, mListType);
	}
	
	/**
	 * Runs on the UI thread. The page is cached by the type it was requested for, not by
	 * mListType, because the user may have switched tabs while it was loading.
	 */
	public void getDataCompleted(ArrayList<Object> data, WeiboCommentsAdapter.CommentListType type) {
		if(this.isDetached() || mListView == null || mAdapter == null)
			return;
		if(type == WeiboCommentsAdapter.CommentListType.Comment) {
			if(mComments == null)
				mComments = new ArrayList<Object>();
			if(data != null && data.size() > 0) {
				mComments.addAll(data);
				mCommentPageIndex += 1;
			}

			if(mWeiboMessage != null && mComments != null && mCommentSectionView != null && mComments.size() > 0) {
				TextView commentTextview = (TextView)mCommentSectionView.findViewById(R.id.WeiboCommentCountTextView);
				// The label shows the loaded count only when it is larger than the message's
				// count. For example, a reported count of 20 with 25 loaded shows 25 through
				// convertCommentCount. Only the scrolling tab bar is changed here.
				if(commentTextview != null && mComments.size() > mWeiboMessage.getCommentCount()) {
					commentTextview.setText(String.format(getString(R.string.weibocommentcount)
							, WeiboTimeLineUtility.convertCommentCount(mComments.size())));
				}
			}
		} else {
			if(mReposts == null)
				mReposts = new ArrayList<Object>();
			if(data != null && data.size() > 0) {
				mReposts.addAll(data);
				mRepostPageIndex += 1;
			}

			if(mWeiboMessage != null && mReposts != null && mCommentSectionView != null && mReposts.size() > 0) {
				TextView repostTextview = (TextView)mCommentSectionView.findViewById(R.id.WeiboRepostCountTextView);
				if(repostTextview != null && mReposts.size() > mWeiboMessage.getRepostCount()) {
					repostTextview.setText(String.format(getString(R.string.weiborepostcount)
							, WeiboTimeLineUtility.convertCommentCount(mReposts.size())));
				}
			}
		}
		// A page for a tab that is not showing stays cached and is not appended. changeListType
		// shows it when the user returns to that tab.
		if(type == mListType) {
			if(data != null && data.size() > 0) {
				if(mAdapter != null)
					mAdapter.appendData(data);
			} else {
				if(mAdapter != null)
					mAdapter.appendData(null);
			}
			// An empty or failed page detaches load-more and removes the more view from the list.
			// A tab switch or a refresh attaches it again.
			if(mListView != null && (data == null || data.size() == 0)) {
				mListView.setOnLoadMoreListener(null);
	            mListView.SetLoadMoreViewVisiable(false);
	            mListView.removeMoreView();
			}
		}
		// Cleared whatever the type or outcome, which allows the next getData.
		mIsLoading = false;
	}

	@Override
	public void onSuccess(final Object result, final Object context) {
		// results arrive on a background thread; the list is updated on the UI thread
		Utility.runInUIThread(new Runnable(){
			@Override
			public void run() {
				// The result is copied as an ArrayList, and the context is cast back to the list
				// type it was sent with.
				getDataCompleted(result == null ? null : new ArrayList<Object>((ArrayList)result), (WeiboCommentsAdapter.CommentListType)context);
			}});
	}

	@Override
	public void onFailed(final Object context) {
		Utility.runInUIThread(new Runnable(){
			@Override
			public void run() {
				// A failure reaches getDataCompleted like an empty page. Nothing is cached, the
				// page index stays the same, and load-more is detached for the visible tab.
				getDataCompleted(null, (WeiboCommentsAdapter.CommentListType)context);
			}});
	}

	@Override
	public void onItemClick(AdapterView<?> list, View v, int position,
			long id) {
		// While the empty view is showing, a tap starts a comment on the message, or a repost when
		// the Repost tab is active.
		if(mAdapter != null && mAdapter.showEmptyView()) {
			if(mDetailView != null){
				mDetailView.doComment(mListType == WeiboCommentsAdapter.CommentListType.Repost, mWeiboMessage);
			}
			return;
		}
		final Object data = list.getItemAtPosition(position);
		if(data == null)
			return;
		Context context = v.getContext();
		if(context == null)
			return;
		// Offers two choices: reply for a WeiboComment or repost for any other item, then copy
		// text. The item is read once and captured for the click handler.
		new MyDialog(context)
        .setTitle(R.string.weiboopt_dialog_title)
        .setSimpleItems(new String[]{context.getString(data instanceof WeiboComment ? R.string.weiboopt_reply :
        									R.string.weiboopt_repost), context.getString(R.string.weiboopt_copy)}, new DialogInterface.OnClickListener() {

            @Override
            @SuppressLint("NewApi")
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case 0:
                	// A comment row opens the editor with action 1004, the message id and the
                	// comment id. Any other row is cast to WeiboMessage and opens action 1002 with
                	// its own id and its text after "//".
                	Intent intent = new Intent(getActivity(), WeiboShareEditActivity.class);
                	intent.putExtra("accountType", "1");
                	if(data instanceof WeiboComment) {
                		intent.putExtra("message", "");
                		intent.putExtra("weiboActionType", 1004);
                		intent.putExtra("weiboId", mWeiboMessage.getId());
                		intent.putExtra("commentId", ((WeiboComment)data).getId());
                	} else {
	            		intent.putExtra("message", "//" + ((WeiboMessage)data).getText());
                		intent.putExtra("weiboActionType", 1002);
                		intent.putExtra("weiboId", ((WeiboMessage)data).getId());
                	}
                	getActivity().startActivity(intent);
                    break;
                case 1:
                	String text = (data instanceof WeiboComment) ? ((WeiboComment)data).getText() : ((WeiboMessage)data).getText();
                	// Honeycomb and later use the ClipData clipboard API, and older versions use
                	// the text clipboard service.
                	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                		ClipboardManager cmb = (ClipboardManager) Utility.getContext().getSystemService(
                				Context.CLIPBOARD_SERVICE);
                		cmb
                		.setPrimaryClip(ClipData.newPlainText("weibo", text));
                		} else {
                		android.text.ClipboardManager cmb = (android.text.ClipboardManager) Utility
                		.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                		cmb.setText(text);
                    }
                	break;
                default:
                    break;
                }
            }

        }).setNegativeButton(R.string.cancel, null).create(null).show();
	}

	@Override
	public void onLoadMore() {
		// Runs getData off the UI thread. An overlapping load-more is dropped by the mIsLoading
		// check in getData.
		Utility.runInBackgroundAsync(new Runnable(){

			@Override
			public void run() {
				getData();
			}
		});
	}

	@Override
	public void notify(String name, Object sender, final Object data) {
		// The sender is a message id as a Long. Only a positive id that matches the shown message
		// updates the video pager in the detail view.
		if(name.equals("notify_weibovideo_weiboshorturl_changed") && mWeiboMessage != null && mDetailView != null 
				&& data != null && (Long)sender > 0 && mWeiboMessage.getId() == (Long)sender) {
			mDetailView.initweiboVideoViewpageInUIThread((ArrayList)data);
		}
	}
}
