package com.belnovio.android.view.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belnovio.android.R;

import java.util.Date;

/**
 * ListView with pull-to-refresh in a header row (always position 0, so the adapter's items start at
 * position 1) and a "more" footer that asks for the next page once it scrolls into view. The
 * footer shows only while a load-more listener is set; a change of the adapter's data ends a load.
 */
public class MRRefreshList extends ListView implements AbsListView.OnScrollListener {
	public interface OnRefreshListener {
		public void onRefresh();
	}

	public interface OnLoadMoreListener {
		public void onLoadMore();
	}

	private static final int DONE = 0, PULL = 1, RELEASE = 2, REFRESHING = 3;

	private final View _header;
	private final int _headerHeight;
	private final FrameLayout _moreFrame;
	private final View _moreView;
	private String _moreTips;
	private int _state = DONE;
	private float _startY = -1;
	private boolean _loadingMore;
	private ListAdapter _adapter;
	private OnRefreshListener _refreshListener;
	private OnRefreshListener _retryListener;
	private OnLoadMoreListener _loadMoreListener;
	private final DataSetObserver _observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			setLoadingMore(false);
		}
	};

	public MRRefreshList(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		_header = inflater.inflate(R.layout.list_refresh_header, this, false);
		_header.measure(0, 0);
		_headerHeight = _header.getMeasuredHeight();
		setHeaderState(DONE);
		addHeaderView(_header, null, false);
		// The frame keeps the footer row; hiding the view inside it leaves a row of no height.
		_moreFrame = new FrameLayout(context);
		_moreView = inflater.inflate(R.layout.list_refresh_footer, _moreFrame, false);
		_moreFrame.addView(_moreView);
		_moreTips = context.getString(R.string.refresh_loadmore);
		setLoadingMore(false);
		_moreView.setVisibility(View.GONE);
		addFooterView(_moreFrame, null, false);
		setOnScrollListener(this);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (_adapter != null)
			_adapter.unregisterDataSetObserver(_observer);
		_adapter = adapter;
		if (adapter != null)
			adapter.registerDataSetObserver(_observer);
		super.setAdapter(adapter);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		_refreshListener = listener;
	}

	/**
	 * A tap on the empty view, shown after a load that brought nothing, refreshes again.
	 */
	public void setOnRetryListener(OnRefreshListener listener) {
		_retryListener = listener;
	}

	@Override
	public void setEmptyView(View emptyView) {
		super.setEmptyView(emptyView);
		emptyView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_retryListener != null)
					_retryListener.onRefresh();
			}
		});
	}

	public void setOnLoadMoreListener(OnLoadMoreListener listener) {
		_loadMoreListener = listener;
		setLoadingMore(false);
		SetLoadMoreViewVisiable(listener != null);
	}

	public void onRefreshComplete() {
		setHeaderState(DONE);
		TextView updated = (TextView) _header.findViewById(R.id.head_lastUpdatedTextView);
		updated.setText(getContext().getString(R.string.refresh_time, DateFormat.getTimeFormat(getContext()).format(new Date())));
		updated.setVisibility(View.VISIBLE);
	}

	public View getMoreView() {
		return _moreView;
	}

	public void removeMoreView() {
		removeFooterView(_moreFrame);
	}

	/** Puts the more view back as the last footer; a list that still has it keeps one. */
	public void addMoreView() {
		removeFooterView(_moreFrame);
		addFooterView(_moreFrame, null, false);
	}

	public void SetLoadMoreViewVisiable(boolean visible) {
		_moreView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Sets the footer's idle text, its second line (null hides it) and whether its arrow shows.
	 */
	public void updateMoreView(String tips, String lastUpdated, boolean showArrow) {
		_moreTips = tips;
		TextView updated = (TextView) _moreView.findViewById(R.id.foot_lastUpdatedTextView);
		updated.setText(lastUpdated);
		updated.setVisibility(lastUpdated == null ? View.GONE : View.VISIBLE);
		_moreView.findViewById(R.id.foot_arrowImageView).setVisibility(showArrow ? View.VISIBLE : View.GONE);
		setLoadingMore(_loadingMore);
	}

	private void setLoadingMore(boolean loading) {
		_loadingMore = loading;
		_moreView.findViewById(R.id.foot_progressBar).setVisibility(loading ? View.VISIBLE : View.GONE);
		((TextView) _moreView.findViewById(R.id.foot_tipsTextView)).setText(loading ? getContext().getString(R.string.refresh_loading) : _moreTips);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (_loadMoreListener != null && !_loadingMore && _moreView.getVisibility() == View.VISIBLE
				&& getPositionForView(_moreFrame) != INVALID_POSITION) {
			setLoadingMore(true);
			_loadMoreListener.onLoadMore();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (_refreshListener != null && _state != REFRESHING) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				if (_startY < 0 && getFirstVisiblePosition() == 0)
					_startY = ev.getY();
				if (_startY >= 0 && ev.getAction() == MotionEvent.ACTION_MOVE) {
					// The header follows half the finger's travel; pulled past its own height it
					// refreshes on release.
					int pull = (int) (ev.getY() - _startY) / 2;
					setHeaderState(pull <= 0 ? DONE : pull >= _headerHeight ? RELEASE : PULL);
					if (pull > 0)
						_header.setPadding(0, pull - _headerHeight, 0, 0);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				_startY = -1;
				if (_state == RELEASE) {
					setHeaderState(REFRESHING);
					_refreshListener.onRefresh();
				} else {
					setHeaderState(DONE);
				}
				break;
			}
		}
		return super.onTouchEvent(ev);
	}

	private void setHeaderState(int state) {
		_state = state;
		ImageView arrow = (ImageView) _header.findViewById(R.id.head_arrowImageView);
		arrow.setVisibility(state == PULL || state == RELEASE ? View.VISIBLE : View.GONE);
		arrow.setRotation(state == RELEASE ? 180 : 0);
		_header.findViewById(R.id.head_progressBar).setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
		((TextView) _header.findViewById(R.id.head_tipsTextView)).setText(state == RELEASE ? R.string.refresh_tip2
				: state == REFRESHING ? R.string.refresh_tip3 : R.string.refresh_tip1);
		if (state == DONE || state == REFRESHING)
			_header.setPadding(0, state == DONE ? -_headerHeight : 0, 0, 0);
	}
}
