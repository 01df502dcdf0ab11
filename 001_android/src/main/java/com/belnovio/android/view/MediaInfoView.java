/*
 * Builds a two-page media information panel: a grid of function buttons and a list of file
 * details, shown in a ViewPager under two tab labels with a sliding indicator image.
 * initMediaInfoView must run before the view is attached, because onAttachedToWindow uses the
 * child views it looks up and sizes the top area to a quarter of the screen height. Grid taps go
 * to the onMediaInfoClickListener, and when it returns true the DismissMediaInfoListener is asked
 * to close the panel. The detail rows come from the path, size and duration strings and from
 * attributes parsed out of an XML media description. On detach the grid data is released and the
 * pager hooks are cleared.
 */
package com.belnovio.android.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belnovio.android.MRUtility;
import com.belnovio.android.R;
import com.belnovio.android.adapter.MRRecycleAdapter;
import com.belnovio.android.util.Utility;
import com.belnovio.android.view.widget.MRIconButton;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class MediaInfoView extends LinearLayout {
    /**
     * Holds the indicator image; its left padding is what moves the image under the tabs.
     */
    private LinearLayout _scrolLayout = null;
    private ImageView _scroImageView = null;
    private TextView _functionBtn = null;
    private TextView _detailBtn = null;
    private RelativeLayout _mediainfoTopLayout = null;

    private DismissMediaInfoListener _listener = null;
    private onMediaInfoClickListener _clickListener = null;
    private Toast _toast = null;
    private GridView _functionView = null;

    /**
     * Fixed height the top area shrinks to after an upward drag; it is also the lower bound of the
     * drag clamp.
     */
    private final int MEDIAINFO_TOP = 240;
    /**
     * Expanded top area height, set in onAttachedToWindow and used as the upper bound of the drag
     * clamp.
     */
    private int _height = 0;

    public MediaInfoView(Context context) {
        super(context);
        // The layout is inflated into this view itself (attachToRoot true), so findViewById on
        // this view later finds its children.
        LayoutInflater.from(context).inflate(R.layout.mediainfo_activity, this,true);
    }
    
    public MediaInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.mediainfo_activity, this,true);
    }
    
    public void setDismissMediaInfoListener(DismissMediaInfoListener listener){
        _listener = listener;
    }

    /**
     * Looks up the children, builds both pages and wires the tabs and the page listener. Each
     * functionMaps entry needs "drawable" and "title" resource ids, which the grid adapter reads.
     * A null or empty title keeps the layout's own title text.
     */
    public void initMediaInfoView(String title, String filePath,
            String duration, String fileSize, String mediaInfo,
            ArrayList<ConcurrentHashMap<String, Integer>> functionMaps,
            onMediaInfoClickListener listener) {
        
        _clickListener = listener;

        if (!Utility.stringIsEmpty(title))
            ((TextView) findViewById(R.id.mediainfo_title)).setText(title);

        _mediainfoTopLayout = (RelativeLayout) findViewById(R.id.mediainfo_topLayout);
        _functionBtn = (TextView) findViewById(R.id.mediainfo_button_function);
        _detailBtn = (TextView) findViewById(R.id.mediainfo_button_detail);
        ViewPager pager = (ViewPager) findViewById(R.id.mediainfo_viewpager);
        
        _scrolLayout = (LinearLayout) findViewById(R.id.mediainfo_scrollLinearLayout);
        _scroImageView = (ImageView) findViewById(R.id.mediainfo_scrollimg);

        // Both pages are inflated without a parent because the pager adapter adds and removes them
        // itself.
        _functionView = (GridView) LayoutInflater.from(getContext())
                .inflate(R.layout.mediainfo_funciton, null);
        ListView _detailView = (ListView) LayoutInflater.from(getContext())
                .inflate(R.layout.mediainfo_detail, null);

        initFunctionView(_functionView, functionMaps);
        initDetailView(_detailView, filePath, fileSize, duration, mediaInfo);

        MediaInfoClickListener buttonlistener = new MediaInfoClickListener();
        _functionBtn.setOnClickListener(buttonlistener);
        _detailBtn.setOnClickListener(buttonlistener);

        ArrayList<View> pageViews = new ArrayList<View>();
        pageViews.add(_functionView);
        pageViews.add(_detailView);
        MediainfoPageAdapter adapter = new MediainfoPageAdapter(pageViews);
        pager.setAdapter(adapter);
        MediainfoPageChangeListener pageListener = new MediainfoPageChangeListener();
        pager.setOnPageChangeListener(pageListener);
        // Colors the tabs for the first page, which is the page the pager shows once the adapter
        // is set.
        pageViewonPageSelected(0);
    }
    
    @Override
    protected void onAttachedToWindow() {
        int mCurWidth = getResources().getDisplayMetrics().widthPixels;
        int mCurHeight = getResources().getDisplayMetrics().heightPixels;
        // With a 1080-pixel-wide screen the left padding is (540 - 60) / 2 = 240 pixels.
        _scrolLayout.setPadding((mCurWidth / 2 - 60) / 2, 0, 0, 0);
        // A quarter of the screen height, e.g. 480 on a 1920-pixel-high screen, becomes the top
        // area's starting height.
        _height = mCurHeight/4;
        _mediainfoTopLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, _height));
        
        super.onAttachedToWindow();
    }
    
    @Override
    protected void onDetachedFromWindow() {
        
        // Only the grid adapter is recycled and removed; the detail list adapter stays set.
        if(_functionView != null) {
            if(_functionView.getAdapter() != null &&
                    _functionView.getAdapter() instanceof MediainfoGridAdapter) {
                MediainfoGridAdapter adapter = (MediainfoGridAdapter)_functionView.getAdapter();
                adapter.recycle();
                _functionView.setAdapter(null);
            }
        }
        
        // The pager adapter and page listener are inner classes that reference this view, so both
        // are removed from the pager.
        ViewPager viewpager = (ViewPager)findViewById(R.id.mediainfo_viewpager);
        if(viewpager != null) {
            viewpager.setAdapter(null);
            viewpager.setOnPageChangeListener(null);
        }
        // After these fields are cleared, initMediaInfoView has to run again before this view is
        // attached again, since onAttachedToWindow uses them.
        _clickListener = null;
        
        _scrolLayout = null;
        _scroImageView = null;
        _functionBtn = null;
        _detailBtn = null;
        
        super.onDetachedFromWindow();
    }

    private void initFunctionView(GridView functionView,
            ArrayList<ConcurrentHashMap<String, Integer>> maps) {
        functionView.setAdapter(new MediainfoGridAdapter(maps));
    }

    /**
     * Builds eight rows in a fixed order: path or source, size, duration, resolution, video codec,
     * audio codec, channels and bitrate. The XML parsing below writes rows 3 to 7 by these
     * positions, so the order must not change. Each row maps "title" to a string resource id and
     * "des" to its text; a null filePath sets no adapter at all.
     */
    private void initDetailView(ListView detailView, String filePath,
            String fileSize, String duration, String mediaInfo) {
        if (filePath == null || detailView == null)
            return;

        ArrayList<ConcurrentHashMap<String, Object>> maps = new ArrayList<ConcurrentHashMap<String, Object>>();
        String mediaPath = filePath;
        
        ConcurrentHashMap<String, Object> map = new ConcurrentHashMap<String, Object>();
        // An HTTP URL gets the source label; any other path gets the path label.
        if(Utility.isHttpUrl(mediaPath)) {
            map.put("title", R.string.info_source);
        } else {
            map.put("title", R.string.info_path);
        }
        map.put("des", MRUtility.getCovertPath(mediaPath));
        maps.add(map);
        map = new ConcurrentHashMap<String, Object>();
        map.put("title", R.string.info_size);
        map.put("des", fileSize);
        maps.add(map);
        map = new ConcurrentHashMap<String, Object>();
        map.put("title", R.string.info_duration);
        map.put("des", duration);
        maps.add(map);

        // These five rows have no "des" yet; without mediaInfo they are bound with a null
        // description.
        map = new ConcurrentHashMap<String, Object>();
        map.put("title", R.string.info_resolution);
        maps.add(map);
        map = new ConcurrentHashMap<String, Object>();
        map.put("title", R.string.info_videocodec);
        maps.add(map);
        map = new ConcurrentHashMap<String, Object>();
        map.put("title", R.string.info_audiocodec);
        maps.add(map);
        map = new ConcurrentHashMap<String, Object>();
        map.put("title", R.string.info_channels);
        maps.add(map);
        map = new ConcurrentHashMap<String, Object>();
        map.put("title", R.string.info_rate);
        maps.add(map);       

        // mediaInfo is XML text; its video, audio and media elements supply the attributes below.
        if (!Utility.stringIsEmpty(mediaInfo)) {
            Document document = Utility.getDocument(mediaInfo);
            Node vNode = Utility.getNode(document, "video");
            Node aNode = Utility.getNode(document, "audio");
            Node meNode = Utility.getNode(document, "media");

            String w = Utility.getAttribute(vNode, "width");
            String h = Utility.getAttribute(vNode, "height");
            map = maps.get(3);
            if(w == "" && h == "") {
                map.put("des", "");
            } else {
                // Joins the two attributes, e.g. width 1280 and height 720 give "1280 x 720".
                map.put("des", w + " x " + h);
            }
            map = maps.get(4);
            map.put("des", Utility.getAttribute(vNode, "type"));
            map = maps.get(5);
            map.put("des", Utility.getAttribute(aNode, "type"));
            map = maps.get(6);
            map.put("des", Utility.getAttribute(aNode, "channels"));
            String rStr = Utility.getAttribute(meNode, "bitrate");
            // A missing or non-numeric bitrate makes parseInt throw, leaving rate at 0, which
            // shows an empty description.
            int rate = 0;
            try {
                rate = Integer.parseInt(rStr);
            } catch (NumberFormatException e) {
            }
            // Integer division by 1024: 1536000 gives "1500 kbps", and any value below 1024 gives
            // 0 and so an empty text.
            rate = rate / 1024;
            map = maps.get(7);
            map.put("des", rate == 0 ? "" : rate + " kbps");  
        }

        MediainfoListAdapter adapter = new MediainfoListAdapter(maps);
        detailView.setAdapter(adapter);
    }

    /**
     * Passes the tapped grid item's title resource id to the click listener, whose return value
     * decides whether the panel closes. Without a click listener nothing happens; without a
     * dismiss listener the click is handled but the panel stays open.
     */
    private void functionButtonClick(int title) {
        if (getContext() == null)
            return;

        if(_clickListener == null)
            return;
        
        boolean needCloseMediaInfo = _clickListener.onClicked(title);
        if(_listener == null)
            return;
        
        if(needCloseMediaInfo) {
            _listener.dismissMediaInfo();
        }
    }

    /**
     * Position 0 whitens the function tab and dims the detail tab with the half-alpha color; any
     * other position does the reverse.
     */
    private void pageViewonPageSelected(int position) {
        _functionBtn.setTextColor(position == 0 ? Color.WHITE : getResources()
                .getColor(R.color.color_white_alpha_half));
        _detailBtn.setTextColor(position == 0 ? getResources().getColor(
                R.color.color_white_alpha_half) : Color.WHITE);
    }

    /**
     * Keeps one Toast: an existing one is cancelled and shown again centered, and a new one is
     * made only when none exists yet.
     */
    private void showMessage(String mes) {
        if (_toast != null)
            _toast.cancel();
        else
            _toast = Toast.makeText(getContext(), mes, Toast.LENGTH_SHORT);

        _toast.setGravity(Gravity.CENTER, 0, 0);
        _toast.show();
    }

    /**
     * Moves the indicator image under the tabs as the pager scrolls, by changing the left padding
     * of its layout.
     */
    class MediainfoPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
            // arg2 is the scroll offset in pixels, and left centers the image on it before
            // clamping between the centered function tab position on page 0 and the centered
            // detail tab position. With both tabs 200 wide at lefts 0 and 200 and a 40-wide image,
            // the bounds are 80 and 280; on page 1 both bounds are 280, pinning the image there.
            int left = arg2 - _scroImageView.getWidth() / 2;
            int detailLeft = _detailBtn.getLeft()
                    + (_detailBtn.getWidth() - _scroImageView.getWidth()) / 2;

            if (arg0 == 0) {
                int tmp = _functionBtn.getLeft()
                        + (_functionBtn.getWidth() - _scroImageView.getWidth())
                        / 2;
                left = left < tmp ? tmp : left;
            } else if (arg0 == 1) {
                left = left < detailLeft ? detailLeft : left;
            }

            left = left > detailLeft ? detailLeft : left;

            _scrolLayout.setPadding(left, 0, 0, 0);
        }

        @Override
        public void onPageSelected(int arg0) {
            pageViewonPageSelected(arg0);
        }

    }

    /**
     * Tapping the function tab shows page 0 and tapping the detail tab shows page 1. The check
     * compares the tapped view's tag, parsed as an int, with the current page, so it relies on the
     * tags set in the layout.
     */
    class MediaInfoClickListener implements OnClickListener {

        @Override
        public void onClick(View arg0) {
            switch (arg0.getId()) {
            case R.id.mediainfo_button_function:
            case R.id.mediainfo_button_detail:
                ViewPager pager = (ViewPager) findViewById(R.id.mediainfo_viewpager);
                if (Utility.parseInt(arg0.getTag()) != pager.getCurrentItem()) {
                    pager.setCurrentItem(arg0.getId() == R.id.mediainfo_button_function ? 0
                            : 1);
                }
                break;
            }
        }

    }

    /**
     * Serves the fixed list of page views by index. Each page view is its own key object, so
     * isViewFromObject compares identity and pages are added to and removed from the pager
     * directly.
     */
    class MediainfoPageAdapter extends PagerAdapter {
        private ArrayList<View> _pageViews = null;

        public MediainfoPageAdapter(ArrayList<View> pageViews) {
            _pageViews = pageViews;
        }

        @Override
        public int getCount() {
            return _pageViews == null ? 0 : _pageViews.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        @Override
        public void destroyItem(View arg0, int arg1, Object arg2) {
            ((ViewPager) arg0).removeView(_pageViews.get(arg1));
        }

        @Override
        public Object instantiateItem(View arg0, int arg1) {
            ((ViewPager) arg0).addView(_pageViews.get(arg1));
            return _pageViews.get(arg1);
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {

        }

        /**
         * No state is saved, so restoreState has nothing to read.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View arg0) {

        }

        @Override
        public void finishUpdate(View arg0) {

        }

    }

    /**
     * Shows each function map as an MRIconButton with its "drawable" icon and "title" name, and
     * forwards taps to functionButtonClick. recycle empties the list passed to initMediaInfoView
     * itself, after which getCount reports 0.
     */
    class MediainfoGridAdapter extends MRRecycleAdapter{
       
        private ArrayList<ConcurrentHashMap<String, Integer>> mData = null;

        public MediainfoGridAdapter(
                ArrayList<ConcurrentHashMap<String, Integer>> data) {
            mData = data;
        }

        @Override
        public int getCount() {
            return mData == null ? 0 : mData.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MRIconButton view = null;

            if (convertView == null) {
                view = new MRIconButton(parent.getContext());
            } else {
                view = (MRIconButton) convertView;
            }

            ConcurrentHashMap<String, Integer> map = mData.get(position);
            // Unboxing requires both keys in every map; a missing one throws a
            // NullPointerException here.
            int drawbaleId = map.get("drawable");
            int titleId = map.get("title");
            view.setIcon(drawbaleId);
            view.setName(titleId);
            // A new listener is set on each bind, so a reused button reports the title of its
            // current position.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    functionButtonClick(titleId);
                }
            });

            return view;
        }

        @Override
        public void recycle() {
            if(mData != null){
                mData.clear();
                mData = null;
            }
        }
    }

    /**
     * Binds each detail row's title resource and description text through a ViewHolder kept in the
     * row's tag.
     */
    class MediainfoListAdapter extends MRRecycleAdapter{

        private ArrayList<ConcurrentHashMap<String, Object>> mData = null;

        public MediainfoListAdapter(
                ArrayList<ConcurrentHashMap<String, Object>> data) {
            mData = data;
        }

        @Override
        public int getCount() {
            return mData == null ? 0 : mData.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            // Rows are inflated once and their two TextViews cached in the tag, so reused rows
            // skip the lookups.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.mediainfo_detail_item, null);
                holder = new ViewHolder();
                holder.title = (TextView) convertView
                        .findViewById(R.id.mediainfo_detail_title);
                holder.des = (TextView) convertView
                        .findViewById(R.id.mediainfo_detail_des);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ConcurrentHashMap<String, Object> map = mData.get(position);
            int titleId = (Integer) map.get("title");
            holder.title.setText(titleId);
            // The description is cast to String; a row without "des" gets null text.
            holder.des.setText((String) map.get("des"));

            return convertView;
        }

        @Override
        public void recycle(){
            if(mData != null) {
                mData.clear();
                mData = null;
            }
        }
        
        private class ViewHolder {
            TextView title = null;
            TextView des = null;
        }
    }

    /**
     * Receives the title resource id of the tapped function; returning true asks for the panel to
     * close.
     */
    public interface onMediaInfoClickListener {
        public boolean onClicked(int title);
    }
    
    /**
     * Called to close the panel after a function click that asked for it.
     */
    public interface DismissMediaInfoListener {
        public void dismissMediaInfo();
    }
    
    /**
     * Resizes the top area between MEDIAINFO_TOP and _height as a finger drags: upward drags
     * shrink it, downward drags grow it. Returning false lets the touched view handle the event as
     * well.
     */
    class MediaInfoViewTouchEvent implements View.OnTouchListener{
        private final int MIN_MOVE_TIMES = 3;
        private final long MIN_MOVE_INTERVAL = 100;
        
        private boolean mSrollDirectionUp = false;
        private int mTotalScorllLength = 0;
        private int mMoveEventCount = 0;
        private long mLastMoveTime = 0;
        private int mLatestScrollY = 0;
        
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mTotalScorllLength = 0;
                mLatestScrollY = (int) event.getY();
                mSrollDirectionUp = false;
                mMoveEventCount = 0;
                break;
            case MotionEvent.ACTION_UP:
                // On release the area snaps to MEDIAINFO_TOP after an upward drag and to _height
                // otherwise.
                if(mSrollDirectionUp && _mediainfoTopLayout.getHeight() != MEDIAINFO_TOP)
                    _mediainfoTopLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, MEDIAINFO_TOP));
                else if(!mSrollDirectionUp && _mediainfoTopLayout.getHeight() != _height)
                    _mediainfoTopLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, _height));
                break;
            case MotionEvent.ACTION_MOVE:{
                mMoveEventCount ++;
                long evttime = event.getEventTime();
                int temp_up_Y = (int) event.getY();
                
                // Resizing starts from the third move event and then happens at most once per 100
                // ms of event time; each accepted step adds 25 pixels to the drag length, and a
                // change of direction resets it to 0.
                if(mMoveEventCount >= MIN_MOVE_TIMES && (evttime-mLastMoveTime)> MIN_MOVE_INTERVAL) {
                    mTotalScorllLength += 25;
                    boolean ScrollUp = mLatestScrollY > temp_up_Y;//true: move up
                    if(mSrollDirectionUp != ScrollUp) {
                        mTotalScorllLength = 0;
                    }
                 
                    mSrollDirectionUp = ScrollUp;
                    // Going up the height is _height minus the drag length, going down
                    // MEDIAINFO_TOP plus it, then clamped to that range; a drag length of 100 with
                    // _height 480 gives 380 up and 340 down.
                    int curScrollHeight = mSrollDirectionUp ? Math.abs(_height-mTotalScorllLength) : Math.abs(MEDIAINFO_TOP + mTotalScorllLength);
                    curScrollHeight = curScrollHeight < MEDIAINFO_TOP ? MEDIAINFO_TOP : (curScrollHeight > _height ? _height : curScrollHeight);
                    if(mSrollDirectionUp && _mediainfoTopLayout.getHeight() != MEDIAINFO_TOP)
                        _mediainfoTopLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, curScrollHeight));
                    else if(!mSrollDirectionUp && _mediainfoTopLayout.getHeight() != _height)
                        _mediainfoTopLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, curScrollHeight));
                    mLastMoveTime = evttime;
                }
                // Updated on every move, so the direction compares consecutive events rather than
                // the start of the drag.
                mLatestScrollY = temp_up_Y;
                }
                break;
            }
            return false;
        }
        
    }
}
