/*
 * Singleton that turns a play request into a launch of PlayerActivity. playBegin accepts a single
 * PlayItem or a whole PlayList. If no player or render-control screen is up, it wraps a single
 * item into a one-entry list and goes to beginPlayWithList. Otherwise it finishes those screens
 * and reposts the request to the main activity's handler. Before launching, getSubTitle settles
 * the subtitle, possibly through a chooser dialog, and its callback calls play(). _isPlaying is
 * set by play() and cleared only by playEnd(), and while set it blocks further launches.
 */
package com.belnovio.android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Message;
import android.view.View;

import com.belnovio.android.activity.MReliPlayerActivity;
import com.belnovio.android.activity.PlayerActivity;
import com.belnovio.android.activity.RenderControlActivity;
import com.belnovio.android.database.FileItemDBHelper;
import com.belnovio.android.model.FileItem;
import com.belnovio.android.model.PlayItem;
import com.belnovio.android.model.PlayList;
import com.belnovio.android.util.AnalyticsHelper;
import com.belnovio.android.util.Utility;
import com.belnovio.android.view.widget.MyDialog;

public class PlayerLoader {
	/**
	 * Fired when subtitle resolution ends; the second argument is the chosen subtitle, or null
	 * when no choice was made or needed.
	 */
	public interface SubTitleCompleteCallback {
		public void getSubTitleComplete(PlayItem playItem, String type);
	}
	
	/**
	 * Row currently checked in the subtitle chooser; shared by the dialog's two listeners and
	 * reset to 0 each time a chooser opens.
	 */
	private int _subtitleIndex = 0;
	
	private static PlayerLoader _instance = null;
	private boolean _isPlaying = false;
	/**
	 * Lazily creates the single instance; synchronized so that concurrent first calls still
	 * produce just one object.
	 */
	public static synchronized PlayerLoader getInstance(){
		if (_instance == null){
			_instance = new PlayerLoader();
		}
		return _instance;
	}
	private PlayerLoader(){}
	public void playBegin(Object playItem)
	{
		final Context context = Utility.getCurrentContext();
		if (context == null) return; 
		PlayerActivity playerActivity = PlayerActivity.getInstance();
		MReliPlayerActivity mrActivity = MReliPlayerActivity.getCurrentInstance();
		RenderControlActivity renderActivity = RenderControlActivity.getInstance();
		
		// A launch is already in flight but PlayerActivity has not registered yet, so the request
		// is dropped rather than starting a second player.
		if (_isPlaying && playerActivity == null) return;
		// Without the main activity nothing happens at all, since the retry path needs its
		// messageListener.
		if (mrActivity != null)
		{
			// Starts directly only when no player screen exists and the render-control screen is
			// absent or already finishing.
			if (playerActivity == null && (renderActivity == null || renderActivity.isFinishing() )) 
			{
				PlayList playList ;
				// A lone PlayItem becomes a one-entry list positioned at 0; any other argument is
				// cast to PlayList.
				if (playItem instanceof PlayItem)
				{
					playList = new PlayList();
					playList.add((PlayItem)playItem);
					playList.setCurrentPos(0);
				}
				else
				{
					playList = (PlayList)playItem;
				}
				beginPlayWithList(playList, context);
			} 
			else
			{
				if (playerActivity != null && !playerActivity.isFinishing())
					playerActivity.finish();
				if (renderActivity != null && !renderActivity.isFinishing())
					renderActivity.finish();
				// retry the play request once the running player screens have closed
				Message newMsg = new Message();
				newMsg.what = 4;
				// The original argument travels in obj, so the retried request carries the same
				// item or list.
				newMsg.obj = playItem;
				mrActivity.messageListener.sendMessageDelayed(newMsg,30);
			}
		}
	}
	
	/**
	 * Every path except the chooser calls the callback right away. With the chooser, the callback
	 * fires only when OK is pressed.
	 */
	private void getSubTitle(final PlayItem playItem, final PlayList playList, final Context context, final SubTitleCompleteCallback completeCallback) {
		if(playItem == null) {
			if (completeCallback != null)
				completeCallback.getSubTitleComplete(playItem, null);
			return;
		}
		
		String[] subTitles = null;
		FileItem fileItem = null;
		// An item that already carries a subtitle skips the lookup, and the callback gets null
		// rather than that value.
		if(!Utility.stringIsEmpty(playItem.subTitle)) {
			if (completeCallback != null)
				completeCallback.getSubTitleComplete(playItem, null);
			return;
		} else {
			// URL items take candidates from the playlist, keyed by the decoded path, so a null
			// list yields none. Local items with a recent-video record are marked ready, and that
			// record's subtitle is copied later. Without a record, subtitle files are searched,
			// with the setting_subtitle_title string passed along.
			if(playItem.isURL()) {
				subTitles = playList == null ? null : playList.getSubTitles(Utility.decode(playItem.videoPath));
			} else if(playItem.isLocal() ) {
				fileItem = FileItemDBHelper.getRecentVideoInfo(playItem.videoPath);
				if(fileItem == null) {
					subTitles = Utility.getSubTitles(playItem.videoPath, context.getString(R.string.setting_subtitle_title));
				} else {
					playItem.isSubTitleReady = true;
				}
			}
		}
		
		if (subTitles != null && subTitles.length > 0 && !playItem.isSubTitleReady) {
			_subtitleIndex = 0;   
			final String[] finalSubTitles = subTitles;
			// Zero candidates never reach here, and a single candidate skips the dialog: the
			// callback gets null and subtitle is left unchanged.
			if(finalSubTitles.length < 2 ) {
				if (completeCallback != null)
					completeCallback.getSubTitleComplete(playItem, null);
				return;
			}
			
			Dialog subTitleDialog = new MyDialog(context)
			   .setIcon(R.drawable.dialog_info)
			   .setTitle(R.string.settingview_subtitle_title)
			   .setSingleChoiceItems(finalSubTitles, 0, new DialogInterface.OnClickListener() {
				 	   @Override
					   public void onClick(DialogInterface dialog, int which) {
				 		  _subtitleIndex = which;
					   }
				   })
					.setPositiveButton(R.string.ok,
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Reads the shared index, so this is whichever row was last
									// tapped, or 0 if none was.
									String subTitle = finalSubTitles[_subtitleIndex];
									Context c = Utility.getCurrentContext();
									// Picking the entry whose text equals setting_subtitle_title
									// stores an empty subtitle instead of that label.
									if (subTitle.equals(c.getResources().getString(R.string.setting_subtitle_title))) {
										subTitle = "";
									}
									playItem.subTitle = subTitle;
									playItem.isSubTitleReady = true;
									if (completeCallback != null)
										completeCallback.getSubTitleComplete(playItem, subTitle);
								}
							}).create(null);
			subTitleDialog.show();
		}
		else
		{
			// fileItem is non-null only on the local path with a database hit, so a previously
			// saved subtitle is restored here.
			if(fileItem != null)
				playItem.subTitle = fileItem.subtitle;
			if (completeCallback != null)
				completeCallback.getSubTitleComplete(playItem, playItem.subTitle);
		}
	}
	
	private void beginPlayWithItem(final PlayItem playItem, final Context context) {

		// Refuses while a launch is active, and for null or invalid items; subtitle lookup here
		// gets no playlist.
		if (_isPlaying || playItem == null)
			return;

		if (playItem.isInvalid())
			return;

		getSubTitle(playItem, null, context, new SubTitleCompleteCallback() {

			@Override
			public void getSubTitleComplete(PlayItem playItem, String subTitle) {
				play(context, playItem);
			}
		});
	}
	
	private void beginPlayWithList (final PlayList playList,final Context context)
	{
		// An empty list is ignored. A URL start item with no network shows a notice and stops
		// before the subtitle step.
		if (playList.size() == 0)
			return;
		PlayItem playItem = playList.getStartItem();
		if (playItem.isURL()) {
			if (!Utility.checkNetwork()) {
				MRUtility.showNetworkInfo();
				return;
			} 
		}
		// The subtitle is resolved for the start item only, but the whole list is handed to the
		// player.
		getSubTitle(playItem, playList, context, new SubTitleCompleteCallback() {

			@Override
			public void getSubTitleComplete(PlayItem playItem, String subTitle) {
				play(context, playList);
			}
		});

	}
	private void play(Context context, Object playItem) {
		// The flag is set before the activity starts so that re-entrant playBegin calls bail out.
		// Both types go under the same "PlayItem" extra key.
		_isPlaying = true;
		AnalyticsHelper.onEvent(context, "Play", "Play");
		Intent intent = new Intent(context,PlayerActivity.class);
		if (playItem instanceof PlayItem)
			intent.putExtra("PlayItem", (PlayItem)playItem);
		else if (playItem instanceof PlayList)
			intent.putExtra("PlayItem", (PlayList)playItem);
		context.startActivity(intent);
	}
	/**
	 * Must be called when playback finishes, or every later play request is ignored.
	 */
	public void playEnd()
	{
		_isPlaying = false;
	}
	/**
	 * Drops the singleton reference; the next getInstance builds a fresh object with _isPlaying
	 * false.
	 */
	public void destory()
	{
		_instance = null;
	}
	
}
