/*
 * Feeds the timeline list with WeiboDetailItemView rows that render WeiboMessage items and call
 * back into this adapter to load images. When video URLs for a message arrive,
 * updateWeiboMgsVideoUrlReady marks that message and its retweeted message ready, appends the
 * videos, and refreshes the matching on-screen row. Image loading uses the shared URL-to-path map:
 * a file on disk is decoded at once, otherwise a download saves it and passes the bytes to
 * WeiboTimeLineUtility. destory sets the map to null, after which setImageView returns at once.
 */
package com.belnovio.android.weibo.adapter;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.belnovio.android.R;
import com.belnovio.android.adapter.MRBaseAdapter;
import com.belnovio.android.net.util.WebImageApi;
import com.belnovio.android.util.Utility;
import com.belnovio.android.view.weibo.WeiboDetailItemView;
import com.belnovio.android.weibo.IImageViewSetter;
import com.belnovio.android.weibo.WeiboMessage;
import com.belnovio.android.weibo.WeiboTimeLineUtility;
import com.belnovio.android.weibo.WeiboVideo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class WeiboTimeLineAdapter extends MRBaseAdapter implements 
	IImageViewSetter{

	private Map<String,String> _imageMapping = new HashMap<String,String>();
	private ListView _listView = null;
	
	
	public WeiboTimeLineAdapter(ListView listView){
		_listView = listView;
	}

	/**
	 * Returns early for an empty list, a non-positive id or no data. It takes the first
	 * WeiboMessage with this id not yet marked ready; messages already ready are skipped, so a
	 * repeated call does not append the same videos twice. The retweeted message, if present, is
	 * marked and receives the same videos.
	 */
	public void updateWeiboMgsVideoUrlReady(long weiboId,ArrayList<WeiboVideo> videos){
		if(_listView == null ||_listView.getCount() <= 0 || weiboId <=0 || _data == null || 
				_data.size() <= 0){
			return;
		}
		
		WeiboMessage message = null;
		for(Object object : _data){
			if(object == null || !(object instanceof WeiboMessage)){
				continue;
			}
			
			WeiboMessage weiboMessage = (WeiboMessage)object;
			if(weiboMessage.getIsVideoUrlReady()){//不需要再更新了
				continue;
			}
			if(weiboMessage.getId() != weiboId){
				continue;
			}
			weiboMessage.setIsVideoUrlReady(true);
			weiboMessage.getWeiboVideos().addAll(videos);
			
			if(weiboMessage.getRetweetedWeibo() != null){
				weiboMessage.getRetweetedWeibo().setIsVideoUrlReady(true);
				weiboMessage.getRetweetedWeibo().getWeiboVideos().addAll(videos);
			}
			
			message = weiboMessage;
			break;
		}
		
		// getChildAt covers only the attached rows and returns null past them, which the null
		// check skips; only the row showing this message id is refreshed.
		if(message != null){
			//更新UI。
			for(int i = 0; i < _listView.getCount(); i++){
				View v = _listView.getChildAt(i);
				if(v == null || !(v instanceof WeiboDetailItemView)){
					continue;
				}
				
				WeiboDetailItemView weiboDetailItemView = (WeiboDetailItemView) v;
				if(weiboDetailItemView.getMessage() != null && weiboDetailItemView.getMessage().getId() == message.getId()){
					weiboDetailItemView.initweiboVideoViewpageInUIThread(videos);
					break;
				}
			}
		}
	}
	
	/**
	 * A new row is inflated and given this adapter as its image delegate once; a recycled view is
	 * reused only if it is a WeiboDetailItemView.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		WeiboDetailItemView weiboDetailItemView = null;
		if(convertView == null){
			weiboDetailItemView = (WeiboDetailItemView)LinearLayout.inflate(parent.getContext(), R.layout.weibodetailitem_layout,null);
			weiboDetailItemView.setImageViewPicDelegate(this);
		}else{
			if(convertView instanceof WeiboDetailItemView){
				weiboDetailItemView = (WeiboDetailItemView)convertView;
			}
		}
		
		//初始化UI。
		WeiboMessage msg = (WeiboMessage) getItem(position);
		// A null item leaves the row as it was last bound.
		if(msg != null){
			weiboDetailItemView.showWeiboDetailItemView(msg,false);
		}
		view = weiboDetailItemView;
		
		return view;
	}
	public void recycle()
	{
		super.recycle();
	}
	/**
	 * The map is set to null rather than only cleared, so later setImageView calls stop at their
	 * null check.
	 */
	public void destory() {
		if(_imageMapping != null){
			_imageMapping.clear();
			_imageMapping = null;
		}
		_listView = null;
		super.destory();
	}
	/**
	 * Map first, then the temp file on disk; a hit decodes now, a miss stores null and starts a
	 * download.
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
						// Checked because destory may have set the map to null before the download
						// finished.
						if(_imageMapping != null){
							_imageMapping.remove(imageUrl);
						}
					}
				}
				
			};
			WebImageApi.downloadImage(imageView, imageUrl, callback);
		}
	}
}
