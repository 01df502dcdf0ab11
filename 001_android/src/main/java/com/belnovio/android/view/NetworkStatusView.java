/*
 * A status line with a spinner and a message, inflated from its own layout by either constructor.
 * showText makes the whole view visible, sets the message and shows the spinner only while
 * waiting; isWaiting is true only when both the view and the spinner are visible.
 */
package com.belnovio.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belnovio.android.R;

public class NetworkStatusView extends LinearLayout {
    
    private ProgressBar _progressBar = null;
    private TextView _statusText = null;
    
    public NetworkStatusView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.networkstatusview, this,true);
        _progressBar = (ProgressBar)findViewById(R.id.ProgressBar);
        _statusText = (TextView)findViewById(R.id.StatusText);
    }
    
    public NetworkStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.networkstatusview, this,true);
        _progressBar = (ProgressBar)findViewById(R.id.ProgressBar);
        _statusText = (TextView)findViewById(R.id.StatusText);
    }

    public void showText(String text, boolean waiting) {
        setVisibility(View.VISIBLE);
        // INVISIBLE keeps the spinner's space, so the text does not shift between the waiting and
        // idle states.
        _progressBar.setVisibility(waiting ? View.VISIBLE : View.INVISIBLE);
        _statusText.setText(text);
    }
    
    public boolean isWaiting() {
        return (getVisibility() == View.VISIBLE && _progressBar.getVisibility() == View.VISIBLE);
    }
    
}
