/*
 * Row view for a connection device list showing an icon, title, subtitle and check mark. The child
 * views are looked up once after inflation. Each setter does nothing, and the getter returns a
 * default, while its child is missing, such as before inflation or in the layout editor.
 */
package com.belnovio.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belnovio.android.R;

public class ConnectionDeviceListItemView extends RelativeLayout {
	
	private ImageView icon;
	private TextView title;
	private TextView subtitle;
	private ImageView checkIcon;
	
	public final String  getTitle(){
		// Returns "" while the title view is absent.
		if(title != null){
			CharSequence c = title.getText();
			return (String)c;
		}
		return "";
	}
	
	public final void setTitleAndSubtitle(String strTitle, String strSubTitle){
		if(title != null){
			title.setText(strTitle);
		}
		if(subtitle != null){
			subtitle.setText(strSubTitle);
		}
	}
	
	/**
	 * false uses GONE, so the hidden mark also frees its layout space.
	 */
	public final void setCheckVisible(boolean visibility){
		if(checkIcon != null){
			if(visibility)
				checkIcon.setVisibility(View.VISIBLE);
			else
				checkIcon.setVisibility(View.GONE);
		}
	}
	
	public ConnectionDeviceListItemView(Context context) {
		super(context);
	}
	
	public ConnectionDeviceListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Copies the row's pressed state to the icon, title and subtitle so their state-dependent
	 * drawables or colours follow it; the check icon is left out.
	 */
	@Override
	protected void drawableStateChanged() {
		boolean pressed = isPressed();
		if (icon != null) icon.setPressed(pressed);
		if (title != null) title.setPressed(pressed);
		if (subtitle != null) subtitle.setPressed(pressed);
		super.drawableStateChanged();
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		if (!isInEditMode()) {
			icon = (ImageView)findViewById(R.id.imageview_icon);
			title = (TextView)findViewById(R.id.textview_title);
			subtitle = (TextView)findViewById(R.id.textview_subtitle);
			checkIcon = (ImageView)findViewById(R.id.imageview_check);
		}
	}

}
