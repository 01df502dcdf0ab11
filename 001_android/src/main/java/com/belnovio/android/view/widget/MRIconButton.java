/*
 * A centered button made of an icon and a label, inflated from the mriconbutton layout. Every
 * constructor inflates first and then calls init to find the two child views. Only after that do
 * the setters apply the icon, text, size and color. Each setter ignores a zero or empty value, so
 * anything left unset keeps the layout's default.
 */
package com.belnovio.android.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnovio.android.R;
import com.belnovio.android.util.Utility;

public class MRIconButton extends LinearLayout {
    /**
     * A null attribute set means the values come only from the theme's iconButtonStyle default.
     */
    public MRIconButton(Context context) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.mriconbutton, this, true);
        init();
        // Styleable indices: 0 background, 1 icon, 2 name, 3 font size, 4 font color resource.
        TypedArray array = context.obtainStyledAttributes(null, R.styleable.MRIconButton, R.attr.iconButtonStyle, 0);
        int resid = array.getResourceId(1, 0);
        setIcon(resid);
        String name = array.getString(2);
        setName(name);
        float fontsize = array.getFloat(3, 0);
        setFontSize(fontsize);
        resid = array.getResourceId(4, 0);
        setFontColor(resid);
        // The background is tried as a resource first, then as a color; a color of 0 leaves the
        // background unchanged.
        resid = array.getResourceId(0, 0);
        if (resid != 0) {
            setBackgroundResource(resid);
        } else {
            resid = array.getColor(0, 0);
            if (resid != 0) {
                setBackgroundColor(resid);
            }
        }
        array.recycle();
    }

    /**
     * Same sequence as the code-only constructor, except that attributes set in XML can override
     * the theme style.
     */
    public MRIconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.mriconbutton, this, true);
        init();
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.MRIconButton, R.attr.iconButtonStyle, 0);
        int resid = array.getResourceId(1, 0);
        setIcon(resid);
        String name = array.getString(2);
        setName(name);
        float fontsize = array.getFloat(3, 0);
        setFontSize(fontsize);
        resid = array.getResourceId(4, 0);
        setFontColor(resid);
        resid = array.getResourceId(0, 0);
        if (resid != 0) {
            setBackgroundResource(resid);
        } else {
            resid = array.getColor(0, 0);
            if (resid != 0) {
                setBackgroundColor(resid);
            }
        }
        array.recycle();
    }

    /**
     * All four values are resource ids or sizes, and any of them can be 0 to keep the layout
     * default.
     */
    public MRIconButton(Context context, int iconResid, int nameResid, float fontSize, int fontColorResid) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.mriconbutton, this, true);
        init();
        setIcon(iconResid);
        setName(nameResid);
        setFontSize(fontSize);
        setFontColor(fontColorResid);
    }

    private ImageView _iconView;
    private TextView _nameView;

    /**
     * Must run after inflation, because the child lookups fail before the layout is attached.
     */
    private void init() {
        setGravity(Gravity.CENTER);
        _iconView = (ImageView) findViewById(R.id.IconButtonImageView);
        _nameView = (TextView) findViewById(R.id.IconButtonTextView);
    }

    public void setIcon(int iconResid) {
        if (_iconView != null && iconResid != 0) {
            _iconView.setImageResource(iconResid);
        }
    }

    public void setName(int stringResid) {
        if (_nameView != null && stringResid != 0) {
            _nameView.setText(stringResid);
        }
    }

    public void setName(String name) {
        if (_nameView != null && !Utility.stringIsEmpty(name)) {
            _nameView.setText(name);
        }
    }

    /**
     * TextView.setTextSize(float) reads the size as scaled pixels.
     */
    public void setFontSize(float size) {
        if (_nameView != null && size != 0) {
            _nameView.setTextSize(size);
        }
    }

    /**
     * Takes a color resource id and resolves it through the context's resources, not a raw color
     * value.
     */
    public void setFontColor(int resid) {
        if (_nameView != null && resid != 0) {
            _nameView.setTextColor(getContext().getResources().getColor(resid));
        }
    }
}
