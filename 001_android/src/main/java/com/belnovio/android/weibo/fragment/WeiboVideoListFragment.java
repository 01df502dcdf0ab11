/*
 * Lists the videos attached to one Weibo message, resolves playable URLs for those not yet parsed,
 * and offers per-video actions in a popup: play, start or pause, restart, delete, share and open
 * the page. setData fills the adapter and starts a VideoUrlParser whose callback updates rows by
 * page URL. onItemClick builds the action menu from the video's download state. notify handles
 * three download notifications registered in onActivityCreated and refreshes the list on the UI
 * thread. onDestroyView nulls mAdapter and mParser, and later callbacks check mAdapter for null
 * and skip.
 */
package com.belnovio.android.weibo.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belnovio.android.R;
import com.belnovio.android.activity.BrowserActivity;
import com.belnovio.android.download.DownloadHelper;
import com.belnovio.android.fragment.MRBaseFragment;
import com.belnovio.android.model.Downloading;
import com.belnovio.android.model.PlayList;
import com.belnovio.android.util.MRObserver;
import com.belnovio.android.util.ObserverManager;
import com.belnovio.android.util.Utility;
import com.belnovio.android.util.VideoUrlParser;
import com.belnovio.android.util.VideoUrlParserJob;
import com.belnovio.android.view.MediaInfoView;
import com.belnovio.android.view.ShareMethodChoiceView;
import com.belnovio.android.view.widget.MRActionView;
import com.belnovio.android.view.widget.MyDialog;
import com.belnovio.android.weibo.WeiboMessage;
import com.belnovio.android.weibo.WeiboVideo;
import com.belnovio.android.weibo.adapter.WeiboVideoAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class WeiboVideoListFragment extends MRBaseFragment implements
		AdapterView.OnItemClickListener, MediaInfoView.DismissMediaInfoListener, MRObserver  {

	private ListView mListView;
	private WeiboVideoAdapter mAdapter;
	private VideoUrlParser mParser;
	/**
	 * Holds the media info popup opened by the last item click, so dismissMediaInfo can close it.
	 */
	private MRActionView mPopView = null;
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initTopBar();
		mListView = (ListView) findViewById(R.id.WeiboVideoListView);
		mAdapter = new WeiboVideoAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		// setData may run before this point, while mAdapter is still null; it then only stores the
		// message, so the message is replayed here to fill the list.
		if(mWeiboMessage != null)
			setData(mWeiboMessage);
		// Registered after the adapter exists, since notify ignores every event while mAdapter is
		// null.
		ObserverManager.getInstance().addObserver("notify_downloadvideostatus_changed", this);
		ObserverManager.getInstance().addObserver("notify_downloading_position_changed", this);
		ObserverManager.getInstance().addObserver("notify_downloadvideolist_changed", this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.weibovideolist_layout, container, false);
	}
	
	@Override
	public void onDestroyView() {
		// Observers are removed first so no notification reaches the adapter while it is being
		// destroyed.
		ObserverManager.getInstance().removeObserver(this);
		if (mParser != null) {
			mParser.destory();
			mParser = null;
		}
		if(mAdapter != null){
			mAdapter.destory();
			mAdapter = null;
		}
		// With these fields nulled, the parser callback and notify see null and drop late results.
		mWeiboMessage = null;
		mListView = null;
		dismissMediaInfo();
		super.onDestroyView();
	}

	@Override
	public void handleMessage(Message msg) {
	}

	private void initTopBar() {
	}
	
	/**
	 * Kept so a message given before the view exists can be applied later; the click handler also
	 * uses it to build the play list and to tag queued downloads with its id.
	 */
	private WeiboMessage mWeiboMessage = null;
	public void setData(WeiboMessage weiboMessage) {
		mWeiboMessage = weiboMessage;
		// The message is stored even when nothing else happens: no adapter yet, or a null or empty
		// video list.
		if(mAdapter != null && mWeiboMessage.getWeiboVideos()!= null && mWeiboMessage.getWeiboVideos().size() > 0){
			// The field holds only one parser, so any earlier one is released before a new one may
			// be created.
			if (mParser != null) {
				mParser.destory();
				mParser = null;
			}
			ArrayList<String> webUrls = new ArrayList<String>();
			for(WeiboVideo video : mWeiboMessage.getWeiboVideos()){
				// Only videos still in status None with a non-empty page URL are parsed, and
				// marking them Parsing keeps a repeat setData from queueing them again; e.g. three
				// videos, one already Parsing and one with an empty URL, yield one queued URL.
				if(video.getStatus() == WeiboVideo.WeiboVideoStatus.None && !Utility.stringIsEmpty(video.getPageUrl())){
					webUrls.add(video.getPageUrl());
					video.setStatus(WeiboVideo.WeiboVideoStatus.Parsing);
				}
			}
			// The adapter gets a new list holding the same WeiboVideo objects, so later changes to
			// those objects show up on refresh.
			mAdapter.setData(new ArrayList<Object>(mWeiboMessage.getWeiboVideos()));
			// When nothing needs parsing, no parser is created and mParser stays null.
			if (webUrls.size() > 0) {
				mParser = new VideoUrlParser(getActivity(), webUrls, new VideoUrlParserJob.VideoUrlParserCallback() {

					@Override
					public void OnCompleted(String webUrl, String title, String videoSrc, String duration) {
						// The parse result can arrive after onDestroyView has nulled the adapter;
						// it is then dropped.
						if(mAdapter != null){
							mAdapter.updateVideoUrl(webUrl, title, videoSrc);
						}
					}
					
				}, true);
				mParser.run();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> list, View v, final int position, long id) {
		final WeiboVideo video = (WeiboVideo) list.getItemAtPosition(position);
		if (video != null) {
			MediaInfoView infoView = new MediaInfoView(list.getContext());
			infoView.setDismissMediaInfoListener(this);
			// Each menu entry is a map of a "title" and a "drawable" resource id; the title id is
			// what onClicked later receives as resId and switches on.
			ArrayList<ConcurrentHashMap<String, Integer>> maps = new ArrayList<ConcurrentHashMap<String, Integer>>();
			ConcurrentHashMap<String, Integer> playmap = new ConcurrentHashMap<String, Integer>();
			playmap.put("title", R.string.downloadvideoinfo_tab_play_downloading);
			playmap.put("drawable", R.drawable.btn_playdownload);
			maps.add(playmap);
			// Entries depend on download state: while downloading, play, pause, restart, delete,
			// share, open; when downloaded, play, restart, delete, share, open; any other state
			// shows start in place of pause; with no download at all, play, start, share, open.
			if(video.getDownloading() != null){
				if(video.getDownloading().status != Downloading.DOWNLOADSTATUS.DOWNLOADED){
					ConcurrentHashMap<String, Integer> pausemap = new ConcurrentHashMap<String, Integer>();
					if(video.getDownloading().status == Downloading.DOWNLOADSTATUS.DOWNLOADING){
						pausemap.put("title", R.string.downloadvideoinfo_tab_pause_downloading);
						pausemap.put("drawable", R.drawable.btn_download_pause);
					}
					else{
						pausemap.put("title", R.string.downloadvideoinfo_tab_start_downloading);
						pausemap.put("drawable", R.drawable.btn_download_startdownload);
					}
					maps.add(pausemap);
				}
				ConcurrentHashMap<String, Integer> restartmap = new ConcurrentHashMap<String, Integer>();
				restartmap.put("title", R.string.downloadvideoinfo_tab_restart_downloading);
				restartmap.put("drawable", R.drawable.btn_redownload);
				maps.add(restartmap);
				ConcurrentHashMap<String, Integer> deletemap = new ConcurrentHashMap<String, Integer>();
				deletemap.put("title", R.string.downloadvideoinfo_tab_delete_downloading);
				deletemap.put("drawable", R.drawable.btn_delete);
				maps.add(deletemap);
			}
			else{
				ConcurrentHashMap<String, Integer> restartmap = new ConcurrentHashMap<String, Integer>();
				restartmap.put("title", R.string.downloadvideoinfo_tab_start_downloading);
				restartmap.put("drawable", R.drawable.btn_download_startdownload);
				maps.add(restartmap);
			}
			
			ConcurrentHashMap<String, Integer> sharemap = new ConcurrentHashMap<String, Integer>();
			sharemap.put("title", R.string.setting_share_title);
			sharemap.put("drawable", R.drawable.btn_share_large);
			maps.add(sharemap);
			
			ConcurrentHashMap<String, Integer> openmap = new ConcurrentHashMap<String, Integer>();
			openmap.put("title", R.string.weibovideo_openurl);
			openmap.put("drawable", R.drawable.btn_web);
			maps.add(openmap);
			
			// The title falls back to the short page URL; duration is divided by 1000 before
			// formatting, e.g. 90000 becomes 90; fields without a download are empty strings.
			infoView.initMediaInfoView(
					video.getTitle() == null ? video.getShortPageUrl() : video.getTitle(), 
					video.getPageUrl(),
					video.getDownloading() == null ? "" : Utility.getTimeString(video.getDownloading().duration/1000), 
					video.getDownloading() == null ? "" : Utility.getFileSizeString(video.getDownloading().size), 
					
					video.getDownloading() == null ? "" : video.getDownloading().mediaInfo, maps, new MediaInfoView.onMediaInfoClickListener() {

						@Override
						public boolean onClicked(int resId) {
							switch (resId) {
							case R.string.downloadvideoinfo_tab_play_downloading:
								ObserverManager.getInstance().notify("notify_playactivity_begin", null, new PlayList(mWeiboMessage.getWeiboVideos(), video));
								break;
							// Start and pause share one branch: an existing download is toggled by
							// id; otherwise a new download is queued with the message id, the
							// message is saved, and the record found by video URL is attached to
							// the video.
							case R.string.downloadvideoinfo_tab_start_downloading:
							case R.string.downloadvideoinfo_tab_pause_downloading: {
								if(video.getDownloading() != null){
									DownloadHelper.getInstance().toggleStatus(video.getDownloading().id);
								}
								else{
									DownloadHelper.getInstance().queue(video.getVideoUrl(), video.getTitle(), video.getPageUrl(), 1, String.valueOf(mWeiboMessage.getId()));
									mWeiboMessage.saveToLocal();
									// If no record is found for the URL, the video keeps no
									// download and the menu on the next click still offers start.
									Downloading d = Downloading.getDownloadingByUrl(video.getVideoUrl());
									if(d != null){
										video.setDownloading(d);
									}
								}
								break;
							}
							case R.string.downloadvideoinfo_tab_restart_downloading:
								if(video.getDownloading() != null){
									// The old record is deleted by id and the same URL, name and
									// referrer are queued again, while the video keeps its
									// reference to the old Downloading object.
									Downloading.deleteById(video.getDownloading().id);
									DownloadHelper.getInstance().queue(video.getDownloading().url, video.getDownloading().name, video.getDownloading().referrer, 1, String.valueOf(mWeiboMessage.getId()));
								}
								break;
							case R.string.downloadvideoinfo_tab_delete_downloading:
								if(video.getDownloading() != null){
									showDeleteOneDialog(video.getDownloading());
								}
								break;
							case R.string.setting_share_title:{
								// Stays empty when the video has no download, so only URL and
								// title are shared.
								String path = "";
								if(video.getDownloading() != null)
									path = video.getDownloading().getSamplePath();
								ShareMethodChoiceView shareMethodChoiceView = new ShareMethodChoiceView(getActivity(), video.getRealTitle(), TextUtils.isEmpty(video.getPageUrl()) ?  video.getShortPageUrl() : video.getPageUrl(), path, false);
								MRActionView popView = new MRActionView(getActivity(), shareMethodChoiceView, MRActionView.MRActionViewStyle.Bottom);
								shareMethodChoiceView.setParentView(popView);
								popView.show();
								// keep the media info open behind the share panel
								return false; 
							}
							case R.string.weibovideo_openurl: {
								Intent intent = new Intent(getActivity(), BrowserActivity.class);
								intent.putExtra("url", TextUtils.isEmpty(video.getPageUrl()) ? video.getShortPageUrl() : video.getPageUrl());
								getActivity().startActivity(intent);
								break;
							}
							default:
								break;
							}
							return true;
						}
					});
			// Each click replaces mPopView, so dismissMediaInfo acts only on the newest popup.
			mPopView = new MRActionView(list.getContext(), infoView, 50, 50, 30, 30);
			mPopView.show();
		}
	}
	/**
	 * Asks for confirmation before cancelling the given download; the negative button's listener
	 * does nothing of its own.
	 */
	private void showDeleteOneDialog(final Downloading downloading){
		Dialog dialog = new MyDialog(getActivity())
		.setTitle(R.string.download_dialog_delete_title)
		.setMessage(R.string.download_dialog_deletesingle_des)
		.setPositiveButton(R.string.ok, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DownloadHelper.getInstance().cancel(downloading.id);
			}
		})
		.setNegativeButton(R.string.cancel, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		}).create(null);
		dialog.show();
	}

	/**
	 * Runs from the media info view and from onDestroyView; it does nothing when no popup is held.
	 */
	@Override
	public void dismissMediaInfo() {
		if (mPopView != null) {
			mPopView.dismiss();
			mPopView = null;
		}
	}
	@Override
	public void notify(String name, Object sender, final Object data) {
		if(mAdapter != null){
			boolean changed = false;
			if(name.equals("notify_downloading_position_changed")){
				// sender carries the download id; data is either a Downloading carrying position
				// and duration, or an Integer position alone, and duration is overwritten only
				// when it is positive.
				int downloadingId = (Integer)sender;
				int pos;
				int duration = 0;
				if(data instanceof Downloading){
					pos = ((Downloading)data).playPosition;
					duration = ((Downloading)data).duration;
				}
				else{
					pos = (Integer)data;
				}
				Downloading downloading = mAdapter.getDownloadingById(downloadingId);
				if(downloading != null){
					downloading.playPosition = pos;
					if(duration > 0)
						downloading.duration = duration;
					changed = true;
				}
			}
			else if(name.equals("notify_downloadvideolist_changed")){
				// On a list change every video in the adapter is re-linked to the current download
				// records; an empty adapter triggers no refresh.
				List<Object> videos = mAdapter.getData();
				if(videos != null && videos.size() > 0){
					ArrayList<WeiboVideo> result = new ArrayList<WeiboVideo>();
					for(Object o : videos){
						result.add((WeiboVideo)o);
					}
					WeiboVideo.associateDownloadingToVideos(result);
					changed = true;
				}
			}
			else if(name.equals("notify_downloadvideostatus_changed")){
				int downloadId;
				Downloading downloading = null;
				// A map without "downloadingId" uses -1; an id the adapter cannot match returns
				// early, with no refresh.
				HashMap<String, Object> map = (HashMap<String, Object>)data;
				if(map.containsKey("downloadingId"))
					downloadId = Utility.parseInt(map.get("downloadingId"));
				else
					downloadId = -1;
				downloading = mAdapter.getDownloadingById(downloadId);
				if (downloading == null)
					return;
				if(map.containsKey("state")){
					// State codes map 1 to DOWNLOADED, 2 to DOWNLOADING and 3 to FAILED; any other
					// code leaves the status as it was, and each later key updates its field only
					// when present.
					int status = Utility.parseInt(map.get("state"));
					if(status == 1)
						downloading.status = Downloading.DOWNLOADSTATUS.DOWNLOADED;
					else if(status == 2)
						downloading.status = Downloading.DOWNLOADSTATUS.DOWNLOADING;
					else if(status == 3)
						downloading.status = Downloading.DOWNLOADSTATUS.FAILED;
				}
				if(map.containsKey("progress"))
					downloading.progress = Utility.parseInt(map.get("progress"));
				if(map.containsKey("duration"))
					downloading.duration = Utility.parseInt(map.get("duration"));
				if(map.containsKey("fileSize"))
					downloading.size = Utility.parseLong(map.get("fileSize"));
				if(map.containsKey("speed"))
					downloading.speed = Utility.parseInt(map.get("speed"));
				changed = true;
			}
			// The refresh is posted to the UI thread, and the Runnable checks mAdapter again
			// because the view may be destroyed before it runs.
			if(changed)
				Utility.runInUIThread(new Runnable(){
	
					@Override
					public void run() {
						if(mAdapter != null){
							mAdapter.notifyDataSetChanged();
						}
					}
				});
		}
	}
}
