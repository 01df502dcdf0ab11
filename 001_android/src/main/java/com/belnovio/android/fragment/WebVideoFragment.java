/*
 * Builds the web video home screen: a download row showing two download counts, a Weibo row, a
 * browser row, and a list of saved cloud-disk entries. The cloud-disk list is read on a background
 * thread by getData, drawn on the UI thread by showData, and rebuilt after every add or delete.
 * Edit mode is entered from the top bar submenu and left by the done button, back press or menu
 * key; it shows row checkboxes and the bottom edit bar, whose delete callback lands in onDelete.
 * The add dialog preselects the entries in _selectClouddiskMap, and saveClouddiskToDB diffs the
 * confirmed choice against that map. Observer notifications refresh rows on the UI thread, and
 * onDestroyView unregisters the fragment and nulls the views and maps that later callbacks check.
 */
package com.belnovio.android.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belnovio.android.MRUtility;
import com.belnovio.android.R;
import com.belnovio.android.activity.BrowserActivity;
import com.belnovio.android.activity.DownloadListActivity;
import com.belnovio.android.activity.MRBaseActivity;
import com.belnovio.android.activity.MReliPlayerActivity;
import com.belnovio.android.clouddisk.ClouddiskContent;
import com.belnovio.android.clouddisk.ClouddiskUtility;
import com.belnovio.android.clouddisk.adapter.RecommendClouddisAdapter;
import com.belnovio.android.model.Downloading;
import com.belnovio.android.net.util.WebImageApi;
import com.belnovio.android.net.util.WebImageApi.ImageCallback;
import com.belnovio.android.share.ShareProvider;
import com.belnovio.android.share.ShareProviderFactory;
import com.belnovio.android.util.AnalyticsHelper;
import com.belnovio.android.util.MRObserver;
import com.belnovio.android.util.ObserverManager;
import com.belnovio.android.util.Utility;
import com.belnovio.android.view.BookmarkContainer;
import com.belnovio.android.view.BookmarkView;
import com.belnovio.android.view.widget.MRActionView;
import com.belnovio.android.view.widget.MRBottomEditBar;
import com.belnovio.android.view.widget.MRBottomEditBar.MRBottomEditBarDelegate;
import com.belnovio.android.view.widget.MRRowView;
import com.belnovio.android.view.widget.MRTopBar;
import com.belnovio.android.view.widget.MRTopBar.OnSubMenuListener;
import com.belnovio.android.view.widget.MyDialog;
import com.belnovio.android.weibo.IImageViewSetter;
import com.belnovio.android.weibo.WeiboTimeLineUtility;
import com.belnovio.android.weibo.WeiboUser;
import com.belnovio.android.weibo.activity.WeiboBindHelpActivity;
import com.belnovio.android.weibo.activity.WeiboRecommendUsersActivity;
import com.belnovio.android.weibo.activity.WeiboTimeLineActivity;
import com.belnovio.android.weibo.activity.WeiboTimeLineActivity.WeiboTimelineContentType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WebVideoFragment extends MRBaseFragment implements MRObserver, OnSubMenuListener, MRBottomEditBarDelegate, IImageViewSetter{

	/**
	 * Popup currently on screen, either the bookmark popup or the add-cloud-disk dialog; it is
	 * replaced each time a new popup is built.
	 */
	private MRActionView _popView;
	private MRBottomEditBar _editBar = null;
	private LinearLayout _clouddiskContainer = null;
	/**
	 * Edit-mode flag read by row creation, row clicks, the right top-bar button and the animation
	 * end callback.
	 */
	private boolean _editing = false;
	private RecommendClouddisAdapter _recommendClouddisAdapter = null;
	/**
	 * Cloud-disk id to entry for every non-null entry that showData last drew. It preselects items
	 * in the add dialog and is consumed by the diff in saveClouddiskToDB; it is set to null in
	 * onDestroyView.
	 */
	private ConcurrentHashMap<String , ClouddiskContent> _selectClouddiskMap = new ConcurrentHashMap<String, ClouddiskContent>();
	/**
	 * Logo url to local temp file path. A url can map to null while its download is pending, so a
	 * repeat call for the same url does not start a second download.
	 */
	private Map<String, String> _imageMapping = new HashMap<String, String>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		View view = inflater.inflate(R.layout.webvideofragment, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The top bar is set up before the rows so the submenu listener exists before any row
		// click can route through onSubMenuItemSelected.
		initTopBar();
		
		// Provider "1" is looked up once here and captured by the click listener; notify looks it
		// up again because its state may change later.
		final ShareProvider provider = ShareProviderFactory.getInstance("1");
		
		// One listener serves all the top rows and dispatches on view id. The getActivity check
		// drops clicks that arrive after the fragment is detached.
		OnClickListener onClickListener = new OnClickListener() {
			public void onClick(View v) {
				if(getActivity() != null)
				{
					switch (v.getId()) {
					case R.id.CacheVideo:
						Intent cacheIntent  = new Intent(getActivity(), DownloadListActivity.class);
						getActivity().startActivity(cacheIntent);
						break;
					case R.id.SinaWeiboVideo:
						if(getActivity() == null || provider == null)
							return;
						if(!Utility.checkRealNetwork())
						{
							MRUtility.showNetworkInfo(false);
							return;
						}
						Utility.LogD("Debug", "SinaWeiboVideo");
						// Unauthorized users go to the bind help screen. Authorized users open
						// their own home timeline, and nothing opens if getMySelfWeibo returns
						// null.
						if(!provider.isAuthorized())
						{
							Intent weiboRecommentWeiboListIntent = new Intent(getActivity(), WeiboBindHelpActivity.class);
				        	getActivity().startActivity(weiboRecommentWeiboListIntent);
							
						} else {
							WeiboUser user = WeiboTimeLineUtility.getMySelfWeibo();
							if(user != null)
							{
								Intent intent = new Intent(getActivity(), WeiboTimeLineActivity.class);
								intent.putExtra("user", user);
								intent.putExtra("weiboTimelineContentType", WeiboTimelineContentType.Home.ordinal());
								getActivity().startActivity(intent);
							}
							
						}
						break;
					case R.id.WebBrower:
		        		if(Utility.checkRealNetwork())
						{
							Intent intent = new Intent(getActivity(), BrowserActivity.class);
							getActivity().startActivity(intent);
							
						} else {
							MRUtility.showNetworkInfo(false);
						}
						break;
					case R.id.AddClouddiskRes:
						// The add row reuses the submenu path so both entry points open the same
						// dialog; the missing break only falls into default, which breaks.
						onSubMenuItemSelected(R.string.webvideo_fragment_addclouddiskres_title);
					default:
						break;
					}
				}
			}
		};
		
		MRRowView downloadLayout = (MRRowView)findViewById(R.id.CacheVideo);
		// Formats the two counts as "a/b"; for example, counts 2 and 5 give "2/5". notify repeats
		// this when the download list changes.
		downloadLayout.setRowText(String.format("%d/%d", Downloading.getDownloadingCount(1),Downloading.getDownloadingCount(2)));
		downloadLayout.setOnClickListener(onClickListener);
		findViewById(R.id.WebBrower).setOnClickListener(onClickListener);
		MRRowView sinaWeiboVideoLayout = (MRRowView)findViewById(R.id.SinaWeiboVideo);
		// When authorized, the description is cleared and the nickname goes into the title, or the
		// plain title if the nickname is empty. Otherwise the unbind description is shown. notify
		// applies the same rule.
		if(provider != null && provider.isAuthorized())
		{
			sinaWeiboVideoLayout.setRowDesc("");
			if(Utility.stringIsEmpty(provider.getAccount().nickName ))
			{
				sinaWeiboVideoLayout.setRowName(R.string.weibo_sina_title);
			}else{
				sinaWeiboVideoLayout.setRowName(String.format(getString(R.string.weibosina_nickname_title), provider.getAccount().nickName));
			}
		}else
		{
			sinaWeiboVideoLayout.setRowDesc(R.string.weibo_unbind);
		}
		sinaWeiboVideoLayout.setOnClickListener(onClickListener);
		
		_editBar = (MRBottomEditBar)findViewById(R.id.BottomEditBar);
		_editBar.setDeleteText(R.string.edit_remove);
		_editBar.setDeleteIcon(R.drawable.icon_clear);
		// With the delegate set, the bar calls back into onDelete, onSelectAll and onDone.
		_editBar.delegate = this;
		_clouddiskContainer = (LinearLayout)findViewById(R.id.ClouddiskContainer);
		
		findViewById(R.id.AddClouddiskRes).setOnClickListener(onClickListener);

		// Runs after _editBar and _clouddiskContainer are assigned, because showData returns
		// without drawing while either is null.
		getData(true);
		// These four names are the ones notify handles; onDestroyView removes this observer again.
		ObserverManager.getInstance().addObserver("notify_downloadvideolist_changed", this);
		ObserverManager.getInstance().addObserver("notify_shareaccount_changed", this);
		ObserverManager.getInstance().addObserver("notify_weibouserinfo_completed", this);
		ObserverManager.getInstance().addObserver("notify_weibosinaweibo_bind", this);
		
	}
	
	public void handleMessage(Message msg) {
	}
	
	/**
	 * Builds the bookmark popup with a close button that dismisses it.
	 */
	public void showBookmarkPop(){
		final Context context = getActivity();
		View contentView = LayoutInflater.from(context).inflate(R.layout.bookmark_activity, null);
		
		Button close = (Button)contentView.findViewById(R.id.dialog_close);
		close.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dismissPoperView();
			}
		});
		
		BookmarkContainer container = (BookmarkContainer)contentView.findViewById(R.id.BookmarkContainer);
		
		BookmarkView view = BookmarkView.createView(context);
		view.show(container, 0, 0);
		
		// Dismisses any popup still showing before _popView is overwritten, so the old one is not
		// left open.
		dismissPoperView();
		
		_popView = new MRActionView(context, contentView);
		_popView.show();
	}
	
	/**
	 * Hides the left view, routes submenu picks to onSubMenuItemSelected and installs the right
	 * button for the current mode.
	 */
	public void initTopBar()
	{
		setCustomTopBar(R.layout.topbarview_default);
		setTitle(getString(R.string.webvideo_fragment_title));
		getCustomTopBar().showLeftView(false);
		getCustomTopBar().setOnSubMenuListener(this);
		showRightView();
	}
	
	/**
	 * Picks the done layout while editing and the more layout otherwise; setEditing calls this
	 * again to swap them. A click leaves edit mode, or opens a two-item submenu whose title ids
	 * are the cases in onSubMenuItemSelected.
	 */
	private void showRightView()
	{
		int resourceId = R.layout.topbarview_done;
		if (!_editing) {
			resourceId = R.layout.topbarview_more;
		}
		OnClickListener onClickListener = new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(_editing)
				{
					setEditing(!_editing);
				}else{
					if(getCustomTopBar() != null)
					{
						int[] icons = {R.drawable.icon_edit, R.drawable.icon_addfold_hl};
						int[] titles = {R.string.submenu_edit, R.string.webvideo_fragment_addclouddiskres_title};
						getCustomTopBar().showSubMenuItems(icons, titles);
					}
				}
			}
		};
		getCustomTopBar().changeRightBtnLayout(LayoutInflater.from(getActivity()),
				resourceId, onClickListener);
	}

	/**
	 * The list is read off the UI thread and handed to showData on the UI thread; showData closes
	 * the progress bar that this may show.
	 */
	private void getData(boolean isShowProgress)
	{
		if(isShowProgress)
			showProgressBar();
		Utility.runInBackground(new Runnable()
		{
			@Override
			public void run() {
				final ArrayList<ClouddiskContent> clouddiskList = ClouddiskContent.getClouddiskList();
				Utility.runInUIThread(new Runnable()
				{
					@Override
					public void run() {
						showData(clouddiskList);
					}
				});
			}
		});
	}

	private void showData(ArrayList<ClouddiskContent> clouddiskList)
	{
		// Both views are null after onDestroyView, so a load that finishes late draws nothing.
		if(_editBar == null || _clouddiskContainer == null)
			return;
		_clouddiskContainer.removeAllViews();
		closeProgressBar();
		// The map is rebuilt from the list being drawn, so it always matches the rows on screen.
		_selectClouddiskMap.clear();
		if(clouddiskList == null || clouddiskList.size() == 0)
		{
			_clouddiskContainer.setVisibility(View.GONE);
		}else{
			_clouddiskContainer.setVisibility(View.VISIBLE);
			// Gives the edit bar the full list so that its select-all and delete work on every
			// entry.
			_editBar.setAllItems(clouddiskList);
			for(int i = 0;i<clouddiskList.size();i++)
			{
				final ClouddiskContent clouddiskContent = clouddiskList.get(i);
				if(clouddiskContent == null)
					continue;
				_selectClouddiskMap.put(clouddiskContent.getClouddiskId(), clouddiskContent);
				MRRowView  view = createFolderRowView(clouddiskContent);
				int resourceId = 0;
				// Background follows position: one item gets single; otherwise the first gets top,
				// the last bottom and the rest mid. With three items the rows are top, mid and
				// bottom.
				if(clouddiskList.size() == 1)
				{
					resourceId = R.drawable.row_single;
				}else if(i == 0)
				{
					resourceId = R.drawable.row_top;
				}else if(i == clouddiskList.size() - 1)
				{
					resourceId = R.drawable.row_bottom;
				}else{
					resourceId = R.drawable.row_mid;
				}
				if(resourceId != 0)
					view.setBackgroundResource(resourceId);
				_clouddiskContainer.addView(view);
			}
		}
	}
	
	/**
	 * Builds one row whose checkbox matches the current edit mode and the edit bar's selection.
	 * Its click and long-press actions depend on _editing at click time.
	 */
	private MRRowView createFolderRowView(final ClouddiskContent clouddiskContent)
	{
		MRRowView mRRowView;

		mRRowView = MRRowView.createRowView(getActivity(), R.layout.folder_row);
		ImageView selectedView = (ImageView) mRRowView.findViewById(R.id.RowCheckBox);
		if(selectedView != null)
		{
			selectedView.setVisibility(_editing ? View.VISIBLE : View.GONE);
			if(_editing && _editBar != null)
			{
				selectedView.setSelected(_editBar.isItemSelected(clouddiskContent));
			}
		}
		mRRowView.setRowName(clouddiskContent.getName());
		mRRowView.setRowText("");
		mRRowView.hideRowDesc(true);
		// An entry without a logo url uses its type icon. Otherwise a placeholder is shown, the
		// icon is tagged with the url, and setImageView loads the image from cache, disk or
		// network.
		if(Utility.stringIsEmpty(clouddiskContent.getLogo()))
		{
			mRRowView.setRowIcon(clouddiskContent.getLogoByType());
		}else{
			mRRowView.setRowIcon(R.drawable.clouddisk_default);
			mRRowView.get_rowIcon().setTag(clouddiskContent.getLogo());
			setImageView(mRRowView.get_rowIcon(), clouddiskContent.getLogo());
		}
		mRRowView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// In edit mode a tap toggles the checkbox and reports the new state to the edit
				// bar. Otherwise it logs an analytics event and opens the browser on the entry's
				// url and name.
				if(_editing)
				{
					ImageView selectedView = (ImageView)arg0.findViewById(R.id.RowCheckBox);
					selectedView.setSelected(!selectedView.isSelected());
					if(_editBar != null)
					{
						_editBar.setItemSelected(clouddiskContent, selectedView.isSelected());
					}
				}else{
					if(getActivity() == null)
						return;
					AnalyticsHelper.onEvent(getActivity(), "NetDiskClick", clouddiskContent.getName());
					Intent intent = new Intent(getActivity(), BrowserActivity.class);
					intent.putExtra("homeUrl", clouddiskContent.getUrl());
					intent.putExtra("homeTile", clouddiskContent.getName());
					getActivity().startActivity(intent);
				}
			}
		});
		// A long press asks to delete this single entry, then reloads the list with a progress
		// bar. Returning true consumes the press, so the click listener does not also fire.
		mRRowView.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				new MyDialog(getActivity())
				.setTitle(R.string.webvideo_fragment_deleteclouddisklist_title)
				.setMessage(String.format(getString(R.string.webvideo_fragment_deleteclouddisklist_msg), clouddiskContent.getName()))
				.setPositiveButton(R.string.ok,  new OnClickListener(){
					public void onClick(View v) {
						if(clouddiskContent != null)
							ClouddiskContent.deleteFromDBById(clouddiskContent.getClouddiskId());
						getData(true);
					}
				}).setNegativeButton(R.string.cancel, null).create(null).show();
				return true;
			}
		});
		return mRRowView;
	}
	
	/**
	 * The order is: set the flag, swap the right button, update the edit bar, clear every row
	 * checkbox, animate the top section, then toggle the host's menu bar. The cast needs an
	 * MReliPlayerActivity host.
	 */
	private void setEditing(final boolean editing)
	{
		_editing = editing;
		showRightView();
		if(_editBar != null)
			_editBar.setEditing(_editing, false);
		
		int count = 0;
		if(_clouddiskContainer != null)
			count = _clouddiskContainer.getChildCount();

		for (int i = 0; i < count; i++) {
			View row = _clouddiskContainer.getChildAt(i);
			ImageView selectedView = (ImageView)row.findViewById(R.id.RowCheckBox);
			if(selectedView != null)
			{
				selectedView.setVisibility(_editing ? View.VISIBLE : View.GONE);
				selectedView.setSelected(false);
			}
		}
		
		final View topLayout = findViewById(R.id.topLayout);
		final View browerView = findViewById(R.id.WebBrower);
		final View parent = (View) topLayout.getParent();

		// With a height of 120, entering edit mode slides the parent from 0 to -120 and hides
		// topLayout and the browser row at the end. Leaving slides from -120 back to 0 with both
		// views shown from the start.
		int height = topLayout.getHeight();
		parent.clearAnimation();
		TranslateAnimation anim = new TranslateAnimation(0, 0, _editing ? 0 : -height, _editing ? -height
				: 0);
		anim.setDuration(100);
		anim.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				topLayout.setVisibility(View.VISIBLE);
				browerView.setVisibility(View.VISIBLE);
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// Reads _editing when the animation ends rather than when it starts, so the final
				// visibility follows the latest mode.
				topLayout.setVisibility(_editing ? View.GONE : View.VISIBLE);
				browerView.setVisibility(_editing ? View.GONE : View.VISIBLE);
			}
		});
		parent.startAnimation(anim);
		
		((MReliPlayerActivity)getActivity()).showMenuBar(!_editing);
	}
	
	/**
	 * Returns true only when the press was used to leave edit mode, so the caller can fall back to
	 * its default handling.
	 */
	public boolean onBackPressed()
	{
		boolean isHandled = true;
		if(_editing)
		{
			setEditing(!_editing);
		}else{
			isHandled = false;
		}
		return isHandled;
	}
	
	/**
	 * The menu key leaves edit mode, or simulates a tap on the right button to open the submenu;
	 * false is always returned.
	 */
	public boolean onMenuOpened()
	{
		if (_editing) {
			setEditing(!_editing);
		} else {
			MRTopBar topBar = getCustomTopBar();
			if (topBar != null && topBar.getRightView() != null) {
				topBar.getRightView().performClick();
			}
		}
		return false;
	}

	@Override
	public void onDestroyView() {
		// Unregisters first, so no notification reaches notify after the views and maps below are
		// cleared.
		ObserverManager.getInstance().removeObserver(this);
		dismissPoperView();
		if(_recommendClouddisAdapter != null)
		{
			_recommendClouddisAdapter.destory();
			_recommendClouddisAdapter = null;
		}
		
		// Later image and load callbacks check these fields for null and stop once they are
		// cleared.
		_imageMapping.clear();
		_imageMapping = null;
		_selectClouddiskMap.clear();
		_selectClouddiskMap = null;
		_editBar = null;
		_clouddiskContainer = null;
		super.onDestroyView();
	}

	@Override
	public void notify(final String name, final Object sender, final Object data) {
		Utility.runInUIThread(new Runnable()
		{
			@Override
			public void run() {
				if (name.equals("notify_downloadvideolist_changed")) {
					MRRowView downloadLayout = (MRRowView)findViewById(R.id.CacheVideo);
					if(downloadLayout != null)
					{
						downloadLayout.setRowText(String.format("%d/%d", Downloading.getDownloadingCount(1),Downloading.getDownloadingCount(2)));
					}
				}else if(name.equals("notify_shareaccount_changed"))
				{
					// A null or non-string payload, or the id "1", counts as a possible change to
					// provider "1".
					if(data == null || (!(data instanceof String)) || ((String)data).equals("1"))
					{
						ShareProvider provider = ShareProviderFactory.getInstance("1");
						if(provider != null)
						{
							MRRowView sinaWeiboVideoLayout = (MRRowView)findViewById(R.id.SinaWeiboVideo);
							if(sinaWeiboVideoLayout != null)
							{
								if(provider != null && provider.isAuthorized())
								{
									sinaWeiboVideoLayout.setRowDesc("");
									if(Utility.stringIsEmpty(provider.getAccount().nickName ))
									{
										sinaWeiboVideoLayout.setRowName(R.string.weibo_sina_title);
									}else{
										sinaWeiboVideoLayout.setRowName(String.format(getString(R.string.weibosina_nickname_title), provider.getAccount().nickName));
									}
									if(getActivity() != null)
									{
										// After a bind, the recommended users screen opens only
										// when Utility.getCurrentContext() is null or is the main
										// player activity.
										final Context context = Utility.getCurrentContext();
										if(context == null || context instanceof MReliPlayerActivity)
										{
											Intent weiboRecommendUserIntent = new Intent(getActivity(), WeiboRecommendUsersActivity.class);
							        		getActivity().startActivity(weiboRecommendUserIntent);
										}
									}
								}else
								{
									sinaWeiboVideoLayout.setRowDesc(R.string.weibo_unbind);
								}
							}
						}
					}
				}else if(name.equals("notify_weibouserinfo_completed"))
				{
					ShareProvider provider = ShareProviderFactory.getInstance("1");
					if(provider != null)
					{
						MRRowView sinaWeiboVideoLayout = (MRRowView)findViewById(R.id.SinaWeiboVideo);
						if(provider != null && provider.isAuthorized())
						{
							if(sinaWeiboVideoLayout != null)
							{
								if(Utility.stringIsEmpty(provider.getAccount().nickName ))
								{
									sinaWeiboVideoLayout.setRowName(R.string.weibo_sina_title);
								}else{
									sinaWeiboVideoLayout.setRowName(String.format(getString(R.string.weibosina_nickname_title), provider.getAccount().nickName));
								}
							}
						}
					}
				}else if(name.equals("notify_weibosinaweibo_bind"))
				{
					if(getActivity() != null)
					{
						ShareProvider provider = ShareProviderFactory.getInstance("1");
						// Starts the bind flow only when the provider is not yet authorized; the
						// host must be an MRBaseActivity.
						if(provider != null && (!provider.isAuthorized()))
						{
							provider.bind((MRBaseActivity)getActivity());
						}
					}
				}
			}
		});
		
	}
	
	/**
	 * The edit item enters edit mode. The add item builds a list dialog, shows it at once and
	 * fills it after a background load.
	 */
	public void onSubMenuItemSelected(int textResource)
	{
		if(getActivity() == null)
			return;
		switch (textResource) {
			case R.string.submenu_edit:
				setEditing(true);
				break;
			case R.string.webvideo_fragment_addclouddiskres_title:
				dismissPoperView();
				View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.pop_list, null);
				if(contentView != null)
				{
					ListView list = (ListView)contentView.findViewById(R.id.DialogContentList);
					if(list != null)
					{
						// The adapter is kept in a field so the item clicks, the confirm button
						// and the background fill below all act on the same instance.
						_recommendClouddisAdapter = new RecommendClouddisAdapter(list);
						list.setAdapter(_recommendClouddisAdapter);
						list.setOnItemClickListener(new OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								Object item = parent.getItemAtPosition(position);
								if(_recommendClouddisAdapter != null && item != null)
									_recommendClouddisAdapter.itemClicked(item);
							}
						});
					}
					
					OnClickListener onClickListener = new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							switch (v.getId()) {
							case R.id.DialogButton1:
								dismissPoperView();
								break;
							// DialogButton2 is labelled OK and saves the adapter's selection;
							// DialogButton1 is labelled cancel and only closes the dialog.
							case R.id.DialogButton2:
								dismissPoperView();
								if(_recommendClouddisAdapter != null)
								{
									saveClouddiskToDB(_recommendClouddisAdapter.getSelectedItem());
								}
									
								break;
							default:
								break;
							}
						}
					};
					
					((TextView)contentView.findViewById(R.id.DialogTitleText)).setText(R.string.webvideo_fragment_addclouddisklist_title);
					Button button1 = (Button)contentView.findViewById(R.id.DialogButton2);
					Button button2 = (Button)contentView.findViewById(R.id.DialogButton1);
					button1.setText(R.string.ok);
					button1.setOnClickListener(onClickListener);
					button2.setText(R.string.cancel);
					button2.setOnClickListener(onClickListener);
					
					_popView = new MRActionView(getActivity(), contentView);
					_popView.show();
					
					Utility.runInBackground(new Runnable()
					{
						@Override
						public void run() {
							ArrayList<ClouddiskContent> clouddiskContents = ClouddiskUtility.getClouddiskList();
							// If the recommended list is null or empty, the dialog stays open with
							// an empty list.
							if(_recommendClouddisAdapter != null && clouddiskContents != null && clouddiskContents.size() > 0)
							{
								// The copy is handed to the UI thread instead of the list that
								// getClouddiskList returned.
								final ArrayList<ClouddiskContent> clouddisks = new ArrayList<ClouddiskContent>(clouddiskContents);
								Utility.runInUIThread(new Runnable()
								{
									@Override
									public void run() {
										if(_recommendClouddisAdapter != null)
										{
											if(_selectClouddiskMap != null && _selectClouddiskMap.size() > 0)
											{
												// Entries already saved are marked selected before
												// the data is set, so they appear checked when the
												// rows first draw.
												_recommendClouddisAdapter.addSelectedItems(new ArrayList<ClouddiskContent>(_selectClouddiskMap.values()));
											}
											_recommendClouddisAdapter.setData(new ArrayList<Object>(clouddisks));
										}
									}
								});
									
							}
						}
					});
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onDone() {

	}

	/**
	 * After confirmation, each ClouddiskContent in the selection is deleted by id off the UI
	 * thread and items of other types are skipped; the list is then reread and redrawn, which also
	 * closes the progress bar.
	 */
	@Override
	public void onDelete(final ArrayList<Object> selectedItems)
	{
		new MyDialog(getActivity())
		.setTitle(R.string.webvideo_fragment_deleteclouddisklist_title)
		.setMessage(R.string.webvideo_fragment_deleteallclouddisklist_msg)
		.setPositiveButton(R.string.ok,  new OnClickListener(){
			public void onClick(View v) {
				showProgressBar();
				Utility.runInBackground(new Runnable() {
					
					@Override
					public void run() {
						for(Object item : selectedItems)
						{
							if(item != null && (item instanceof ClouddiskContent))
							{
								ClouddiskContent clouddisk = (ClouddiskContent)item;
								if(clouddisk != null)
									ClouddiskContent.deleteFromDBById(clouddisk.getClouddiskId());
							}
						}
						final ArrayList<ClouddiskContent> clouddiskList = ClouddiskContent.getClouddiskList();
						Utility.runInUIThread(new Runnable() {
							
							@Override
							public void run() {
								showData(clouddiskList);
								
							}
						});
					}
				});
				
			}
		}).setNegativeButton(R.string.cancel, null).create(null).show();
	}

	@Override
	public void onSelectAll(boolean selectAll) {
		if(_clouddiskContainer != null)
		{
			int count = _clouddiskContainer.getChildCount();
			for (int i = 0; i < count; i++) {
				View row = _clouddiskContainer.getChildAt(i);
				ImageView selectedView = (ImageView)row.findViewById(R.id.RowCheckBox);
				if(selectedView != null)
				{
					selectedView.setSelected(selectAll);
				}
			}
		}
	}
	
	private void dismissPoperView()
	{
		// A popup that is not showing is neither dismissed nor cleared from the field.
		if (_popView != null && _popView.isShowing()) {
			_popView.dismiss();
			_popView = null;
		}
	}
	
	/**
	 * Runs only when the confirmed set differs from the saved set: the counts differ, or some
	 * chosen id is not in the map. With the map holding {a, b} and the choice [a, c], a is already
	 * saved and is dropped from the map, c is saved, and b remains and is deleted. showData then
	 * draws the choice directly and rebuilds the map from it.
	 */
	private void saveClouddiskToDB(final ArrayList<ClouddiskContent> clouddisks)
	{
		if(_selectClouddiskMap == null)
			return;
		Utility.runInBackground(new Runnable()
		{
			@Override
			public void run() {
				boolean hasChanged = false;
				int clouddisksCount = clouddisks == null ? 0 : clouddisks.size();
				if(clouddisksCount != _selectClouddiskMap.size())
					hasChanged = true;
				else if(clouddisksCount > 0)
				{
					for(ClouddiskContent clouddisk : clouddisks)
					{
						if(clouddisk == null)
							continue;
						if(!_selectClouddiskMap.containsKey(clouddisk.getClouddiskId()))
						{
							hasChanged = true;
							break;
						}
					}
				}
				if(hasChanged)
				{
					showProgressBar();
					// A null or empty choice saves nothing, so every entry still in the map is
					// deleted below and showData hides the container.
					if(clouddisks != null && clouddisks.size() > 0)
					{
						for(ClouddiskContent clouddisk : clouddisks)
						{
							if(clouddisk == null)
								continue;
							if(_selectClouddiskMap.containsKey(clouddisk.getClouddiskId()))
							{
								_selectClouddiskMap.remove(clouddisk.getClouddiskId());
								continue;
							}
							ClouddiskContent.saveToDB(clouddisk);
						}
					}
					// whatever is left in the map was deselected and gets removed
					if(_selectClouddiskMap.size() > 0)
					{
						ArrayList<String> ids = new ArrayList<String>(_selectClouddiskMap.keySet());
						for(String id : ids)
						{
							ClouddiskContent clouddelete = _selectClouddiskMap.remove(id);
							if(clouddelete == null)
								continue;
							ClouddiskContent.deleteFromDBById(clouddelete.getClouddiskId());
						}
					}
					Utility.runInUIThread(new Runnable()
					{
						@Override
						public void run() {
							showData(clouddisks);
						}
					});
				}
			}
		});
	}

	/**
	 * Looks up the url first in the memory map, then as a temp file on disk, and otherwise
	 * downloads it. It does nothing once the fragment's view is destroyed.
	 */
	@Override
	public void setImageView(final ImageView imageView, final String url) {
		if(_imageMapping == null || _clouddiskContainer == null)
			return;
		if(!_imageMapping.containsKey(url))
		{	
			String fullPath = Utility.getTempFullPath(url);
			if(Utility.isFileExists(fullPath))
			{
				_imageMapping.put(url, fullPath);
			}
		}
		if(_imageMapping.containsKey(url))
		{
			String fullPath = _imageMapping.get(url);
			Bitmap bitmap = Utility.getBitmap(fullPath);
			if (imageView != null && bitmap != null) {
				imageView.setImageBitmap(bitmap);
			}
		}else
		{
			_imageMapping.put(url, null);
			
			// The callback saves the bytes to the temp path and records that path, or removes the
			// key on a failed save so a later call retries. It then hands the bytes and the
			// container to setImageViewBitmap.
			WebImageApi.downloadImage(imageView, url, new ImageCallback() {
				
				@Override
				public void imageLoaded(ImageView imageView, byte[] imageBuffer, String imageId) {
					try {
						String fullPath = Utility.getTempFullPath(imageId);
						if (Utility.saveFile(fullPath, imageBuffer))
							_imageMapping.put(imageId, fullPath);
						else
							_imageMapping.remove(imageId);
						WeiboTimeLineUtility.setImageViewBitmap(imageBuffer, imageId, _clouddiskContainer);
					} catch (java.lang.OutOfMemoryError e) {
						_imageMapping.clear();
						System.gc();
					} catch (Exception e) {
					}
				}
			});
		}
	}
}
