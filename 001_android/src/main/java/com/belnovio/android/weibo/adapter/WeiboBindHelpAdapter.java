/*
 * Fills list rows from WeiboMessage items with the author's avatar, nickname, fan count, first
 * thumbnail, text and repost/comment counts, plus a play button that hands the message's videos to
 * observers. Images go through setImageView, which keeps a map from image URL to local file path.
 * A URL already saved under its temp path is decoded at once. Otherwise it is marked pending and
 * downloaded, and the callback saves the bytes and passes them with the list view to
 * WeiboTimeLineUtility. Each ImageView is tagged with its URL before the request; destory empties
 * the map and drops the list reference.
 */
package com.belnovio.android.weibo.adapter;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belnovio.android.R;
import com.belnovio.android.adapter.MRBaseAdapter;
import com.belnovio.android.model.PlayList;
import com.belnovio.android.net.util.WebImageApi;
import com.belnovio.android.util.ObserverManager;
import com.belnovio.android.util.Utility;
import com.belnovio.android.view.widget.EllipsizingTextView;
import com.belnovio.android.view.widget.MRLinearLayout;
import com.belnovio.android.weibo.IImageViewSetter;
import com.belnovio.android.weibo.WeiboMessage;
import com.belnovio.android.weibo.WeiboTimeLineUtility;
import com.belnovio.android.weibo.WeiboUser;
import com.belnovio.android.weibo.WeiboVideo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class WeiboBindHelpAdapter extends MRBaseAdapter implements
		IImageViewSetter {
	/**
	 * Image URL to saved file path; a null value marks a download already started so the same URL
	 * is not requested again, and failed saves remove the key so a later bind retries.
	 */
	private Map<String, String> _imageMapping = new HashMap<String, String>();
	private ListView _listView = null;

	public WeiboBindHelpAdapter(ListView listView) {
		_listView = listView;
	}

	/**
	 * Child views looked up once per inflated row and stored as the row's tag, so recycled rows
	 * skip findViewById.
	 */
	static class ViewHolder {
		ImageView headThumbnail = null;
		TextView name = null;
		TextView fans = null;
		ImageView playBtn = null;
		EllipsizingTextView weiboContent = null;
		TextView weiboToolbarRepostCount = null;
		TextView weiboToolbarcommentCount = null;
		ImageView imgBg;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		ViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.weibobinditem_layout, null);
			viewHolder = new ViewHolder();
			viewHolder.headThumbnail = (ImageView) convertView
					.findViewById(R.id.headThumbnail);
			viewHolder.name = (TextView) convertView.findViewById(R.id.name);
			viewHolder.fans = (TextView) convertView.findViewById(R.id.Fans);
			viewHolder.playBtn = (ImageView) convertView
					.findViewById(R.id.playBtn);
			viewHolder.weiboContent = (EllipsizingTextView) convertView
					.findViewById(R.id.weiboContent);
			viewHolder.weiboToolbarRepostCount = (TextView) convertView
					.findViewById(R.id.weiboToolbarRepostCount);
			viewHolder.weiboToolbarcommentCount = (TextView) convertView
					.findViewById(R.id.weiboToolbarcommentCount);
			viewHolder.imgBg = (ImageView) convertView
					.findViewById(R.id.messageImg);
			// Set only at inflate time; recycled rows keep the three-line limit.
			viewHolder.weiboContent.setMaxLines(3);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		Object obj = getItem(position);
		// With no item at this position the method returns null, since view is still unset here.
		if (obj == null)
			return view;
		WeiboMessage messsage = (WeiboMessage) obj;
		WeiboUser user = messsage.getUser();
		// Reset to the default avatar first so a recycled row does not show the previous user's
		// picture while the new one loads.
		viewHolder.headThumbnail.setImageResource(R.drawable.avatar);
		if (user != null) {
			viewHolder.headThumbnail.setTag(user.getAvatar());
			setImageView(viewHolder.headThumbnail, user.getAvatar());
			viewHolder.name.setText(TextUtils.isEmpty(user.getNickName()) ? ""
					: user.getNickName());
			viewHolder.fans.setText(TextUtils.isEmpty(user.getFansCount()) ? ""
					: user.getFansCount());
		} else {
			viewHolder.name.setText("");
			viewHolder.fans.setText("");
		}
		// 提取图片
		viewHolder.imgBg.setImageResource(R.drawable.morenjietu);
		// Only the first thumbnail is shown; with none, the default image set just above stays.
		if (messsage.getThumbnails().size() > 0) {
			viewHolder.imgBg.setTag(messsage.getThumbnails().get(0));
			setImageView(viewHolder.imgBg, messsage.getThumbnails().get(0));
		}

		viewHolder.weiboContent
				.setText(TextUtils.isEmpty(messsage.getText()) ? ""
						: messsage.getText());
		initToolbarTextView(viewHolder.weiboToolbarRepostCount,
				R.string.weiboopt_repost, messsage.getRepostCount());
		initToolbarTextView(viewHolder.weiboToolbarcommentCount,
				R.string.weiboopt_comment, messsage.getCommentCount());
		// A fresh listener per bind captures this message's video list, so a recycled row never
		// plays the videos of the message it showed before.
		viewHolder.playBtn.setOnClickListener(new onClickListener(messsage
				.getWeiboVideos()));
		view = convertView;

		return view;

	}

	public void recycle() {
		super.recycle();
	}

	public void destory() {
		_imageMapping.clear();
		_listView = null;
		super.destory();
	}

	/**
	 * Looks up the map first, then the file at the URL's temp path, and records that path if the
	 * file exists. If the URL is still unknown, it stores a null entry, starts a download and
	 * returns. Otherwise it decodes the recorded path and shows it when both view and bitmap are
	 * non-null.
	 */
	@Override
	public void setImageView(final ImageView imageView, final String imageUrl) {
		if (_imageMapping == null) {
			return;
		}
		if (!_imageMapping.containsKey(imageUrl)) {
			String path = Utility.getTempFullPath(imageUrl);
			if (Utility.isFileExists(path))
				_imageMapping.put(imageUrl, path);
		}
		if (!_imageMapping.containsKey(imageUrl)) {
			_imageMapping.put(imageUrl, null);
			// Runs when a download finishes: a successful save records the path, a failed save
			// removes the key so the URL can be fetched again.
			WebImageApi.ImageCallback callback = new WebImageApi.ImageCallback() {
				public void imageLoaded(final ImageView imageView,
						byte[] imageStream, String imageUrl) {
					try {

						String path = Utility.getTempFullPath(imageUrl);
						if (Utility.saveFile(path, imageStream))
							_imageMapping.put(imageUrl, path);
						else
							_imageMapping.remove(imageUrl);
						WeiboTimeLineUtility.setImageViewBitmap(imageStream,
								imageUrl, _listView);

					} catch (OutOfMemoryError e) {
						// 清空缓存
						_imageMapping.clear();
						System.gc();
					} catch (Exception e) {
						_imageMapping.remove(imageUrl);
					}

				}

			};
			// Return here because nothing is on disk yet for the decode below.
			WebImageApi.downloadImage(imageView, imageUrl, callback);
			return;

		}
		String path = _imageMapping.get(imageUrl);
		Bitmap bitmap = Utility.getBitmap(path);
		if (imageView != null && bitmap != null) {
			imageView.setImageBitmap(bitmap);
		}

	}

	/**
	 * Zero shows the label resource and hides the first child of the parent layout; any other
	 * count shows the text from convertCommentCount and shows that child. The parent must be an
	 * MRLinearLayout for the cast to succeed.
	 */
	private void initToolbarTextView(TextView textView, int defaultId, int count) {
		if (textView == null)
			return;
		MRLinearLayout linearLayout = (MRLinearLayout) textView.getParent();
		if (count == 0) {
			textView.setText(defaultId);
			linearLayout.getChildAt(0).setVisibility(View.GONE);
		} else {
			textView.setText(WeiboTimeLineUtility.convertCommentCount(count));
			linearLayout.getChildAt(0).setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Does nothing for a null or empty list; otherwise posts "notify_playactivity_begin" with a
	 * PlayList of all the videos and the first one as its second argument.
	 */
	class onClickListener implements View.OnClickListener {
		private ArrayList<WeiboVideo> mVideos = null;

		public onClickListener(ArrayList<WeiboVideo> videos) {
			mVideos = videos;
		}

		@Override
		public void onClick(View v) {
			if (mVideos == null || mVideos.size() <= 0) {
				return;
			}
			ObserverManager.getInstance().notify("notify_playactivity_begin",
					null, new PlayList(mVideos, mVideos.get(0)));

		}

	}

}
