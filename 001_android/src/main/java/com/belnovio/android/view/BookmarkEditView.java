/*
 * A screen for adding or editing either a bookmark folder (view type 32) or a URL bookmark (view
 * type 33), and for choosing the folder that will be its parent. createView inflates the layout,
 * and show records the ids and type, pushes the view onto its container and looks up the child
 * views. It then calls initview: refresh builds the folder list and its adapter and sets up the
 * top bar, after which attachListviewEventLisntener wires the buttons, the list and the text
 * fields. The save button writes through Bookmark.insert or Bookmark.update, broadcasts
 * "notify_bookmark_changed" and pops the view. _selectedBookmarkRow is shared state: the adapter
 * constructor and list clicks write it, and saveBookmark reads it to find the parent id.
 */
package com.belnovio.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belnovio.android.CallbackObject;
import com.belnovio.android.R;
import com.belnovio.android.model.Bookmark;
import com.belnovio.android.util.ObserverManager;
import com.belnovio.android.util.Utility;
import com.belnovio.android.view.widget.MRTopBar;

import java.util.ArrayList;

public class BookmarkEditView extends RelativeLayout {
	public Context _context;
	public ArrayList<Bookmark> _bookmarkFolderArray;
	/**
	 * Row index in the folder list, where row 0 is the root entry. saveBookmark turns it into a
	 * parent id by reading the tag of that row's view.
	 */
	public int _selectedBookmarkRow = 0;
	public EditText _bookmarkNameText;
	public EditText _bookmarkUrlText;
	public ListView _bookmarkEditListview;
	/**
	 * 0 means a new entry is being added. Otherwise it is the id being edited, and getBookmarkTree
	 * and getView use it to keep that folder from being picked as its own parent.
	 */
	public int _bookmarkId = 0;
	/**
	 * The adapter constructor uses this to preselect the row of the current parent.
	 */
	public int _parentBookmarkId = 0;
	// 32: folder, 33: bookmark with url
	public int _viewType = 0;
	public int _file_depth = 0;
	public CallbackObject callbackObject = null;
	public BookmarkContainer _container;
	public MRTopBar topbarview;
	public CallbackObject callbackObject2 = null;
	
	public BookmarkEditView(Context context) {
		super(context);
		_context = context;
	}
	
	public BookmarkEditView(Context context, AttributeSet attrs) {
		super(context, attrs);
		_context = context;
	}
	
	public BookmarkEditView(final Context context, AttributeSet attrs, int defStyle) {
		
		super(context, attrs, defStyle);
		_context = context;
	}
	
	/**
	 * The layout's root element must be a BookmarkEditView for the cast to succeed. It is inflated
	 * without a parent.
	 */
	public static BookmarkEditView createView(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		BookmarkEditView bookmarkEditView = (BookmarkEditView)inflater.inflate(R.layout.bookmark_edit, null);
		return bookmarkEditView;
	}
	
	/**
	 * Must run before the other methods, because it is what looks up the top bar, list and text
	 * fields they use.
	 */
	public void show(BookmarkContainer container,int parentBookmarkId, int bookmarkId, int viewType, String name, String url){
		
		_container = container;
		_parentBookmarkId = parentBookmarkId;
		_bookmarkId = bookmarkId;
		_viewType = viewType;
		_container.pushView(this);
		
		topbarview = (MRTopBar)findViewById(R.id.TopBarView);
		topbarview.init();
		if (container.isPopover()) {
			topbarview.setBackgroundColor(_context.getResources().getColor(R.color.color_black_alpha));
			// Reads the resource id at index 0 of the MRDialog styleable from the theme's
			// dialogStyle and uses it as the title text appearance. The array is recycled straight
			// away.
			TypedArray a = _context.obtainStyledAttributes(null, R.styleable.MRDialog, R.attr.dialogStyle, 0);
			int topbarTextStyle =  a.getResourceId(0, 0);;
			a.recycle(); 
			topbarview.setTitleTextAppearance(topbarTextStyle);
		}
		
		_bookmarkEditListview = (ListView)findViewById(R.id.bookmark_edit_listview);
		
		_bookmarkNameText = (EditText)findViewById(R.id.bookmark_editNameText);
	    _bookmarkUrlText = (EditText)findViewById(R.id.bookmark_editUrlText);
	    
	    // Null becomes empty text, so the length checks in checkSaveButtonEnabled see 0 rather
	    // than failing.
	    _bookmarkNameText.setText(name != null ? name : "");
	    _bookmarkUrlText.setText(url != null ? url : "");
	    
		// Runs after the fields are filled, so refresh can overwrite them with the stored values
		// when an existing id is given.
		initview();
		
		// An empty name is taken to mean a new entry. The name field then gets focus and a forced
		// keyboard from a task posted with a delay of 50.
		if (Utility.stringIsEmpty(name)) {
			Utility.postInUIThread(new Runnable() {
				@Override
				public void run() {
					_bookmarkNameText.requestFocus();
			    	((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(_bookmarkNameText, InputMethodManager.SHOW_FORCED);
				}
			}, 50);
		}
	}
	
	public void finish() {
		_container.popView();
	}
	
	/**
	 * refresh has to come first, because showTopbar (called at its end) sets the button tags that
	 * the click listener switches on.
	 */
	public void initview() {
	    refresh();
	    attachListviewEventLisntener();
	}
	
	public void refresh(){        
	    // For a folder the URL field is hidden, so checkSaveButtonEnabled ignores it and
	    // saveBookmark never reads it.
	    if (_viewType == 32){
	        _bookmarkFolderArray = new ArrayList<Bookmark>();
	        getBookmarkTree(0, _bookmarkFolderArray,0);
	        if(_bookmarkId != 0){
	        	 Bookmark e = Bookmark.getBookmarkById(_bookmarkId);
	        	_bookmarkNameText.setText(e.name);
	        }
	        _bookmarkUrlText.setVisibility(View.GONE);
	    }
	    else if (_viewType == 33){
	        _bookmarkFolderArray = new ArrayList<Bookmark>();
	        getBookmarkTree(0, _bookmarkFolderArray,0);
	        if(_bookmarkId != 0){
	        	Bookmark e = Bookmark.getBookmarkById(_bookmarkId);
	            if(e != null){
	                _bookmarkNameText.setText(e.name);
	                // A stored entry that is not of URL type has its URL field hidden.
	                // saveBookmark then leaves that entry's url and type unchanged.
	                if (e.type == Bookmark.BOOKMARKTYPE.URL) {
	                    _bookmarkUrlText.setText(e.url);
	                } else {
	                	_bookmarkUrlText.setVisibility(View.GONE);
	                }
	            }
	        }
	        
	    }	    
	    if(_bookmarkEditListview != null){
	        // The adapter is built in a posted task. When it runs, its constructor resets
	        // _selectedBookmarkRow to the parent's row.
	        Utility.postInUIThread(new Runnable() {
	            public void run() {
	                if(_bookmarkEditListview != null){
	                    BookmarkEditListAdapter e = new BookmarkEditListAdapter(_bookmarkFolderArray);
	                    _bookmarkEditListview.setAdapter(e);
	                }
	            }
	        }, 10);
	    }
	    showTopbar();
	}	
	
	public void attachListviewEventLisntener() {
		OnClickListener topButtonClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag was set in showTopbar. On save the steps run in order: store, hide the
				// keyboard, notify observers, then pop this view.
				int type = (Integer)v.getTag();
				switch (type) {
				case 23:
					hideInputKey();
					finish();
					break;
				case 21:
					saveBookmark();
					hideInputKey();
					ObserverManager.getInstance().notify("notify_bookmark_changed", null, null);
					finish();
					break;
				}
			}
		};
		topbarview.setLeftButtonOnClick(topButtonClickListener);
		topbarview.setRightButtonOnClick(topButtonClickListener);

		_bookmarkEditListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        public void onItemClick(AdapterView<?> parent, android.view.View clickedView, int position, long id) {
	            // The row for the folder being edited is disabled in getView, so clicks on it are
	            // ignored.
	            if (clickedView.isEnabled()) {
	                _selectedBookmarkRow = position;
	                // Only the rows currently on screen are updated here. A check shows on each
	                // visible row whose tag matches the clicked one and is hidden on the others.
	                // Rows built later get their check from _selectedBookmarkRow in getView.
	                for (int i = 0; i < _bookmarkEditListview.getCount(); i++) {
	                    View v = _bookmarkEditListview.getChildAt(i);
	                    if (v != null) {
	                        if (v.getTag() == clickedView.getTag()) {
	                            v.findViewById(R.id.bookmark_checkImage).setVisibility(VISIBLE);
	                        } else {
	                            v.findViewById(R.id.bookmark_checkImage).setVisibility(GONE);
	                        }
	                    } else {
	                        continue;
	                    }
	                }
	            }
	        }
	    });
	    
		// The keyboard follows focus: it is forced up when the field gains focus and hidden when
		// it loses focus.
		_bookmarkNameText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				InputMethodManager imm = (InputMethodManager) _context.getSystemService(Context.INPUT_METHOD_SERVICE);
				if(hasFocus){
					imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
				} else {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
		});
		
		_bookmarkNameText.addTextChangedListener(new TextWatcher()  
        {  
            // The save button is re-checked after every edit, so it always tracks the current
            // text.
            public void afterTextChanged(Editable s) {
            	checkSaveButtonEnabled();
            }  
            
            public void beforeTextChanged(CharSequence s, int start,  
                    int count, int after) {  
            }  
              
            public void onTextChanged(CharSequence s, int start, int before,  
                    int count) {  
            }  
              
        });
		
		_bookmarkUrlText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				InputMethodManager imm = (InputMethodManager) _context.getSystemService(Context.INPUT_METHOD_SERVICE);
				if(hasFocus){
					imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
				} else {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
		});
		
		_bookmarkUrlText.addTextChangedListener(new TextWatcher()  
        {  
            public void afterTextChanged(Editable s) {
            	checkSaveButtonEnabled();
            }  
            
            public void beforeTextChanged(CharSequence s, int start,  
                    int count, int after) {  
            }  
              
            public void onTextChanged(CharSequence s, int start, int before,  
                    int count) {  
            }
        });
	}
	
	/**
	 * Save is enabled only when the name is non-empty and the URL is either hidden or non-empty.
	 * For example, a bookmark named "A" with an empty, visible URL leaves it disabled, while a
	 * folder named "A" enables it.
	 */
	public void checkSaveButtonEnabled() {
		topbarview.getRightView().setEnabled(_bookmarkNameText.getText().length() > 0 && (_bookmarkUrlText.getVisibility() == GONE || _bookmarkUrlText.getText().length() > 0));
	}
	
	// Collects all folders below the given one, skipping the folder being edited and its subtree
	public void getBookmarkTree(int bookmarkId, ArrayList<Bookmark> bookmarkArray, int depth){
	    // Depth-first, with each folder followed by its subfolders and depth counted from 1.
	    // Example: root holds folder A (id 5), which contains B (id 7), and A is being edited. A
	    // is added at depth 1, the recursive call for id 5 fails this check, and B is never
	    // listed.
	    if (_bookmarkId == 0 || bookmarkId != _bookmarkId) {
	    	ArrayList<Bookmark> bookmarkArray2 = Bookmark.getBookmarkByParentId(bookmarkId);
	        if (bookmarkArray2 != null && bookmarkArray2.size() > 0) {
	            for(int i = 0;i < bookmarkArray2.size();i++) {
	            	Bookmark e = bookmarkArray2.get(i);
	                if (e.type == Bookmark.BOOKMARKTYPE.FOLDER) {
	                    bookmarkArray.add(e);
	                    e.depth = depth + 1;
	                    getBookmarkTree(e.id, bookmarkArray, depth + 1);
	                }
	            }
	        }
	    }
	}
	
	public void showTopbar() {
	    Button leftButton = (Button)topbarview.getLeftView();
	    Button rightButton = (Button)topbarview.getRightView();
	    
	    rightButton.setSelected(true);
	    rightButton.setText(R.string.menu_save);
	    // 21: save button, 23: cancel button
	    rightButton.setTag(Integer.valueOf(21));
	    leftButton.setTag(Integer.valueOf(23));
		
	    // Sets the initial enabled state. After this the text watchers keep it current.
	    checkSaveButtonEnabled();
	    
	    // The title depends on the view type and on whether the id is 0 (adding) or not (editing).
	    if (_viewType == 33) {
	    	String title = "";
		    if(_bookmarkId == 0){
		        title = _context.getString(R.string.bk_addbookmark);
		    } else {
		        title =_context.getString(R.string.bk_editbookmark);
		    }
		    topbarview.setTitle(title);
	    } else if (_viewType == 32) {
	    	String title = "";
	        if(_bookmarkId == 0){
	        	title =_context.getString(R.string.bk_add_file);
	        }else{
	        	title = _context.getString(R.string.bk_edit_folder);
	        }
	        topbarview.setTitle(title);
	    }
	}
	
	public void hideInputKey(){
		// Hides the keyboard for both fields, since either one may be the one holding it.
		if(_context != null){
			((InputMethodManager) _context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(_bookmarkNameText.getWindowToken(), 0);
			((InputMethodManager) _context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(_bookmarkUrlText.getWindowToken(), 0);
		}
	}
	
	public void saveBookmark() {
	    if(_viewType == 33){
	        if(_bookmarkId == 0){
	            Bookmark e = new Bookmark();
	            e.name = _bookmarkNameText.getText().toString();
	            e.url = _bookmarkUrlText.getText().toString();
	            if(_selectedBookmarkRow > -1){
	                // Calling getView with no reusable view builds a fresh row and returns its
	                // tag. That tag is 0 for the root row, or the folder's id for the others.
	                // Example: row 2 gives _bookmarkFolderArray.get(1).id.
	                View checkedView = _bookmarkEditListview.getAdapter().getView(_selectedBookmarkRow, null, null);
	                e.parentId = (Integer)checkedView.getTag();
	            }
	            if (_bookmarkUrlText.getVisibility() == GONE) {
		            // A new entry with the URL field hidden is stored as WEBVIDEO, otherwise as
		            // URL.
		            e.type = Bookmark.BOOKMARKTYPE.WEBVIDEO;
	            } else {
	            	e.type = Bookmark.BOOKMARKTYPE.URL;
	            }
	            Bookmark.insert(e);
	        }
	        else{
	        	Bookmark e = Bookmark.getBookmarkById(_bookmarkId);
	            e.name = _bookmarkNameText.getText().toString();
	            // The name is always replaced, but the url and type change only when the URL field
	            // is shown.
	            if (_bookmarkUrlText.getVisibility() != GONE) {
	            	e.url = _bookmarkUrlText.getText().toString();
	            }
	            if(_selectedBookmarkRow > -1){
	                View checkedView = _bookmarkEditListview.getAdapter().getView(_selectedBookmarkRow, null, null);
	                e.parentId = (Integer)checkedView.getTag();
	            }
	            if (_bookmarkUrlText.getVisibility() != GONE) {
	            	e.type = Bookmark.BOOKMARKTYPE.URL;
	            }
	            Bookmark.update(e);
	        }
	    }
	    else if (_viewType == 32){
	    	if(_bookmarkId == 0){
	            Bookmark e = new Bookmark();
	            e.name = _bookmarkNameText.getText().toString();
	            if(_selectedBookmarkRow > -1){
	                View checkedView = _bookmarkEditListview.getAdapter().getView(_selectedBookmarkRow, null, null);
	                e.parentId = (Integer)checkedView.getTag();
	            }
	            e.type = Bookmark.BOOKMARKTYPE.FOLDER;
	            Bookmark.insert(e);
	        }
	        else{
	        	// When editing a folder, the parent is always taken from the selected row.
	        	Bookmark e = Bookmark.getBookmarkById(_bookmarkId);
	            e.name = _bookmarkNameText.getText().toString();
	            View checkedView = _bookmarkEditListview.getAdapter().getView(_selectedBookmarkRow, null, null);
	            e.parentId = (Integer)checkedView.getTag();
	            e.type = Bookmark.BOOKMARKTYPE.FOLDER;
	            Bookmark.update(e);
	        }
	    }
	}
	
	/**
	 * Row 0 is a made-up root entry, and rows 1 to n show the folder list at index position - 1.
	 */
	public class BookmarkEditListAdapter extends BaseAdapter
	{
		public ArrayList<Bookmark> bookmarkEditArrayList;
	   	
	    @Override
	    public int getCount() {
	    	// Always one more than the list size. A null or empty list gives the single root row.
	    	int count = 1;
	    	if (this.bookmarkEditArrayList != null && this.bookmarkEditArrayList.size() > 0) {
	    		count += this.bookmarkEditArrayList.size();
	    	}
	    	return count;
	    }
	
	    @Override
	    public Bookmark getItem(int idx) {
	    	// Row 0, or a missing list, yields a new Bookmark instead of reading the list.
	    	if (this.bookmarkEditArrayList == null || this.bookmarkEditArrayList.size() == 0 || idx == 0)
	    		return new Bookmark() ;
	        return this.bookmarkEditArrayList.get(idx - 1);
	    }
		
	    /**
	     * Preselects the row whose bookmark id equals _parentBookmarkId. For example, a parent at
	     * list index 2 selects row 3. When nothing matches, row 0 (the root) stays selected.
	     */
	    public BookmarkEditListAdapter(ArrayList<Bookmark> bookmarkArray) {
	    	this.bookmarkEditArrayList = bookmarkArray;
	    	int n = this.getCount();
			
			_selectedBookmarkRow = 0;
			for(int i = 0;i < n;i++){
				Bookmark e = this.getItem(i);
				if(e.id == _parentBookmarkId){
					_selectedBookmarkRow = i;
					break;
				}
			}
		}
	
		@Override
		public long getItemId(int position) {
			return position;
		}
	
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent)
	    {
	        // A recycled row is reused, so every property set below has to be set again on each
	        // call.
	        if (convertView == null) {
	        	convertView = LayoutInflater.from(_context).inflate(R.layout.bookmark_item, null);
	        }        	
	        View view = convertView;
	        
	        ImageView markType_image = (ImageView) view.findViewById(R.id.bookmark_image);
	    	TextView mark_name = (TextView)view.findViewById(R.id.bookmark_name);
	        ImageView mark_check = (ImageView) view.findViewById(R.id.bookmark_checkImage);
	        
	        // The check mark mirrors _selectedBookmarkRow, which covers rows that scrolled into
	        // view after a click.
	        if(_selectedBookmarkRow == position){
	        	mark_check.setVisibility(VISIBLE);
			}else{
				mark_check.setVisibility(GONE);
			}
	        
	        if (position == 0) {
	        	markType_image.setImageResource(R.drawable.icon_folder);
                mark_name.setText(R.string.bookmark);
                // Tag 0 means the root, and saveBookmark stores it as the parent id.
                view.setTag(Integer.valueOf(0));
	        } else {
	        	// Reads the outer _bookmarkFolderArray, which is the same list refresh passed to
	        	// this adapter.
	        	Bookmark bookmarkEntry = _bookmarkFolderArray.get(position-1);
				mark_name.setText(bookmarkEntry.name);
				markType_image.setImageResource(R.drawable.icon_folder);
    			view.setTag(Integer.valueOf(bookmarkEntry.id));
	        	// The folder being edited is greyed out and disabled, so it cannot become its own
	        	// parent. The else branch re-enables recycled rows.
	        	if(bookmarkEntry.id == _bookmarkId){
					mark_name.setTextColor(Color.GRAY);
					view.setEnabled(false);
					view.setBackgroundColor(Color.TRANSPARENT);
				}else{
					view.setEnabled(true);
				}
	        }
	        return view;
	    }
	}
}
