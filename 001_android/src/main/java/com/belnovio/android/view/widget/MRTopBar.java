/*
 * A RelativeLayout title bar with a title text, left and right buttons, and a drop-down sub-menu
 * anchored under the bar. The styled-attribute constructor reads the title appearance, background
 * and sub-menu item background from the theme's topBarStyle. init runs after inflation or after
 * any content swap: it looks up the title, left and right views by id and applies those styles.
 * The setters and show/enable methods act on the cached view references and do nothing while a
 * reference is null, so init must have run against content that contains those ids.
 */
package com.belnovio.android.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belnovio.android.R;
import com.belnovio.android.adapter.SubMenuAdapter;

public class MRTopBar extends RelativeLayout {

	/**
	 * Position values passed to the button helpers; changeImageBtnBehavior treats 0 as left and
	 * any other value as right.
	 */
	public static final int BTN_LEFT = 0;
	public static final int BTN_RIGHT = 1;
	private static final int BTN_LEFT_RES_ID = R.id.LeftView;
	private static final int BTN_RIGHT_RES_ID = R.id.RightView;
	private static final int LEFT_CONTAINER_RES_ID = R.id.actionbar_left_container;
	private static final int RIGHT_CONTAINER_RES_ID = R.id.actionbar_right_container;
	private static final int TITLE_RES_ID = R.id.TitleView;

	/**
	 * Popup from the latest showSubMenuItems call; each call replaces it, and item clicks or the
	 * menu key dismiss it.
	 */
	private MRActionView _actionView;
	private TextView _titleView;
	private View _rightView;
	private View _leftView;
	private int _titleStyleResId;
	private int _bgResId;
	private int _bgColor;
	private int _bgSubMenuItemResId;
	private OnSubMenuListener _subMenuListener;
	private Context mContext;
	public MRTopBar(Context context) {
		super(context);
		mContext = context;
	}
	
	public MRTopBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		// Attributes come from the XML first, then from the theme's topBarStyle. Index 0 is the
		// title appearance, 1 the background and 2 the sub-menu item background.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MRTopBar, R.attr.topBarStyle, 0);
		_titleStyleResId = a.getResourceId(0, 0);
		_bgResId = a.getResourceId(1, 0);
		// Attribute 1 may be a drawable reference or a plain color. The color is read only when no
		// resource id was found, and a color of 0 later means no background is applied.
		if(_bgResId == 0)
		    _bgColor = a.getColor(1, 0);
		_bgSubMenuItemResId = a.getResourceId(2, 0);
		a.recycle();
		
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Children exist only after inflation finishes, so this is the first point where the id
		// lookups in init can succeed.
		init();
	}
	
	/**
	 * The layout's root must be an MRTopBar or the cast fails. It is inflated with no parent, so
	 * the caller must add it to a hierarchy.
	 */
	public static MRTopBar createMRTopBar(Context context, int resid){
		LayoutInflater _LayoutInflater = LayoutInflater.from(context);
		MRTopBar bar = (MRTopBar)_LayoutInflater.inflate(resid, null);
		return bar;
	}
	
	public void setCustomTopBarLayout(int resid){
		// Old children are dropped before inflating so that the id lookups in init find only the
		// new layout's views; init also reapplies the title style and background.
		this.removeAllViews();
		LayoutInflater _LayoutInflater = LayoutInflater.from(mContext);
		_LayoutInflater.inflate(resid, this, true);
		init();
	}
	
	public void setCustomTopBarView(View view){
		this.removeAllViews();
		addView(view, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		init();
	}
	
	public void init(){
		// Skipped in the layout editor preview, where the lookups and styling are not needed.
		if (isInEditMode())
			return;
		_titleView = (TextView) findViewById(TITLE_RES_ID);
		_rightView = findViewById(BTN_RIGHT_RES_ID);
		_leftView = findViewById(BTN_LEFT_RES_ID);
		setTitleTextAppearance(_titleStyleResId);
		// A background resource wins over a color; with neither set, the bar keeps whatever
		// background it already had.
		if(_bgResId != 0)
			setBackgroundResource(_bgResId);
		else
		if(_bgColor != 0)
			setBackgroundColor(_bgColor);
	}
	
	public void setTitleTextAppearance(int titleStyleResId){
		if(titleStyleResId != 0 && _titleView != null){
			_titleView.setTextAppearance(mContext, titleStyleResId);
		}
	}
	
	public void setLeftButtonOnClick(OnClickListener listener){
		if(_leftView != null)
			_leftView.setOnClickListener(listener);
	}
	
	public void setRightButtonOnClick(OnClickListener listener){
		if(_rightView != null)
			_rightView.setOnClickListener(listener);
	}
	
	public void setTtile(String resid){
		if(_titleView != null)
			_titleView.setText(resid);
	}

	/**
	 * Shows the left or right button, sets its click listener and image
	 * @param resId
	 * @param listener
	 * @param position
	 */
	private void changeImageBtnBehavior(int resId, final OnClickListener listener, int position){
	    // Looks the button up by id rather than using the cached field, so it acts on whatever
	    // view currently carries that id.
	    int btnId = (position == 0) ? R.id.LeftView : R.id.RightView;
		View view = findViewById(btnId);
		if(view != null){
			// A null listener keeps any listener already set; the view is made visible either way.
			if(listener != null){
				view.setOnClickListener(listener);
			}
			view.setVisibility(View.VISIBLE);
			// ImageButton is tested before ImageView because it is a subclass. Image views get
			// their image replaced and other views their background; a resId of 0 or below leaves
			// the look unchanged.
			if(view instanceof ImageButton){
				ImageButton imgBtn = (ImageButton)view;
				if(resId>0)
					imgBtn.setImageResource(resId);
			}else if(view instanceof ImageView){
				ImageView imgView = (ImageView)view;
				if (resId > 0){
					imgView.setImageResource(resId);
					}
			}else{
				if (resId > 0)
					view.setBackgroundResource(resId);
			}
			
			view.invalidate();
		}
	}
	
	/**
	 * Replaces the left or right button container's content with the given layout
	 * @param inflator
	 * @param resId
	 * @param listener
	 * @param position
	 */
	private void changeBtnLayout(LayoutInflater inflator, int resId, final OnClickListener listener, int position){
		// Both the inflater and the layout id are checked before any views are removed, so a
		// rejected call leaves the bar untouched.
		if(inflator == null || resId <= 0)
				throw new IllegalArgumentException("Invalid argument for setting cutom actionbar");
		
		int btn_container_id = (position == 0 ? LEFT_CONTAINER_RES_ID : RIGHT_CONTAINER_RES_ID);
		int btn_id = (position == 0? BTN_LEFT_RES_ID : BTN_RIGHT_RES_ID);
		ViewGroup container = (ViewGroup)findViewById(btn_container_id);
		if(container != null){
			if(container.getChildCount() > 0)
				container.removeAllViews();
			// With attachToRoot true, inflate returns the container itself, so the lookup below
			// searches the newly added content for the button id.
			View view = inflator.inflate(resId, container, true);
			view.findViewById(btn_id).setOnClickListener(listener);
			// The cached button references are refreshed because the old button views were just
			// removed along with the container's children.
			_rightView = findViewById(BTN_RIGHT_RES_ID);
			_leftView = findViewById(BTN_LEFT_RES_ID);
		}	
	}
	public void setTitle(String text){
		if(_titleView != null)
			_titleView.setText(text);
	}
	
	public void changeLeftBtnBehavior(int resId, OnClickListener listener){
		changeImageBtnBehavior(resId, listener, BTN_LEFT);
	}
	
	public void ChangeLeftBtnLayout(LayoutInflater inflator, int layoutId, OnClickListener listener){
		changeBtnLayout(inflator, layoutId, listener, BTN_LEFT);
	}
	
	public void changeRightBtnBehavior(int resId, OnClickListener listener){
		changeImageBtnBehavior(resId, listener, BTN_RIGHT);
	}
	
	public void changeRightBtnLayout(LayoutInflater inflator, int layoutId, OnClickListener listener){
		changeBtnLayout(inflator, layoutId, listener, BTN_RIGHT);
	}
	
	/**
	 * Hidden buttons use INVISIBLE so they keep their space and the title does not shift;
	 * showTitle uses GONE instead.
	 */
	public void showRightView(boolean show) {
		if(_rightView != null)
			_rightView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
	}
	
	public void showLeftView(boolean show) {
		if (_leftView != null)
			_leftView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
	}
	
	public void showTitle(boolean show) {
		if(_titleView != null)
			_titleView.setVisibility(show ? View.VISIBLE : View.GONE);
	}
	
	public void enabledRightView(boolean enabled) {
		if (_rightView != null)
			_rightView.setEnabled(enabled);
	}
	
	public View getTitleView() {
		return _titleView;
	}
	
	public View getLeftView() {
		return _leftView;
	}

	public View getRightView() {
		return _rightView;
	}

	public void setOnSubMenuListener(OnSubMenuListener listener){
		_subMenuListener = listener;
	}
	
	public void showSubMenuItems(int[] imageIds, int[] textIds){
		showSubMenuItems(imageIds, textIds, MRActionView.MRActionViewStyle.Right);
	}
	
	public void showSubMenuItems(int[] imageIds, int[] textIds, MRActionView.MRActionViewStyle style){
		// Defaults are the stock pop_submenu layout, no preselected item (-1) and no special
		// layout for the active item.
		showSubMenuItems(imageIds, textIds, style, 0, -1, 0);
	}
		
	public void showSubMenuItems(int[] imageIds, int[] textIds, MRActionView.MRActionViewStyle style, int layoutId, int defaultItem, int activedItemLayoutId){
		// Returns without showing anything when the bar has no right view, even though the popup
		// is anchored to the bar itself.
		if(_rightView == null)
			return;
		LayoutInflater li = LayoutInflater.from(mContext);
		// A custom layout must contain a ListView with id SubMenuListView, which is looked up and
		// cast below.
		View popContentView = li.inflate(layoutId == 0 ? R.layout.pop_submenu : layoutId, null, false);
		_actionView = new MRActionView(mContext, popContentView, style);
		ListView list = (ListView)popContentView.findViewById(R.id.SubMenuListView);
		SubMenuAdapter adapter = new SubMenuAdapter(imageIds, textIds, _bgSubMenuItemResId, defaultItem, activedItemLayoutId);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The adapter's items are Integers, and that value, not the row position, is what
				// the listener receives; the popup is dismissed before the listener runs.
				if(_actionView != null)
					_actionView.dismiss();
				if(_subMenuListener != null)
					_subMenuListener.onSubMenuItemSelected((Integer)parent.getItemAtPosition(position));
			}
		});
		// The popup content must be focusable to receive key events. Releasing the menu key closes
		// the popup and consumes the event; other keys pass through.
		_actionView.getView().setFocusable(true);
		_actionView.getView().setFocusableInTouchMode(true);
		_actionView.getView().setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean flag = false;
				if(keyCode == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_UP){
					if(_actionView != null)
						_actionView.dismiss();
					flag = true;
				}
				return flag;
			}
			
		});
		// Shown as a drop-down below the bar, using this view as the anchor.
		_actionView.showAsDropDown(this);
	}

	public MRActionView getActionView() {
		return _actionView;
	}
	
	public interface OnSubMenuListener{
		public void onSubMenuItemSelected(int position);
	}
}
