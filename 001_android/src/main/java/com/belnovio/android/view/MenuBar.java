/*
 * A horizontal bar whose children act as exclusive selectable items: tapping one marks it
 * selected, clears the others and reports its index to the OnMenuBarListener. Styling is read from
 * the MRMenuBar attributes in the constructor and applied to the children after inflation, which
 * needs every child to be a MenuBarItem whenever a title style or item background is set.
 */
package com.belnovio.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.belnovio.android.R;

public class MenuBar extends LinearLayout {
    final public static int MENU_LOCAL = 0;
    final public static int MENU_NEARY = 1;
    final public static int MENU_WEBVIDEO = 2;
    final public static int MENU_MORE = 3;
    
    private int _titleStyleResId = 0;
    private int _bgResId = 0;
    private int _bgColor = 0;
    private int _itemBgResId = 0;
    
    private OnMenuBarListener _listener = null;
    
    public interface OnMenuBarListener {
        public void onMenuBarItemSelected(int index);
    }

    public MenuBar(Context context) {
        super(context);
    }
    
    public MenuBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Uses menuBarStyle as the default style attribute; index 1 is read as a color only when
        // it is not a resource.
        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.MRMenuBar, R.attr.menuBarStyle, 0);
        // attribute indices: 0 title style, 1 background, 2 item background
        _titleStyleResId = a.getResourceId(0, 0);
        _bgResId = a.getResourceId(1, 0);
        if (_bgResId == 0)
        {
            _bgColor = a.getColor(1, 0);
        }
        _itemBgResId = a.getResourceId(2, 0);
        a.recycle();
    }
    
    @Override
    protected void onFinishInflate() {
        // Children exist only once inflation finishes, so click listeners and styles are attached
        // here; a bar built with the one-argument constructor keeps no style.
        super.onFinishInflate();
        init();
        initStyle();
    }
    
    private void initStyle(){
        // Styling is skipped in the layout editor.
        if (!isInEditMode()) {
            if (_titleStyleResId != 0)
            {
                int count = getChildCount();
                for (int i = 0; i < count; i ++)
                {
                    MenuBarItem child = ((MenuBarItem)getChildAt(i));
                    child.setTextStyle(_titleStyleResId);
                }
            }
            
            if (_itemBgResId != 0)
            {
                int count = getChildCount();
                for (int i = 0; i < count; i ++)
                {
                    MenuBarItem child = ((MenuBarItem)getChildAt(i));
                    child.setBackgroundResource(_itemBgResId);
                }
            }
            
            // A background resource takes precedence over a color, and a color value of 0 is
            // treated as unset.
            if (_bgResId != 0)
            {
                this.setBackgroundResource(_bgResId);
            }
            else if (_bgColor != 0)
            {
                setBackgroundColor(_bgColor);
            }
        }
    }

    public void setOnMenuBarListener(OnMenuBarListener listener) {
        _listener = listener;
    }
    
    /**
     * Out-of-range indexes are ignored; a valid one selects that child and notifies the listener
     * just as a tap does.
     */
    public void setSelectedIndex(int index) {
        if (index >= 0 && index < this.getChildCount()) {
            setSelectedView(this.getChildAt(index));
        }
    }
    
    private void setSelectedView(View view) {
        int count = getChildCount();  
        int menuIndex = 0;
        for (int i = 0; i < count; ++i) {  
            View child = getChildAt(i);
            if (child == view) {
                child.setSelected(true);
                menuIndex = i;
            } else {
                child.setSelected(false);
            }
        }
        
        // The listener is called even when the item was already selected.
        if (_listener != null) {
            _listener.onMenuBarItemSelected(menuIndex);
        }
    }
    
    /**
     * One shared listener serves all children present at inflation time; children added later get
     * none.
     */
    private void init() {
        OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectedView(v);
            }
        };
        int count = getChildCount();
        
        for (int i = 0; i < count; ++i) {
            View child = getChildAt(i);
            child.setOnClickListener(listener);
        }
    }
    
}
