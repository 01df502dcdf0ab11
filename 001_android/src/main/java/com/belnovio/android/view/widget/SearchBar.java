/*
 * Search input widget inflated from R.layout.searchbar, with a left button that clears or
 * refreshes and a right button that searches or cancels. The hosting Context must implement
 * SearchBarDelegate, since every callback casts _context to it. Focus drives the mode: gaining
 * focus shows the keyboard and right button and puts the left button in clear mode (tag 2), while
 * losing focus hides them and puts it in refresh mode (tag 1). While the field is focused, text
 * edits switch the right button between cancel and the go text, and goSearch searches only when
 * the label equals the go text.
 */
package com.belnovio.android.view.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnovio.android.R;
import com.belnovio.android.util.Utility;

public class SearchBar extends LinearLayout{
	public interface SearchBarDelegate {
		//点刷新按钮之后回调
		public void onRefresh();
		//点搜索按钮之后回调
		public void search(String keyword);
		//获得搜索焦点以后回调
		public void onSearch();
		//离开搜索状态以后回调
		public void offSearch();
	}
	
	/**
	 * Assigned only in init, so these stay null when init returns early in edit mode.
	 */
	public ImageButton SearchClearBtn;
	public EditText SearchText;
    public Button SearchRightBtn;
	private Context _context;
    private String _hintText;
	/**
	 * The right button's label when there is text; goSearch compares the label against this value,
	 * so a change made with setGoText only takes effect once a text edit or focus change relabels
	 * the button.
	 */
	private String _goText;
    
	public SearchBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		_context = context;
		init();
	}
	public SearchBar(Context context) {
		super(context);
		_context = context;
		init();
	}

	public void setGoText(String text) {
		_goText = text;
	}
	/**
	 * The hint is applied at once only if the views already exist.
	 */
	public void setHintText(String text) {
		this._hintText = text;
		if(!Utility.stringIsEmpty(_hintText) && SearchText!=null)
			SearchText.setHint(_hintText);
	}
	
	private void init() {
		// In the layout editor preview nothing is inflated and no listeners are attached.
		if(isInEditMode())
			return;
		LayoutInflater.from(_context).inflate(R.layout.searchbar, this, true);
		// Default go text from resources; setGoText can replace it later.
		_goText = this.getResources().getString(R.string.search);
		
		SearchText = (EditText)findViewById(R.id.SearchTextView);
		SearchClearBtn = (ImageButton)findViewById(R.id.SearchTextBtn);
		SearchRightBtn = (Button)findViewById(R.id.SearchGoBtn);
        if(!Utility.stringIsEmpty(_hintText))
        	SearchText.setHint(_hintText);
		
        SearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the keyboard's search action is consumed; returning false for other actions
                // leaves them to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                	goSearch();
                    handled = true;
                }
                return handled;
            }
        });
        SearchText.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus)
				{
					InputMethodManager imm = (InputMethodManager) _context.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
					SearchRightBtn.setVisibility(VISIBLE);
					String text = SearchText.getText().toString().trim();
					// Text is trimmed, so "  " counts as empty: the label becomes cancel and the
					// clear button is hidden.
					SearchRightBtn.setText(text.length() == 0 ? getResources().getString(R.string.cancel) : _goText);
					SearchClearBtn.setVisibility(text.length() == 0 ? GONE : VISIBLE);
					((SearchBarDelegate)_context).onSearch();
					SearchClearBtn.setImageResource(R.drawable.btn_clear);
					// Tag 2 tells the left button's click listener to clear the text.
					SearchClearBtn.setTag(2);
				}
				else
				{
					InputMethodManager imm = (InputMethodManager) _context.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(),0);
					SearchRightBtn.setVisibility(GONE);
					SearchClearBtn.setVisibility(VISIBLE);
					((SearchBarDelegate)_context).offSearch();
					SearchClearBtn.setImageResource(R.drawable.icon_refresh);
					// Tag 1 makes a left button click call onRefresh instead.
					SearchClearBtn.setTag(1);
				}
			}
		});
        
        SearchText.addTextChangedListener(new TextWatcher() {
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				
			}
			
			public void afterTextChanged(Editable s) {
				// Programmatic text changes while unfocused leave the buttons alone; they are
				// recomputed when focus returns.
				if(SearchText.isFocused())
				{
					String text = SearchText.getText().toString().trim();
	            	if(text.length() == 0)
	            	{
	            		SearchRightBtn.setText(getResources().getString(R.string.cancel));
	            		SearchClearBtn.setVisibility(GONE);
	            	}
	            	else
	            	{
	            		SearchRightBtn.setText(_goText);
	            		SearchClearBtn.setVisibility(

	            				VISIBLE);
	            	}
				}
			}
		});
        
		SearchClearBtn.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				// A missing tag or tag 1 both lead to onRefresh.
				if(SearchClearBtn.getTag() != null && (Integer)SearchClearBtn.getTag() == 2)
					SearchText.setText("");
				else
					((SearchBarDelegate)_context).onRefresh();
			}
		});
        
        SearchRightBtn.setOnClickListener(new OnClickListener() {
    		
    		public void onClick(View v) {
    			goSearch();
    		}
    	});
        SearchText.clearFocus();
	}
	
	public void hideInputKey() {
		if(_context != null && SearchText !=null){
			InputMethodManager imm = (InputMethodManager) _context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(SearchText.getWindowToken(), 0);
		}
	}
	public void goSearch() {
    	// With empty text the label is cancel, so this skips search and only leaves search mode.
    	if(SearchRightBtn.getText().equals(_goText))
        {
    		((SearchBarDelegate)_context).search(SearchText.getText().toString());
        }
    	// Dropping focus triggers the focus listener, which hides the keyboard and calls
    	// offSearch.
    	SearchText.clearFocus();
	}
	public void cancel() {
		SearchText.clearFocus();
	}
	public void setText(String value)
	{
		SearchText.setText(value);
	}
	public void setTextAndSearch(String value)
	{
		// Searches directly, whatever the right button's label, even for an empty value.
		setText(value);
		((SearchBarDelegate)_context).search(value);
		SearchText.clearFocus();
	}
	

}
