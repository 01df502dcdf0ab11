/*
 * Shows a list of comments or reposts whose items may be WeiboComment or WeiboMessage, each row
 * with avatar, nickname, formatted date and spannable text. Tapping the avatar starts
 * WeiboTimeLineActivity with that row's user. Avatars load through the same URL-to-path map used
 * by the other adapters: a file already on disk is decoded at once, otherwise the download
 * callback saves it and hands the bytes to WeiboTimeLineUtility with the list view. As a scroll
 * listener it shows the section view once the list scrolls past the first three items.
 */
package com.belnovio.android.weibo.adapter;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belnovio.android.R;
import com.belnovio.android.adapter.MRBaseAdapter;
import com.belnovio.android.net.util.WebImageApi;
import com.belnovio.android.util.Utility;
import com.belnovio.android.weibo.IImageViewSetter;
import com.belnovio.android.weibo.LinkTextClickListener;
import com.belnovio.android.weibo.WeiboComment;
import com.belnovio.android.weibo.WeiboMessage;
import com.belnovio.android.weibo.WeiboTimeLineUtility;
import com.belnovio.android.weibo.WeiboUser;
import com.belnovio.android.weibo.activity.WeiboTimeLineActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class WeiboCommentsAdapter extends MRBaseAdapter implements AbsListView.OnScrollListener,IImageViewSetter {

	public enum CommentListType {
		Repost,Comment
	}
	/**
	 * Image URL to saved path; null means a download is pending, and removal lets a later bind
	 * retry.
	 */
	private Map<String,String> _imageMapping = new HashMap<String,String>();
	private ListView _listView = null;
	private View _sectionView = null;
	public WeiboCommentsAdapter(ListView listView,View sectionView){
		_listView = listView;
		_sectionView = sectionView;
	}
	
	@SuppressLint("SimpleDateFormat") 
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		// When the base adapter reports no data, the single empty view stands in for the row.
		if(showEmptyView()){
			return getEmptyView();
		}else if(convertView == null || convertView == getEmptyView()){
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.weibocomments_item_layout, null);
		}else{
			view = convertView;
		}
		Object obj = getItem(position);
		if(obj == null){
			return null;
		}
		WeiboUser user = null;
		Date createDate = null;
		String text = null;
		// Both item types expose user, date and text; any other type yields a null row.
		if(obj instanceof WeiboComment){
			user = ((WeiboComment)obj).getUser();
			createDate = ((WeiboComment)obj).getCreateDate();
			text = ((WeiboComment)obj).getText();
		}else if(obj instanceof WeiboMessage){
			user = ((WeiboMessage)obj).getUser();
			createDate = ((WeiboMessage)obj).getCreateDate();
			text = ((WeiboMessage)obj).getText();
		}else{
			return null;
		}
		ImageView userIcon = (ImageView)view.findViewById(R.id.WeiboUserIcon);
		TextView userName = (TextView)view.findViewById(R.id.WeiboUserNameTextView);
		TextView date = (TextView)view.findViewById(R.id.WeiboDateTextView);
		TextView content = (TextView)view.findViewById(R.id.WeiboContentTextView);
		
		// The plain tag holds the avatar URL, while the user object sits under a resource-id key
		// that the click listener reads back.
		userIcon.setTag(user.getAvatar());
		userIcon.setTag(R.string.weibodetail_title, user);
		userIcon.setImageResource(R.drawable.avatar);
		setImageView(userIcon, user.getAvatar());
		userName.setText(user.getNickName());
		
		
		// A null date gives empty text; otherwise the pattern comes from a string resource.
		date.setText(createDate == null ? "" : new SimpleDateFormat(parent.getContext().getString(R.string.weibotimeline_timeformat)).format(createDate));
		content.setText(WeiboTimeLineUtility.convertNormalStringToSpannableString(text));
		// LinkTextClickListener handles touches on the links in the spannable content.
		content.setOnTouchListener(new LinkTextClickListener());
		
		// The user is read from the view's tag at click time, so the click opens the user of the
		// latest bind.
		userIcon.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(),WeiboTimeLineActivity.class);
				intent.putExtra("user", (WeiboUser)v.getTag(R.string.weibodetail_title));
				v.getContext().startActivity(intent);
			}
			
		});
		
		// Only the last row gets border_mid; with getCount of 5, position 4 gets it and positions
		// 0 to 3 get border_divider_bottom.
		view.setBackgroundResource(position == getCount() - 1 ? R.drawable.border_mid : R.drawable.border_divider_bottom);
		
		return view;
	}
	
	@Override
	public void recycle() {
		super.recycle();
	}
	
	@Override
	public void destory() {
		_imageMapping.clear();
		_listView = null;
		_sectionView = null;
		super.destory();
	}
	
	/**
	 * Checks the map, then the temp file on disk; a hit is decoded and shown now, a miss stores
	 * null and starts a download.
	 */
	@Override
	public void setImageView(final ImageView imageView,final String imageUrl) {
		if(_imageMapping == null){
			return;
		}
		if(!_imageMapping.containsKey(imageUrl)){
			String path = Utility.getTempFullPath(imageUrl);
			if(Utility.isFileExists(path))_imageMapping.put(imageUrl, path);
		}
		if(_imageMapping.containsKey(imageUrl)){
			String path = _imageMapping.get(imageUrl);
			Bitmap bitmap = Utility.getBitmap(path);
			if (imageView != null && bitmap!=null) {
				imageView.setImageBitmap(bitmap);
			}
		}else{
			_imageMapping.put(imageUrl, null);
			WebImageApi.ImageCallback callback = new WebImageApi.ImageCallback() {

				@Override
				public void imageLoaded(final ImageView imageView,byte[] imageStream, String imageUrl) {
					try {					
							
							String path = Utility.getTempFullPath(imageUrl);
							if(Utility.saveFile(path, imageStream))
								_imageMapping.put(imageUrl, path);
							else
								_imageMapping.remove(imageUrl);
							WeiboTimeLineUtility.setImageViewBitmap(imageStream, imageUrl, _listView);
	
					}catch (OutOfMemoryError e) {
						//清空缓存
						_imageMapping.clear();
						System.gc();
					}catch (Exception e) {
						_imageMapping.remove(imageUrl);
					}
				}
				
			};
			WebImageApi.downloadImage(imageView, imageUrl, callback);
		}
	}
	
	/**
	 * firstVisibleItem of 3 or more shows the section view; 0 to 2 hide it.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
		if(_sectionView != null){
			_sectionView.setVisibility(firstVisibleItem > 2 ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
}
