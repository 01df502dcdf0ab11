/*
 * Shows one stacked list screen inside a BookmarkContainer: bookmarks, history, search engines or
 * recommended links, chosen by _viewType. show() stores the container, parent id and type, pushes
 * the view, then initview() wires the top bar, list and bottom edit bar and calls refresh().
 * refresh() reloads _bookmarksArray, installs a new adapter and rebuilds the top bar. Edit mode is
 * the single _editable flag flipped by setEditing(), and the top bar buttons carry EDITBUTTON_*
 * tags that one shared listener dispatches on. The root bookmark list (id 0) shows three fixed
 * rows first, so the adapter and the item click handler both shift positions by three.
 */
package com.belnovio.android.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belnovio.android.CallbackObject;
import com.belnovio.android.R;
import com.belnovio.android.activity.BrowserActivity;
import com.belnovio.android.model.Bookmark;
import com.belnovio.android.util.ObserverManager;
import com.belnovio.android.view.widget.MRBottomEditBar;
import com.belnovio.android.view.widget.MRTopBar;
import com.belnovio.android.view.widget.MyDialog;

import java.util.ArrayList;

public class BookmarkView extends RelativeLayout implements MRBottomEditBar.MRBottomEditBarDelegate {
	/**
	 * Values of _viewType: types 0 to 3 choose what refresh() loads, while 32 and 33 are passed to
	 * BookmarkEditView to choose folder or bookmark editing.
	 */
	public static final int VIEWTYPE_BOOKMARKLIST = 0;
	public static final int VIEWTYPE_HISTORYLIST = 1;
	public static final int VIEWTYPE_SEARCHLIST = 2;
	public static final int VIEWTYPE_RECOMMENDLIST = 3;
	public static final int VIEWTYPE_FOLDEREDIT = 32;
	public static final int VIEWTYPE_BOOKMARKEDIT = 33;
	/**
	 * Tags that showTopBar() stores on the top bar buttons; topButtonClickListener switches on
	 * them.
	 */
	public static final int EDITBUTTON_EDIT = 20;
	public static final int EDITBUTTON_DONE = 21;
	public static final int EDITBUTTON_ADD = 22;
	public static final int EDITBUTTON_BACK = 23;
	public static final int EDITBUTTON_CLEAR = 24;
	
	/**
	 * Cast to Activity in finish() when the last view outside a popover closes, so outside a
	 * popover this must be an Activity.
	 */
	private Context _context;
	public	int				_viewType = VIEWTYPE_BOOKMARKLIST;
	public	boolean			_editable = false;
	/**
	 * Id of the folder whose children are listed; 0 is the root, which adds the three fixed rows
	 * in the bookmark list.
	 */
	public int				_bookmarkId = 0;
	public ListView         _bookmarkListview;
	public MRTopBar 		topbarview;
	public ArrayList<Bookmark> _bookmarksArray;
	private BookmarkContainer _container;
	private MRBottomEditBar _editBar;

	public BookmarkView(Context context) {
        super(context);
        _context = context;
        
    }
	
	public BookmarkView(Context context, AttributeSet attrs) {
		super(context, attrs);
		_context = context;
	}
	
	public BookmarkView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        _context = context;
    }
	
	public static BookmarkView createView(Context context) {
        // The root of R.layout.bookmark_main must be a BookmarkView, or this cast throws
        // ClassCastException; the view has no container until show() is called.
        BookmarkView view = (BookmarkView)LayoutInflater.from(context).inflate(R.layout.bookmark_main, null);
        return view;
    }
	
	
	public void show(BookmarkContainer container, int bookMarkId, int viewType) {
        _container = container;
        _bookmarkId = bookMarkId;
        _viewType = viewType;
        // The container must be set before initview(), because initview() and showTopBar() call
        // _container.isPopover().
        _container.pushView(this);
        initview();
    }
	 

	/**
	 * When more than one view is stacked, this view is popped. When it is the only view and not in
	 * a popover, the hosting Activity finishes. In every other case, including a null container,
	 * nothing happens.
	 */
	public void finish() {
		if (_container != null) {
			if (_container.getViewCount() > 1) {
				_container.popView();
			} else if (!_container.isPopover()) {
				((Activity)_context).finish();
			}
		}
	}
	    
	/**
	 * The top bar and edit bar must be found before refresh(), which calls _editBar.setAllItems,
	 * topbarview.getRightView and showTopBar(). Listeners are attached after the first load.
	 */
	public void initview()
	{
		topbarview = (MRTopBar)findViewById(R.id.TopBarView);
		topbarview.init();
		if (_container.isPopover()) {
			topbarview.setBackgroundColor(_context.getResources().getColor(R.color.color_black_alpha));
			// In a popover the title text appearance comes from the theme's dialogStyle; index 0
			// of MRDialog is read as a resource id, defaulting to 0.
			TypedArray a = _context.obtainStyledAttributes(null, R.styleable.MRDialog, R.attr.dialogStyle, 0);
			int titleStyle = a.getResourceId(0, 0);
			a.recycle();
			topbarview.setTitleTextAppearance(titleStyle);
		}
		_bookmarkListview = (ListView)this.findViewById(R.id.bookmark_listview);
		
		_editBar = (MRBottomEditBar)findViewById(R.id.BottomEditBar);
		_editBar.delegate = this;
		refresh();
		
		attachListviewEventLisntener();
	}
	
	/**
	 * Search and recommend lists have fixed titles. Other types use a generic label at the root,
	 * or look up the folder by id: bookmark lists through getBookmarkById, every other type
	 * through getHistoryById. If that lookup returns null, the title is left as it was.
	 */
	public void showTopBar() {
		if (_viewType == VIEWTYPE_SEARCHLIST) {
			topbarview.setTitle(_context.getString(R.string.bookmark_search));
		} else if (_viewType == VIEWTYPE_RECOMMENDLIST){
			topbarview.setTitle(_context.getString(R.string.bookmark_recommend));
		} else {
			if (_bookmarkId == 0) {
				if (_viewType == VIEWTYPE_HISTORYLIST)
					topbarview.setTitle(_context.getString(R.string.bk_history));
				else
					topbarview.setTitle(_context.getString(R.string.bookmark));
			}
			else {
				if (_viewType == VIEWTYPE_BOOKMARKLIST) {
					Bookmark bookmark = Bookmark.getBookmarkById(_bookmarkId);
					if (bookmark != null)
						topbarview.setTitle(bookmark.name);
				} else {
					Bookmark bookmark = Bookmark.getHistoryById(_bookmarkId);
					if (bookmark != null)
						topbarview.setTitle(bookmark.name);
				}
			}
		}
		
		boolean isPopover = _container.isPopover();
		// Outside a popover the left button layout is swapped: a back button normally, the
		// bookmark left layout while editing. In a popover the existing button is kept and only
		// relabelled.
		if (!isPopover) {
			int layout = R.layout.topbarview_back;
			if (_editable)
				layout = R.layout.topbarview_bookmark_leftview;
			topbarview.ChangeLeftBtnLayout(LayoutInflater.from(_context), layout, topButtonClickListener);
		}

		View leftView = topbarview.getLeftView();;
		Button rightView = (Button)topbarview.getRightView();
		
		// The selected state of the right button mirrors edit mode.
		rightView.setSelected(_editable);
		
		// While editing the bookmark list, the right button becomes Done and the left button adds
		// a folder.
		if (_viewType == VIEWTYPE_BOOKMARKLIST && _editable) {
			rightView.setText(R.string.finish);
			rightView.setTag(EDITBUTTON_DONE);
			
			((Button)leftView).setText(R.string.bk_add_folder);
			leftView.setTag(EDITBUTTON_ADD);
			leftView.setVisibility(View.VISIBLE);
		} else if (_viewType == VIEWTYPE_BOOKMARKLIST && !_editable) {
			rightView.setText(R.string.edit);
			rightView.setTag(EDITBUTTON_EDIT);
			
			if (isPopover) {
				((Button)leftView).setText(R.string.back);
			}
			leftView.setTag(EDITBUTTON_BACK);
			
			// At the root of a popover the back button is made INVISIBLE, which keeps its space in
			// the layout.
			if (_bookmarkId == 0 && isPopover) {
				leftView.setVisibility(View.INVISIBLE);
			} else {
				leftView.setVisibility(View.VISIBLE);
			}
		} else if (_viewType == VIEWTYPE_HISTORYLIST) {
			rightView.setText(R.string.bk_clearHistory);
			rightView.setTag(EDITBUTTON_CLEAR);
			
			if (isPopover) {
				((Button)leftView).setText(R.string.back);
			}
			leftView.setTag(EDITBUTTON_BACK);
			
			leftView.setVisibility(View.VISIBLE);
		} else if (_viewType == VIEWTYPE_SEARCHLIST) {
			if (isPopover) {
				((Button)leftView).setText(R.string.back);
			}
			leftView.setTag(EDITBUTTON_BACK);
			
			leftView.setVisibility(View.VISIBLE);
			// The search list offers no right-hand action.
			rightView.setVisibility(View.INVISIBLE);
		} else if (_viewType == VIEWTYPE_RECOMMENDLIST) {
			if (isPopover) {
				((Button)leftView).setText(R.string.back);
			}
			leftView.setTag(EDITBUTTON_BACK);
			
			// While editing the recommend list, back is hidden, so the only way out of edit mode
			// is Done.
			if (_editable) {
				leftView.setVisibility(View.INVISIBLE);
				rightView.setText(R.string.finish);
				rightView.setTag(EDITBUTTON_DONE);
			} else {
				leftView.setVisibility(View.VISIBLE);
				rightView.setText(R.string.edit);
				rightView.setTag(EDITBUTTON_EDIT);
			}
		}
	}
	
	/**
	 * Toggles edit mode and tells the edit bar. If the container's parent holds
	 * BookmarkPopBottomBar, that bar is hidden while editing and shown again afterwards. The top
	 * bar is then rebuilt and rows are redrawn so checkboxes appear or disappear.
	 */
	public void setEditing() {
		_editable = !_editable;
		_editBar.setEditing(_editable, false);
		if (_container != null) {
			ViewGroup parentView = (ViewGroup)_container.getParent();
			View bottomBar = parentView.findViewById(R.id.BookmarkPopBottomBar);
			if (bottomBar != null) {
				bottomBar.setVisibility(_editable ? View.GONE : View.VISIBLE);
			}
		}
		showTopBar();
		notifyDataSetChanged();
	}
	
	/**
	 * Every button this listener serves must carry an Integer tag, because the tag is unboxed
	 * before the switch.
	 */
	View.OnClickListener topButtonClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Object tag = v.getTag();
			int tagInt = (Integer)tag;
			switch (tagInt) {
			// EDIT and DONE both just toggle, since setEditing() flips _editable.
			case EDITBUTTON_EDIT:
			{
				setEditing();
				break;
			}
			case EDITBUTTON_DONE:
			{
				setEditing();
				break;
			}
			case EDITBUTTON_ADD:
			{
				BookmarkEditView view = BookmarkEditView.createView(_context);
				// Passes the current folder as parent and 0 as item id, in the same argument order
				// as the edit call in the item click handler.
				view.show(_container, _bookmarkId, 0, VIEWTYPE_FOLDEREDIT, null, null);
				
				break;
			}
			case EDITBUTTON_BACK:
			{
				finish();
				break;
			}
			case EDITBUTTON_CLEAR:
			{
				// Clearing history asks for confirmation first; see showDialog().
				showDialog();
				break;
			}
			
			
			}
		}
	};
	
	/**
	 * Adapter over a snapshot list; it reads _viewType, _bookmarkId and _editable from the
	 * enclosing view on every call.
	 */
	public class BookmarkListAdapter extends BaseAdapter{
		public ArrayList<Bookmark> bookmarkArrayList;
		
		public BookmarkListAdapter(ArrayList<Bookmark> markList) {
			bookmarkArrayList = markList;
		}
		
		@Override
		public int getCount() {
			// Example: the root bookmark list with 5 bookmarks gives 3 + 5 = 8 rows. At the root
			// with a null or empty list it gives 3; other views with a null list give 0.
			int count = 0;
			if (_viewType == VIEWTYPE_BOOKMARKLIST && _bookmarkId == 0) {
				count = 3;
			}
			if (bookmarkArrayList != null && bookmarkArrayList.size() > 0) {
				count += bookmarkArrayList.size();
			}
			return count;
		}

		@Override
		public Bookmark getItem(int position) {
			// No three-row offset is applied here; the click handler subtracts it before asking
			// for an item. Returns null on an empty list.
			return (bookmarkArrayList == null || bookmarkArrayList.size() == 0) ? null : bookmarkArrayList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// Rows are recycled, so every visibility and text below is set again on each call
			// rather than assumed.
			if (view == null) {
				view = LayoutInflater.from(_context).inflate(R.layout.bookmark_item, null);
			}
			CheckBox checkBox = (CheckBox)view.findViewById(R.id.bookmark_checkbox);
			ImageView bookmark_detail = (ImageView)view.findViewById(R.id.bookmark_detail);
			ImageView markType_image = (ImageView)view.findViewById(R.id.bookmark_image);
			TextView mark_name = (TextView)view.findViewById(R.id.bookmark_name);
			TextView mark_url = (TextView)view.findViewById(R.id.bookmark_url);
			if (_editable) {
				checkBox.setVisibility(View.VISIBLE);
			} else {
				checkBox.setVisibility(View.GONE);
			}
			bookmark_detail.setVisibility(View.VISIBLE);
			if (_viewType == VIEWTYPE_BOOKMARKLIST
					&& _bookmarkId == 0
					&& position < 3) {
                // Fixed rows keep the checkbox's space but hide it, so they cannot be selected
                // while editing.
                if (_editable) {
                    checkBox.setVisibility(View.INVISIBLE);
                }

				if (position == 0) {
					markType_image.setImageResource(R.drawable.icon_history);
					mark_name.setText(R.string.bk_history);
					mark_url.setVisibility(View.GONE);
				} else if (position == 1) {
					markType_image.setImageResource(R.drawable.icon_search);
					mark_name.setText(R.string.bookmark_search);
					mark_url.setVisibility(View.GONE);
				} else if (position == 2) {
					markType_image.setImageResource(R.drawable.icon_homerecommend);
					mark_name.setText(R.string.bookmark_recommend);
					mark_url.setVisibility(View.GONE);
				}
			} else {
				int index = position;
				if (_viewType == VIEWTYPE_BOOKMARKLIST
						&& _bookmarkId == 0) {
					// Example: at the root, position 4 maps to list index 1.
					index = position - 3;
				}
				final Bookmark bookmark = bookmarkArrayList.get(index);
				
				if (_editable) {
					// Selection lives in the edit bar, not in the row, so a recycled row shows the
					// right checked state; clicks write back to the edit bar.
					checkBox.setChecked(_editBar.isItemSelected(bookmark));
					checkBox.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							_editBar.setItemSelected(bookmark, ((CheckBox)v).isChecked());
						}
					});
				}
				
				// Folders show the disclosure image and hide the URL; every other type shows its
				// URL and hides the disclosure.
				if (bookmark.type == Bookmark.BOOKMARKTYPE.FOLDER) {
					markType_image.setImageResource(R.drawable.icon_folder);
					mark_name.setText(bookmark.name);
					mark_url.setVisibility(View.GONE);
					bookmark_detail.setVisibility(View.VISIBLE);
				} else {
					markType_image.setImageResource(R.drawable.icon_bookmarks);
					mark_name.setText(bookmark.name);
					mark_url.setVisibility(View.VISIBLE);
					mark_url.setText(bookmark.url);
					bookmark_detail.setVisibility(View.GONE);
				}
				
				view.setTag(bookmark.id);
			}
			return view;
		}
		
		/**
		 * Confirms deleting one bookmark. On confirm it deletes by id and broadcasts
		 * notify_bookmark_changed; this view is not reloaded here.
		 */
		public void showDialog(final Bookmark bookmark) {
			Dialog mDialog = new MyDialog(_context)
			.setIcon(R.drawable.dialog_info)
			.setTitle(R.string.setting_nowifi_tixing)
			.setMessage(R.string.bk_delete_oneMark)
			.setPositiveButton(
					R.string.popup_delete,
					new android.view.View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							Bookmark.deleteById(bookmark.id);
							ObserverManager.getInstance().notify("notify_bookmark_changed", null, null);
						}
					}).setNegativeButton(R.string.setting_cancel,
					new android.view.View.OnClickListener() {

						@Override
						public void onClick(View arg0) {

						}
					}).create(null);
			mDialog.show();
		}
		
	}
	
	/**
	 * Confirms clearing history. On confirm it drops the cached array and calls refresh(), which
	 * reloads history and enables Clear only if entries remain.
	 */
	public void showDialog() {
		Dialog mDialog = new MyDialog(_context)
				.setIcon(R.drawable.dialog_info)
				.setTitle(R.string.bk_clearHistory)
				.setMessage(R.string.bk_clearHistory_msg)
				.setPositiveButton(
						R.string.setting_clear,
						new android.view.View.OnClickListener() {

							@Override
							public void onClick(View arg0) {
								Bookmark.clearHistory();
					            _bookmarksArray = null;
					            refresh();
							}
						}).setNegativeButton(R.string.setting_cancel,
						new android.view.View.OnClickListener() {

							@Override
							public void onClick(View arg0) {

							}
						}).create(null);
		mDialog.show();
	}
	
	public void attachListviewEventLisntener()
	{
		// Both top buttons share one listener and are told apart by their tags.
		topbarview.setLeftButtonOnClick(topButtonClickListener);// 后退按钮
		topbarview.setRightButtonOnClick(topButtonClickListener);
		
		_bookmarkListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> a, View v, int i, long id) {
				// On the root bookmark list, the fixed rows open a new BookmarkView for that
				// sub-list on the same container. Other positions drop the three-row offset:
				// tapping position 5 gives i = 2, the third bookmark.
				if (_bookmarkId == 0 && _viewType == VIEWTYPE_BOOKMARKLIST) {
					if (i == 0) {
						BookmarkView view = BookmarkView.createView(_context);
						view.show(_container, 0, VIEWTYPE_HISTORYLIST);
					} else if (i == 1) {
						BookmarkView view = BookmarkView.createView(_context);
						view.show(_container, 0, VIEWTYPE_SEARCHLIST);
					} else if (i == 2) {
						BookmarkView view = BookmarkView.createView(_context);
						view.show(_container, 0, VIEWTYPE_RECOMMENDLIST);
					}
					
					if (i < 3)
						return;
					else
						i -= 3;
				}
                // Yields null when the list is empty, so nothing happens.
                final Bookmark bookmark = (Bookmark)a.getItemAtPosition(i);
                if (bookmark != null) {
                	// In edit mode, taps on the search list are ignored. On the recommend list a
                	// tap clicks the row's checkbox, which runs its listener and updates the edit
                	// bar. Other lists open the editor with a callback that refreshes this view.
                	if (_editable) {
                		if (_viewType == VIEWTYPE_SEARCHLIST) {
                			return;
                		}
                		if (_viewType == VIEWTYPE_RECOMMENDLIST) {
                			View checkBox = v.findViewById(R.id.bookmark_checkbox);
                			if (checkBox != null)
                				checkBox.performClick();
                			return;
                		}
                		BookmarkEditView view = BookmarkEditView.createView(_context);
                		view.callbackObject = new CallbackObject(BookmarkView.this) {
							
							@Override
							public void CallbackMethod(Object arg) {
								if (object instanceof BookmarkView) {
									((BookmarkView)object).refresh();
								}
							}
						};
                		view.show(_container, bookmark.parentId, bookmark.id, (bookmark.type == Bookmark.BOOKMARKTYPE.FOLDER) ? VIEWTYPE_FOLDEREDIT : VIEWTYPE_BOOKMARKEDIT, null, null);
                	} else {
                		// Outside edit mode, a folder opens a new view of the same type listing
                		// that folder's children.
                		if (bookmark.type == Bookmark.BOOKMARKTYPE.FOLDER) {
                			BookmarkView view = BookmarkView.createView(_context);
                			view.show(_container, bookmark.id, _viewType);
                		} else if (bookmark.type == Bookmark.BOOKMARKTYPE.URL 
                				|| bookmark.type == Bookmark.BOOKMARKTYPE.RECOMMEND
                				|| bookmark.type == Bookmark.BOOKMARKTYPE.SEARCHENGINE) {
							// URL-like entries load in the running BrowserActivity and close the
							// popover. If there is none, a new BrowserActivity starts with the URL
							// in the "url" extra; WEBVIDEO entries do nothing.
							BrowserActivity instance = BrowserActivity.get_instance();
							if (instance != null) {
								instance.setUrl(bookmark.url);
								instance.dismissPopView();
							} else {
								Intent intent = new Intent(_context, BrowserActivity.class);
								intent.putExtra("url", bookmark.url);
								_context.startActivity(intent);
							}
                		} else if(bookmark.type == Bookmark.BOOKMARKTYPE.WEBVIDEO){
                		}
                	}
                }
            }
        });
	}
	
	/**
	 * Back leaves edit mode first and only closes the view when not editing.
	 */
	public void onBackPressed() {
		if (_editable) {
			setEditing();
		} else {
			finish();
		}
	}
	
	/**
	 * Bookmark and recommend lists also hand their items to the edit bar so select-all covers
	 * them. History enables its Clear button only when it has entries. Every call installs a new
	 * adapter and rebuilds the top bar.
	 */
	public void refresh() {
		if (_viewType == VIEWTYPE_BOOKMARKLIST) {
			_bookmarksArray = Bookmark.getBookmarkByParentId(_bookmarkId);
			_editBar.setAllItems(_bookmarksArray);
		} else if (_viewType == VIEWTYPE_HISTORYLIST) {
			_bookmarksArray = Bookmark.getHistoryByParentId(_bookmarkId);
			
			View rightView = topbarview.getRightView();
			rightView.setEnabled(_bookmarksArray != null && _bookmarksArray.size() > 0);
		} else if (_viewType == VIEWTYPE_SEARCHLIST) {
			_bookmarksArray = Bookmark.getSearchEngine();
		} else if (_viewType == VIEWTYPE_RECOMMENDLIST) {
			// parent id of the recommended bookmarks
			_bookmarksArray = Bookmark.getBookmarkByParentId(Bookmark.RECOMMEND_PARENTID);
			_editBar.setAllItems(_bookmarksArray);
		}
		_bookmarkListview.setAdapter(new BookmarkListAdapter(_bookmarksArray));
		showTopBar();
	}
	
	/**
	 * ListView wraps adapters in HeaderViewListAdapter when headers or footers exist, so the
	 * wrapper is unwrapped to reach BookmarkListAdapter. Rows are redrawn without reloading data.
	 */
	public void notifyDataSetChanged() {
		ListAdapter adapter = _bookmarkListview.getAdapter();
		if (adapter != null && adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter)adapter).getWrappedAdapter();
		}
		if (adapter != null && adapter instanceof BookmarkListAdapter) {
			((BookmarkListAdapter)adapter).notifyDataSetChanged();
		}
	}
	
	@Override
	public void onSelectAll(boolean isSelected) {
		notifyDataSetChanged();
	}
	@Override
	public void onDelete(final ArrayList<Object> selectedItems) {
		new MyDialog(_context)
		.setIcon(R.drawable.dialog_info)
		.setTitle(R.string.bookmark_dialog_delete_title)
		.setMessage(R.string.bookmark_dialog_delete_msg)
		.setPositiveButton(R.string.popup_delete,new android.view.View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				for (Object item : selectedItems) {
					if (item instanceof Bookmark)
						Bookmark.deleteById(((Bookmark)item).id);
				}
				ObserverManager.getInstance().notify("notify_bookmark_changed", null, null);
			}
		}).setNegativeButton(R.string.setting_cancel, null).create(null).show();;
	}
	/**
	 * Done needs no extra work here; leaving edit mode goes through the top bar's DONE tag.
	 */
	@Override
	public void onDone() {
	}
	
}
