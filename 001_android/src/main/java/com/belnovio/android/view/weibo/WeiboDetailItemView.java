/*
 * Renders one Weibo message into an inflated layout and routes taps on its parts to activities,
 * dialogs and asynchronous service calls. The message can include author, avatar, text, counts,
 * favorite state, an optional reposted message and a video pager. showWeiboDetailItemView fills
 * the views from the message kept in mWeiboMsg, and one OnClickListener dispatches every tap by
 * view id. Requests to SinaWeiboVideo pass this view as the IWeiboVideoCallback together with an
 * integer code, and onSuccess and onFailed branch on that code to update the UI or show a toast
 * through the hosting MRBaseActivity. Views are looked up in onFinishInflate and nulled in
 * onDetachedFromWindow, which also sets mDestoryed so that later replies are ignored.
 */
package com.belnovio.android.view.weibo;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belnovio.android.R;
import com.belnovio.android.activity.MRBaseActivity;
import com.belnovio.android.download.DownloadHelper;
import com.belnovio.android.model.Downloading;
import com.belnovio.android.util.Utility;
import com.belnovio.android.view.widget.MRLinearLayout;
import com.belnovio.android.view.widget.MRNestingViewPager;
import com.belnovio.android.view.widget.MyDialog;
import com.belnovio.android.weibo.IImageViewSetter;
import com.belnovio.android.weibo.IWeiboVideoCallback;
import com.belnovio.android.weibo.LinkTextClickListener;
import com.belnovio.android.weibo.SinaWeiboVideo;
import com.belnovio.android.weibo.WeiboMessage;
import com.belnovio.android.weibo.WeiboTimeLineUtility;
import com.belnovio.android.weibo.WeiboUser;
import com.belnovio.android.weibo.WeiboVideo;
import com.belnovio.android.weibo.activity.WeiboDetailActivity;
import com.belnovio.android.weibo.activity.WeiboShareEditActivity;
import com.belnovio.android.weibo.activity.WeiboTimeLineActivity;
import com.belnovio.android.weibo.adapter.WeiboTimeLineMoreOptAdapter;
import com.belnovio.android.weibo.adapter.WeiboTimeLineVideoPageAdapter;

import java.util.ArrayList;

/**
 * Each view field is found by id once inflation finishes and may stay null if the layout lacks
 * that id, so most uses check for null before touching it.
 */
public class WeiboDetailItemView extends LinearLayout implements IWeiboVideoCallback {
	private ImageView mHeadThumbnail;
	private TextView mName, mWeiboContent, mCommentCount, mRepostCount, mRepostContent, mCollection;
	private WeiboTimeTextView mWeiboCreatTime;
	private ImageView mDownBtn;
	private LinearLayout mWeiboDetailToolbar;
	private RelativeLayout mRepostToolbar;
	private WeiboTimeTextView mRepostWeibocreattime;
	private TextView mRepostWeiboRepostCount, mRepostWeibocommentCount;
	private LinearLayout mWeiboImagePagerLayout;
	/**
	 * Request codes sent with each SinaWeiboVideo call and handed back as the context argument of
	 * onSuccess or onFailed, so the one callback can tell the five kinds of request apart.
	 */
	private final int CONTEXT_FAVORITEWEIBO = 10001;
	private final int CONTEXT_REMOVEFAVORITEWEIBO = 10002;
	private final int CONTEXT_FOLLOWUSER = 10003;
	private final int CONTEXT_UNFOLLOWUSER = 10004;
	private final int CONTEXT_ISATTENTIONED = 10005;
	private MRNestingViewPager mWeiboViewPager;
	/**
	 * Set when the view leaves the window; onSuccess and onFailed return early while it is true,
	 * because by then the fields they use have been cleared.
	 */
	private boolean mDestoryed = false;
	private LinkTextClickListener mLinkTextClickListener = null;
	private WeiboMessage mWeiboMsg = null;
	private IImageViewSetter mImageViewPicDelegate = null;
	/**
	 * Holds the more-options dialog while it is open; updateAttentionList reads it to patch the
	 * follow entry when the follow-state reply arrives, and null means there is nothing to patch.
	 */
	private MyDialog myDialog;

	public WeiboDetailItemView(Context context) {
		this(context, null);
	}

	public WeiboDetailItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageViewPicDelegate(IImageViewSetter imageViewPicDelegate) {
		this.mImageViewPicDelegate = imageViewPicDelegate;
	}

	@Override
	protected void onFinishInflate() {
		// Skipped in the layout editor preview, where all these fields then stay null.
		if (!this.isInEditMode()) {
			mHeadThumbnail = (ImageView) this.findViewById(R.id.headThumbnail);
			mName = (TextView) this.findViewById(R.id.name);
			mWeiboContent = (TextView) this.findViewById(R.id.weiboContent);
			mCommentCount = (TextView) this.findViewById(R.id.commentCount);
			mRepostCount = (TextView) this.findViewById(R.id.repostCount);
			mRepostContent = (TextView) this.findViewById(R.id.repostContent);
			mWeiboCreatTime = (WeiboTimeTextView) this.findViewById(R.id.creatTime);
			mCollection = (TextView) this.findViewById(R.id.collection);
			mWeiboViewPager = (MRNestingViewPager) this.findViewById(R.id.weiboVideoViewpage);
			mWeiboImagePagerLayout = (LinearLayout) this.findViewById(R.id.ImagePagerLayout);
			mDownBtn = (ImageView) this.findViewById(R.id.downloadBtn);
			mWeiboDetailToolbar = (LinearLayout) this.findViewById(R.id.WeiboDetailToolbar);
			mRepostToolbar = (RelativeLayout) this.findViewById(R.id.RepostWeiboToolbar);
			mRepostWeibocreattime = (WeiboTimeTextView) this.findViewById(R.id.RepostWeiboToolbarcreattime);
			mRepostWeiboRepostCount = (TextView) this.findViewById(R.id.RepostWeiboToolbarRepostCount);
			mRepostWeibocommentCount = (TextView) this.findViewById(R.id.RepostWeiboToolbarcommentCount);
			// One listener is shared by the main text and the reposted text; bindLinkTextListener
			// attaches it.
			mLinkTextClickListener = new LinkTextClickListener();
		}
		super.onFinishInflate();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Reattaching turns callback handling back on, but the view fields cleared in
		// onDetachedFromWindow are not looked up again here.
		mDestoryed = false;
	}

	/**
	 * Posts the render to the UI thread so it can be called from a background callback; it always
	 * renders in list mode, with fromWeiboDetail false.
	 */
	public void showWeiboMessageInUIThread(final WeiboMessage msg) {
		Utility.runInUIThread(new Runnable() {
			@Override
			public void run() {
				showWeiboDetailItemView(msg, false);
			}
		});
	}

	/**
	 * When fromWeiboDetail is true, the item sits at the top of the detail screen: the reposted
	 * message gets its own tap target and toolbar, and the main toolbar is hidden. When it is
	 * false, the list layout is used. A null msg leaves the previous content on screen.
	 */
	public void showWeiboDetailItemView(WeiboMessage msg, boolean fromWeiboDetail) {
		if (msg == null)
			return;

		mWeiboMsg = msg;

		// Videos show only once the message reports their URLs ready; otherwise null is passed,
		// which hides the pager and clears its dots.
		initweiboVideoViewpage(mWeiboMsg.getIsVideoUrlReady() ? mWeiboMsg.getWeiboVideos() : null);

		// 微博详细播放页，绑定转播的单击事件
		if (fromWeiboDetail) {
			bindRetweetedWeiboListener();
			// The click handler checks this tag, so tapping the item while already on the detail
			// screen does not open another detail screen.
			this.setTag("fromWeiboDetail");
		}
		this.setOnClickListener(mTabarItemClickListener);

		if (mWeiboCreatTime != null)
			mWeiboCreatTime.setTime(mWeiboMsg.getCreateDate());

		if (mDownBtn != null && mTabarItemClickListener != null)
			mDownBtn.setOnClickListener(mTabarItemClickListener);

		WeiboUser user = mWeiboMsg.getUser();
		if (mName != null) {
			mName.setOnClickListener(mTabarItemClickListener);
			mName.setText(user != null && !Utility.stringIsEmpty(user.getNickName()) ? user.getNickName()
					: "");
		}

		// The avatar is handled only when a delegate, a view and a URL all exist. The URL is
		// stored as the view's tag and the placeholder drawable is set before the delegate is
		// asked to load the image.
		if (user != null && mImageViewPicDelegate != null && mHeadThumbnail != null
				&& !Utility.stringIsEmpty(user.getAvatar())) {
			mHeadThumbnail.setOnClickListener(mTabarItemClickListener);
			mHeadThumbnail.setTag(user.getAvatar());
			mHeadThumbnail.setImageResource(R.drawable.avatar);
			mImageViewPicDelegate.setImageView(mHeadThumbnail, user.getAvatar());
		}

		if (mWeiboContent != null) {
			SpannableString spanStr = msg.getListViewSpannableString(false);
			// An empty span clears whatever text the view was already showing.
			if (!TextUtils.isEmpty(spanStr)) {
				mWeiboContent.setText(spanStr);
			} else {
				mWeiboContent.setText("");
			}
		}

		// A zero count shows the default label text instead of 0 and hides the first child of the
		// label's parent.
		initToolbarTextView(mCommentCount, R.string.weiboopt_comment, mWeiboMsg.getCommentCount());
		initToolbarTextView(mRepostCount, R.string.weiboopt_repost, mWeiboMsg.getRepostCount());

		updateFavoriteStatue();

		WeiboMessage retweetedWeiboMsg = mWeiboMsg.getRetweetedWeibo();
		if (retweetedWeiboMsg != null) {
			if (mRepostContent != null) {
				((View) mRepostContent.getParent()).setVisibility(View.VISIBLE);
				mRepostContent.setText(retweetedWeiboMsg.getListViewSpannableString(true));
			}
			// Only the detail screen fills in the reposted message's own time and counts; in list
			// mode its toolbar is GONE.
			if (fromWeiboDetail) {
				if (mRepostWeibocreattime != null)
					mRepostWeibocreattime.setTime(retweetedWeiboMsg.getCreateDate());

				initToolbarTextView(mRepostWeiboRepostCount, R.string.weiboopt_repost, retweetedWeiboMsg.getRepostCount());
				initToolbarTextView(mRepostWeibocommentCount, R.string.weiboopt_comment,
						retweetedWeiboMsg.getCommentCount());
			}

			if (mRepostToolbar != null)
				mRepostToolbar.setVisibility(fromWeiboDetail ? View.VISIBLE : View.GONE);
		} else {
			if (mRepostContent != null)
				((View) mRepostContent.getParent()).setVisibility(View.GONE);
		}

		// List mode shows the main toolbar; detail mode hides it and can show the reposted toolbar
		// instead.
		if (mWeiboDetailToolbar != null)
			mWeiboDetailToolbar.setVisibility(!fromWeiboDetail ? View.VISIBLE : View.GONE);
		bindLinkTextListener();
	}

	/**
	 * Makes the reposted block open that message's own detail screen. It does nothing unless a
	 * message with a reposted one is already set, so it must come after mWeiboMsg is assigned.
	 */
	public void bindRetweetedWeiboListener() {
		if (mWeiboMsg != null && mWeiboMsg.getRetweetedWeibo() != null) {
			if (mRepostContent != null && mTabarItemClickListener != null)
				((View) mRepostContent.getParent()).setOnClickListener(mTabarItemClickListener);
		}
	}

	/**
	 * A count of 0 gives the default label; any other count is formatted by convertCommentCount.
	 * The parent must be an MRLinearLayout, and the parent rather than the text receives the
	 * click, so the click switch sees the parent's id.
	 */
	private void initToolbarTextView(TextView textView, int defaultStringId, int count) {
		if (textView != null) {
			MRLinearLayout parent = (MRLinearLayout) textView.getParent();
			if (count == 0) {
				textView.setText(defaultStringId);
				parent.getChildAt(0).setVisibility(View.GONE);
			} else {
				textView.setText(WeiboTimeLineUtility.convertCommentCount(count));
				parent.getChildAt(0).setVisibility(View.VISIBLE);
			}

			if (parent != null) {
				parent.setOnClickListener(mTabarItemClickListener);
			}
		}
	}

	/**
	 * Routes touches on both text views to the shared LinkTextClickListener; it is called last in
	 * showWeiboDetailItemView, after the text has been set.
	 */
	private void bindLinkTextListener() {
		if (mWeiboContent != null && mLinkTextClickListener != null) {
			mWeiboContent.setClickable(false);
			mWeiboContent.setOnTouchListener(mLinkTextClickListener);
		}

		if (mRepostContent != null && mLinkTextClickListener != null) {
			mRepostContent.setClickable(false);
			mRepostContent.setOnTouchListener(mLinkTextClickListener);
		}
	}

	/**
	 * Reads mWeiboMsg, so a message must be set. The label switches between collect and cancel
	 * collect, and the parent's selected state mirrors the favorite flag. onSuccess also calls it
	 * on the UI thread after a favorite change.
	 */
	private void updateFavoriteStatue() {
		if (mCollection != null) {
			mCollection.setText(mWeiboMsg.getIsFavorited() ? getContext().getString(R.string.weiboopt_cancelcollection)
					: getContext().getString(R.string.weiboopt_collection));
			MRLinearLayout collectionParent = (MRLinearLayout) mCollection.getParent();
			if (collectionParent != null) {
				collectionParent.setSelected(mWeiboMsg.getIsFavorited());
				collectionParent.setOnClickListener(mTabarItemClickListener);
			}
		}
	}

	/**
	 * Lets a non-UI thread refresh the video pager by posting the work to the UI thread.
	 */
	public void initweiboVideoViewpageInUIThread(final ArrayList<WeiboVideo> videos) {
		Utility.runInUIThread(new Runnable() {
			@Override
			public void run() {
				initweiboVideoViewpage(videos);
			}
		});
	}

	/**
	 * Needs mWeiboMsg to be set, since the adapter takes its thumbnails; it returns early
	 * otherwise. With 3 videos, three dots are added, dot 0 is highlighted and the pager starts at
	 * page 0. With 1 video the pager shows but the dot row is GONE.
	 */
	public void initweiboVideoViewpage(final ArrayList<WeiboVideo> videos) {
		if (mWeiboViewPager == null || mWeiboImagePagerLayout == null || mWeiboMsg == null)
			return;
		mWeiboImagePagerLayout.setVisibility(videos != null && videos.size() > 1 ? VISIBLE : GONE);

		final View viewpageParentview = (View) mWeiboViewPager.getParent();
		if (videos != null && videos.size() > 0) {
			viewpageParentview.setVisibility(View.VISIBLE);
			// Old dots are removed first so that calling this again does not append to the
			// previous set.
			if (mWeiboImagePagerLayout.getChildCount() > 0)
				mWeiboImagePagerLayout.removeAllViews();
			if (videos.size() > 1) {
				for (int i = 0; i < videos.size(); i++) {
					ImageView view = new ImageView(getContext());
					// The dot size and margin are raw pixels, not dp.
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(5, 5);
					params.setMargins(0, 0, 5, 0);
					view.setLayoutParams(params);
					mWeiboImagePagerLayout.addView(view);
				}
				pageViewonPageSelected(0);
			}
			mWeiboViewPager.setAdapter(new WeiboTimeLineVideoPageAdapter(mImageViewPicDelegate, videos, mWeiboMsg
					.getThumbnails()));
			mWeiboViewPager.setCurrentItem(0);
			// A fresh listener keeps the highlighted dot in step with swipes.
			mWeiboViewPager.setOnPageChangeListener(new WeiboPageChangeListener());
		} else {
			viewpageParentview.setVisibility(View.GONE);
			if (mWeiboImagePagerLayout.getChildCount() > 0)
				mWeiboImagePagerLayout.removeAllViews();

			// Clearing the adapter and the listener stops the pager from showing or reacting to an
			// earlier message's videos.
			mWeiboViewPager.setAdapter(null);
			mWeiboViewPager.setOnPageChangeListener(null);
		}
	}

	/**
	 * Single click handler for every tappable part, dispatched on view id. For the counts and
	 * collection it is their parent layouts that arrive here, not the text views.
	 */
	private OnClickListener mTabarItemClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.headThumbnail:
			case R.id.name:
				if (mWeiboMsg != null && mWeiboMsg.getUser() != null) {
					Intent timeLineIntent = new Intent(getContext(), WeiboTimeLineActivity.class);
					timeLineIntent.putExtra("user", mWeiboMsg.getUser());
					getContext().startActivity(timeLineIntent);
				}
				break;
			// A tap on the whole item opens the detail screen unless the item is tagged as already
			// being on it. The message is handed over through a static field on
			// WeiboDetailActivity, not through the intent.
			case R.id.weibodetailItemView:
				if (mWeiboMsg != null) {
					Object tag = v.getTag();
					if (!(tag != null && tag instanceof String && tag.equals("fromWeiboDetail"))) {
						Intent detailIntent = new Intent(getContext(), WeiboDetailActivity.class);
						WeiboDetailActivity.CurrentWeiboMessage = mWeiboMsg;
						getContext().startActivity(detailIntent);
					}
				}
				break;
			// Repost and comment both open the share editor; the boolean picks the action.
			case R.id.ToolbarRepostLayout:
				doComment(true, mWeiboMsg);
				break;
			case R.id.ToolbarCommentCountLayout:
				doComment(false, mWeiboMsg);
				break;
			case R.id.ToolbarCollectionLayout:
				doCollection(mWeiboMsg);
				break;
			case R.id.RepostLayout:
				if (mWeiboMsg != null && mWeiboMsg.getRetweetedWeibo() != null) {
					Intent weiboDetailIntent = new Intent(getContext(), WeiboDetailActivity.class);
					WeiboDetailActivity.CurrentWeiboMessage = mWeiboMsg.getRetweetedWeibo();
					getContext().startActivity(weiboDetailIntent);
				}
				break;
			case R.id.RepostWeiboToolbarRepostCountLayout:
				if (mWeiboMsg != null && mWeiboMsg.getRetweetedWeibo() != null)
					doComment(true, mWeiboMsg.getRetweetedWeibo());
				break;
			case R.id.RepostWeiboToolbarCommentLayout:
				if (mWeiboMsg != null && mWeiboMsg.getRetweetedWeibo() != null)
					doComment(false, mWeiboMsg.getRetweetedWeibo());
				break;
			// The download button opens the more-options dialog. Its entries are three parallel
			// arrays, indexed by list position: title resource ids, display strings and enabled
			// flags.
			case R.id.downloadBtn:
				final View contentView = LayoutInflater.from(getContext()).inflate(
						R.layout.weibodetailitem_moreopt_layout, null, false);
				myDialog = new MyDialog(getContext());
				myDialog.setTitle(R.string.weiboopt_moreopt_title);
				myDialog.addView(contentView);
				ListView listView = (ListView) contentView.findViewById(R.id.moreOptListView);

				Context cntx = getContext();
				boolean weibodownloadTitleEnable = false;
				int weibodownloadTitleId = 0;
				String weibodownloadTitle = "";

				// If every video already has a download, the entry offers to cancel them all;
				// otherwise it offers to download them, enabled only when there is at least one
				// video. The extra size check is needed because
				// isDownloadedAllWeiboVideoInCurrentWeibo returns true for an empty list.
				if (isDownloadedAllWeiboVideoInCurrentWeibo() && mWeiboMsg != null
						&& mWeiboMsg.getWeiboVideos().size() != 0) {
					weibodownloadTitleId = R.string.weiboopt_moreopt_cancledownloadallweibovideo;
					weibodownloadTitle = cntx.getString(R.string.weiboopt_moreopt_cancledownloadallweibovideo);
					weibodownloadTitleEnable = true;
				} else {
					weibodownloadTitleEnable = mWeiboMsg != null && mWeiboMsg.getWeiboVideos().size() != 0 ? true
							: false;
					weibodownloadTitleId = R.string.weiboopt_moreopt_downloadallweibovideo;
					weibodownloadTitle = cntx.getString(R.string.weiboopt_moreopt_downloadallweibovideo);
				}
				boolean[] enables = null;
				int[] titleIds = null;
				String[] titles = null;
				// For the user's own message only the download entry is listed; for anyone else's,
				// a follow entry comes first at position 0.
				if (WeiboTimeLineUtility.isMySelfWeibo(mWeiboMsg.getUser())) {
					enables = new boolean[] { weibodownloadTitleEnable };
					titleIds = new int[] { weibodownloadTitleId };
					titles = new String[] { weibodownloadTitle };
				} else {
					WeiboUser user = WeiboTimeLineUtility.getMySelfWeibo();
					long id = 0;
					if (user != null)
						id = user.getId();

					// Asks the service whether the current user follows the author. The reply
					// reaches onSuccess or onFailed with CONTEXT_ISATTENTIONED, and
					// updateAttentionList then rewrites entry 0.
					if (mWeiboMsg != null && mWeiboMsg.getUser() != null)
						SinaWeiboVideo.getInstance().isfollowedUser(id, mWeiboMsg.getUser().getId(),
								WeiboDetailItemView.this, CONTEXT_ISATTENTIONED);

					// the attention entry stays disabled until the follow state is known
					enables = new boolean[] { false, weibodownloadTitleEnable };
					titleIds = new int[] { R.string.weiboopt_attention, weibodownloadTitleId };
					titles = new String[] { "-", weibodownloadTitle };
				}
				// Copied into a final local so the item listener can check whether the tapped
				// entry was enabled.
				final boolean[] finalEnables = enables;

				// A resource id read from the row style's attributes is passed to the adapter, and
				// the TypedArray is recycled straight after.
				TypedArray typedArray = getContext().obtainStyledAttributes(null, R.styleable.MRRowView,
						R.attr.rowViewStyle, 0);
				listView.setAdapter(new WeiboTimeLineMoreOptAdapter(titleIds, titles, enables, typedArray
						.getResourceId(6, 0)));
				typedArray.recycle();
				myDialog.setNegativeButton(R.string.back, (OnClickListener) null);
				final Dialog dialog = myDialog.create(null);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The dialog closes on any tap, and myDialog is cleared so that a late
						// follow-state reply no longer patches the closed list.
						if (dialog != null) {
							dialog.dismiss();
							myDialog = null;
						}

						// Taps on disabled entries are ignored. The adapter item at the position
						// is read as the title resource id that titleItemClick switches on; entry
						// 0 may have been rewritten from attention to cancel attention by then.
						if (finalEnables[position])
							titleItemClick((Integer) parent.getItemAtPosition(position));
					}

				});
				dialog.show();

				break;

			default:
				break;
			}
		}
	};

	/**
	 * Acts on a chosen entry by its title resource id. The follow pair calls the service with the
	 * author's nickname, and the download pair asks for confirmation first.
	 */
	private void titleItemClick(int titleResId) {
		switch (titleResId) {
		case R.string.weiboopt_attention:
		case R.string.weiboopt_cancelattention:
			if (mWeiboMsg != null && mWeiboMsg.getUser() != null) {
				WeiboUser user = WeiboTimeLineUtility.getMySelfWeibo();
				// The current user's id, or 0 when no own account is known.
				long id = 0;
				if (user != null)
					id = user.getId();

				if (titleResId == R.string.weiboopt_attention)
					SinaWeiboVideo.getInstance().followUser(id, mWeiboMsg.getUser().getNickName(),
							WeiboDetailItemView.this, CONTEXT_FOLLOWUSER);
				else if (titleResId == R.string.weiboopt_cancelattention) {
					SinaWeiboVideo.getInstance().unfollowUser(id, mWeiboMsg.getUser().getNickName(),
							WeiboDetailItemView.this, CONTEXT_UNFOLLOWUSER);
				}
			}
			break;
		case R.string.weiboopt_moreopt_downloadallweibovideo:
			new MyDialog(getContext()).setTitle(R.string.webvideo_fragment_downloadvideo_title)
					.setMessage(R.string.weiboopt_moreopt_downloadvideotips)
					.setPositiveButton(R.string.ok, new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (mWeiboMsg != null && mWeiboMsg.getWeiboVideos().size() > 0) {
								for (WeiboVideo video : mWeiboMsg.getWeiboVideos()) {
									if (video != null) {
										// Each video is queued with the message id as a string.
										// The message is then saved, and the video is given the
										// Downloading record found by its URL, so later checks
										// count it as downloaded.
										DownloadHelper.getInstance().queue(video.getVideoUrl(), video.getTitle(),
												video.getPageUrl(), 1, String.valueOf(mWeiboMsg.getId()));
										mWeiboMsg.saveToLocal();

										Downloading d = Downloading.getDownloadingByUrl(video.getVideoUrl());
										if (d != null)
											video.setDownloading(d);
									}
								}
								showToast(getContext().getString(R.string.weiboopt_moreopt_success_downloadvideotip),
										Gravity.BOTTOM);
							}
						}
					}).setNegativeButton(R.string.cancel, (OnClickListener) null).create(null).show();
			break;
		case R.string.weiboopt_moreopt_cancledownloadallweibovideo:
			new MyDialog(getContext()).setTitle(R.string.webvideo_fragment_downloadvideo_title)
					.setMessage(R.string.weiboopt_moreopt_cancledownloadvideotips)
					.setPositiveButton(R.string.ok, new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (mWeiboMsg != null && mWeiboMsg.getWeiboVideos().size() > 0) {
								// The progress bar is shown before the cancel loop moves to a
								// background thread; closing it and the toast are called from that
								// background thread.
								showProgressBar();
								// A local copy keeps the loop working even if the view detaches
								// and mWeiboMsg is cleared in the meantime.
								final WeiboMessage weiboMsg = mWeiboMsg;
								Utility.runInBackground(new Runnable() {

									@Override
									public void run() {
										for (WeiboVideo video : weiboMsg.getWeiboVideos()) {
											if (video != null && video.getDownloading() != null) {
												DownloadHelper.getInstance().cancel(video.getDownloading().id);
												video.setDownloading(null);
											}
										}
										closeProgressBar();
										showToast(getContext().getString(
												R.string.weiboopt_moreopt_success_cancledownloadvideotip),
												Gravity.BOTTOM);
									}
								});

							}
						}
					}).setNegativeButton(R.string.cancel, (OnClickListener) null).create(null).show();
			break;
		default:
			break;
		}
	}

	/**
	 * This helper, like the two progress-bar helpers below it, acts only when the view's context
	 * is an MRBaseActivity and does nothing otherwise.
	 */
	private void showToast(String msg, int gravity) {
		Context context = getContext();
		if (context != null && context instanceof MRBaseActivity) {
			((MRBaseActivity) context).showMessage(msg, gravity);
		}
	}

	private void showProgressBar() {
		Context context = getContext();
		if (context != null && context instanceof MRBaseActivity) {
			((MRBaseActivity) context).showProgressBar();
		}
	}

	private void closeProgressBar() {
		Context context = getContext();
		if (context != null && context instanceof MRBaseActivity) {
			((MRBaseActivity) context).closeProgressBar();
		}
	}

	/**
	 * Returns true unless some non-null video lacks a Downloading record, so an empty list or an
	 * all-null list counts as fully downloaded. For three videos where the second has no record,
	 * the loop stops at the second and returns false.
	 */
	private boolean isDownloadedAllWeiboVideoInCurrentWeibo() {
		boolean isAll = true;
		if (mWeiboMsg != null && mWeiboMsg.getWeiboVideos().size() > 0) {
			for (WeiboVideo video : mWeiboMsg.getWeiboVideos()) {
				if (video != null && video.getDownloading() == null) {
					isAll = false;
					break;
				}
			}
		}
		return isAll;
	}

	/**
	 * Stores the message without rendering it; the views keep showing the old content until
	 * showWeiboDetailItemView runs.
	 */
	public void setMessage(WeiboMessage msg) {
		mWeiboMsg = msg;
	}

	public WeiboMessage getMessage() {
		return mWeiboMsg;
	}

	@Override
	protected void onDetachedFromWindow() {
		SinaWeiboVideo.getInstance().removeIWeiboVideoCallback(this);
		mDestoryed = true;
		mHeadThumbnail = null;
		mName = null;
		mWeiboContent = null;
		mRepostContent = null;
		mRepostCount = null;
		mWeiboMsg = null;
		mWeiboCreatTime = null;
		mCollection = null;
		mTabarItemClickListener = null;
		mDownBtn = null;
		mWeiboDetailToolbar = null;
		mRepostToolbar = null;
		mRepostWeibocreattime = null;
		mRepostWeibocommentCount = null;
		mRepostWeiboRepostCount = null;
		if (mWeiboViewPager != null) {
			mWeiboViewPager.setAdapter(null);
			mWeiboViewPager = null;
		}
		myDialog = null;
		mLinkTextClickListener = null;
		mImageViewPicDelegate = null;
		mWeiboImagePagerLayout = null;
		super.onDetachedFromWindow();
	}

	public void doComment(boolean isRepost, WeiboMessage msg) {
		if (msg != null) {
			String message = msg.getText();
			String userNickName = msg.getUser() != null ? msg.getUser().getNickName() : "";
			if (isRepost)
				message = "//@" + userNickName + ": " + message;
			else
				message = "";

			Intent intent = new Intent(getContext(), WeiboShareEditActivity.class);
			intent.putExtra("accountType", "1");
			intent.putExtra("message", message);
			// 1002: repost, 1003: comment
			intent.putExtra("weiboActionType", isRepost ? 1002 : 1003);
			intent.putExtra("weiboId", msg.getId());
			getContext().startActivity(intent);
		}
	}

	/**
	 * Sends a favorite or unfavorite request; the local flag changes only in onSuccess. Favoriting
	 * a message whose videos are not all downloaded also offers to download them.
	 */
	public void doCollection(WeiboMessage msg) {
		if (msg != null) {
			if (msg.getIsFavorited()) {
				SinaWeiboVideo.getInstance().removeFavorite(msg.getId(), WeiboDetailItemView.this,
						CONTEXT_REMOVEFAVORITEWEIBO);
			} else {
				SinaWeiboVideo.getInstance().favorite(msg.getId(), WeiboDetailItemView.this, CONTEXT_FAVORITEWEIBO);
				if (msg.getWeiboVideos().size() > 0 && !isDownloadedAllWeiboVideoInCurrentWeibo()) {
					titleItemClick(R.string.weiboopt_moreopt_downloadallweibovideo);
				}
			}
		}
	}

	/**
	 * Replies from the service, where context is the integer code sent with the request and a null
	 * result is treated as failure. The favorite flag is updated on the calling thread, while the
	 * label refresh is posted to the UI thread.
	 */
	@Override
	public void onSuccess(Object result, Object context) {
		if (mDestoryed)
			return;
		if (result != null) {
			if ((Integer) context == CONTEXT_FAVORITEWEIBO || (Integer) context == CONTEXT_REMOVEFAVORITEWEIBO) {
				if (mWeiboMsg != null) {
					mWeiboMsg.setIsFavorited((Integer) context == CONTEXT_FAVORITEWEIBO);
				}
				Utility.runInUIThread(new Runnable() {
					@Override
					public void run() {
						updateFavoriteStatue();
					}
				});

				showToast(
						getContext().getString(
								(Integer) context == CONTEXT_FAVORITEWEIBO ? R.string.weibo_collectionsuccess_msg
										: R.string.weibo_uncollectionsuccess_msg), Gravity.BOTTOM);
			} else if ((Integer) context == CONTEXT_FOLLOWUSER || (Integer) context == CONTEXT_UNFOLLOWUSER) {
				showToast(
						getContext().getString(
								(Integer) context == CONTEXT_FOLLOWUSER ? R.string.weibo_attentionsuccess_msg
										: R.string.weibo_unattentionsuccess_msg), Gravity.BOTTOM);
			} else if ((Integer) context == CONTEXT_ISATTENTIONED) {
				// A non-null reply to the follow check is taken to mean the user already follows
				// the author, so entry 0 becomes cancel attention.
				updateAttentionList(true);
			}
		} else {
			onFailed(context);
		}
	}

	@Override
	public void onFailed(Object context) {
		if (mDestoryed)
			return;
		if ((Integer) context == CONTEXT_FAVORITEWEIBO || (Integer) context == CONTEXT_REMOVEFAVORITEWEIBO) {
			showToast(
					getContext().getString(
							(Integer) context == CONTEXT_FAVORITEWEIBO ? R.string.weibo_collectionerror_msg
									: R.string.weibo_uncollectionerror_msg), Gravity.BOTTOM);
		} else if ((Integer) context == CONTEXT_FOLLOWUSER || (Integer) context == CONTEXT_UNFOLLOWUSER) {
			showToast(
					getContext().getString(
							(Integer) context == CONTEXT_FOLLOWUSER ? R.string.weibo_attentionerror_msg
									: R.string.weibo_unattentionerror_msg), Gravity.BOTTOM);
		} else if ((Integer) context == CONTEXT_ISATTENTIONED) {
			// A failed follow check is treated as not following, so entry 0 offers attention.
			updateAttentionList(false);
		}
	}

	/**
	 * Runs only while the dialog is open. It rewrites entry 0 with the display text and title id
	 * for the given state, so isAttention true yields cancel attention and the next tap calls
	 * unfollow; the entry stays disabled for the user's own message.
	 */
	private void updateAttentionList(final boolean isAttention) {
		if (myDialog != null && myDialog.getView() != null)
			Utility.runInUIThread(new Runnable() {
				@Override
				public void run() {
					ListView listView = (ListView) myDialog.getView().findViewById(R.id.moreOptListView);
					if (listView != null) {
						ListAdapter adapter = listView.getAdapter();
						if (adapter != null && adapter instanceof WeiboTimeLineMoreOptAdapter) {
							boolean attentionEnable = WeiboTimeLineUtility.isMySelfWeibo(mWeiboMsg.getUser()) ? false
									: true;
							((WeiboTimeLineMoreOptAdapter) adapter).updateTiltes(
									0,
									getContext().getString(
											isAttention ? R.string.weiboopt_cancelattention
													: R.string.weiboopt_attention),
									attentionEnable ? true : false,
									!isAttention ? R.string.weiboopt_attention : R.string.weiboopt_cancelattention);
							((WeiboTimeLineMoreOptAdapter) adapter).notifyDataSetChanged();
						}
					}
				}
			});
	}

	/**
	 * Colours dot i with the selected colour when i equals the position and with the default
	 * colour otherwise; every child must be an ImageView, as initweiboVideoViewpage adds them.
	 */
	private void pageViewonPageSelected(int selectedPosition) {
		if (mWeiboImagePagerLayout != null)
			for (int i = 0; i < mWeiboImagePagerLayout.getChildCount(); i++) {
				ImageView view = (ImageView) mWeiboImagePagerLayout.getChildAt(i);
				view.setBackgroundColor(getResources().getColor(
						i == selectedPosition ? R.color.weibovideo_pagecontrolimg_color
								: R.color.weibovideo_pagecontrolimg_default_color));
			}
	}

	/**
	 * Only page selection is handled, and it moves the highlighted dot to the new page.
	 */
	class WeiboPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int arg0) {
			pageViewonPageSelected(arg0);
		}

	}
}
