/*
 * A menu bar cell that swaps between an image and a text child on selection: selected shows the
 * image and hides the text, unselected does the reverse. Both children must exist in the item's
 * layout, since setSelected and setTextStyle look them up by id each time.
 */
package com.belnovio.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belnovio.android.R;

public class MenuBarItem extends FrameLayout {

    public MenuBarItem(Context context) {
        super(context);
    }
    
    public MenuBarItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public MenuBarItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    public void setSelected(boolean selected) {
        // GONE rather than INVISIBLE, so the hidden child takes no space.
        super.setSelected(selected);
        findViewById(R.id.MenuItemImageView).setVisibility(
                (selected) ? View.VISIBLE : View.GONE);
        findViewById(R.id.MenuItemTextView).setVisibility(
                (!selected) ? View.VISIBLE : View.GONE);
    }
    
    public void setTextStyle(int resId)
    {
        TextView textView = (TextView)findViewById(R.id.MenuItemTextView);
        // Applies a text appearance style resource, as MenuBar does with its title style
        // attribute.
        textView.setTextAppearance(getContext(), resId);
    }
    
}
