/*
 * Pages through a message's videos, one page per WeiboVideo. Each page shows the thumbnail at the
 * same index, loaded through the IImageViewSetter delegate, and its play button posts a PlayList
 * of all the videos with the tapped one passed as the second argument. Built pages are cached by
 * position: instantiateItem reuses a cached view, and destroyItem only detaches it, so a page
 * shown again is not inflated or loaded a second time.
 */
package com.belnovio.android.weibo.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belnovio.android.R;
import com.belnovio.android.model.PlayList;
import com.belnovio.android.util.ObserverManager;
import com.belnovio.android.weibo.IImageViewSetter;
import com.belnovio.android.weibo.WeiboVideo;

import java.util.ArrayList;

public class WeiboTimeLineVideoPageAdapter extends PagerAdapter{

	private ArrayList<WeiboVideo> mVideos = null;
	/**
	 * Pages keyed by position; entries stay after destroyItem, so a page that comes back reuses
	 * its view.
	 */
	private SparseArray<View> mViews =  new SparseArray<View>();
	private ArrayList<String> mVideoThumbnails = null;
	private IImageViewSetter mImageViewPicDelegate = null;
	public WeiboTimeLineVideoPageAdapter(IImageViewSetter imageViewPicDelegate,ArrayList<WeiboVideo> videos,ArrayList<String> videoThumbnails){
		mVideos = videos;
		mVideoThumbnails = videoThumbnails;
		mImageViewPicDelegate = imageViewPicDelegate;
	}
	@Override
	public int getCount() {
		return mVideos == null ? 0 : mVideos.size();
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		// Each page's key object is its view, so the identity check is enough.
		return arg0 == arg1;
	}

    @Override
    public int getItemPosition(Object object) {
        return super.getItemPosition(object);
    }
	@Override
	public void destroyItem(ViewGroup container, int position,Object object) {
		if(container != null){
			container.removeView(mViews.get(position));
		}
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		RelativeLayout view = (RelativeLayout) mViews.get(position);
		if(view == null){
			WeiboVideo video = mVideos.get(position);
			String thumbnail = null;
			// The thumbnail list may be shorter than the video list; a missing entry leaves the
			// default image.
			if(mVideoThumbnails != null && mVideoThumbnails.size() > position){
				thumbnail = mVideoThumbnails.get(position);
			}
			LayoutInflater inflater = (LayoutInflater) container
					.getContext().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
			view = (RelativeLayout)inflater.inflate(R.layout.weibotimelinevideopage_item_layout, null);
			onClickListener listener = new onClickListener(video);
			
			ImageView img = (ImageView)view.findViewById(R.id.weiboVideoImg);
			img.setImageResource(R.drawable.morenjietu);
			img.setTag(thumbnail);
			// An empty thumbnail or a missing delegate leaves the default image in place.
			if(!TextUtils.isEmpty(thumbnail)){
				if(mImageViewPicDelegate != null){
					mImageViewPicDelegate.setImageView(img, thumbnail);
				}
			}
			
			
			view.findViewById(R.id.weiboVideoPlayBtn).setOnClickListener(listener);
			
			mViews.put(position, view);
		}	
		container.addView(view);
		return view;
	}
	
	class onClickListener implements View.OnClickListener{
		private WeiboVideo mVideo = null;
		public onClickListener(WeiboVideo video){
			mVideo = video;
		}
		@Override
		public void onClick(View v) {
			if(mVideo == null){
				return;
			}
				
			// The full list goes with the clicked video; tapping page 1 of three passes all three
			// videos and the second one.
			ObserverManager.getInstance().notify("notify_playactivity_begin",null,new PlayList(mVideos,mVideo));
			
		}
		
	}

}
