/*
 * Clickable text span that holds one URL string, draws without an underline, and routes clicks by
 * scheme. Http links open a user's timeline screen, open the in-app browser, or do nothing for
 * account domain pages; mention-scheme links go out as a view intent. It is written to and rebuilt
 * from a Parcel as that single string, under span type id 11.
 */
package com.belnovio.android.weibo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.text.ParcelableSpan;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;

import com.belnovio.android.activity.BrowserActivity;
import com.belnovio.android.weibo.activity.WeiboTimeLineActivity;

public class WeiboURLSpan extends ClickableSpan implements ParcelableSpan {
    @SuppressWarnings("unused")
	public WeiboURLSpan(Parcel src) {
        if (src != null) mUrl = src.readString();
    }

    public WeiboURLSpan(String url) {
        mUrl = url;
    }

    public void setURL(String url) {
        mUrl = url;
    }

    public String getURL() {
        return mUrl;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        if (dest != null)
        	dest.writeString(mUrl);
    }

    public void writeToParcelInternal(Parcel dest, int flags) {
        writeToParcel(dest, flags);
    }

    public int getSpanTypeIdInternal() {
        return getSpanTypeId();
    }

    public int getSpanTypeId() {
        return SPANTYPEDID;
    }

    /**
     * 跳转到相应的网页或者其他区域
     */
    public void onClick(View widget) {
    	// Checks run in order: user-id links first, then single-segment domain links, then any
    	// other http or https link. Among custom schemes only the exact mention scheme is handled;
    	// a topic-scheme URL matches no branch and the click does nothing.
    	Uri uri = Uri.parse(getURL());
    	if(uri != null)
    	{
    		Context context = widget.getContext();
    		if(uri.getScheme() != null && uri.getScheme().startsWith("http"))
    		{
    			String url = uri.toString();
    			if(isWeiboAccountLink(url))
				{
    				Intent intent = new Intent(context,WeiboTimeLineActivity.class);
    				// The userId extra is the text after the /u/ prefix with all slashes removed,
    				// e.g. a link ending in /u/12345/ gives 12345.
    				intent.putExtra("userId", getIdFromWeiboAccountLink(url));
    				context.startActivity(intent);
				}
    			else if(isWeiboAccountDomainLink(url))
    			{
    				// account domain links are not opened
    			}
    			else
    			{
    				String focuuUrl = url;
    				if(focuuUrl.endsWith("/"))
    					focuuUrl = focuuUrl.substring(0,focuuUrl.lastIndexOf("/"));
    				Intent intent=new Intent(context,BrowserActivity.class);
    				intent.putExtra("url",uri.toString());
    				context.startActivity(intent);
    			}
    		}
    		else if("com.belnovio.android.sinaweibo".equals(uri.getScheme()))
    		{
    			Intent myIntent = new Intent(Intent.ACTION_VIEW, uri);
    			// Tags the intent with this app's package name under the browser application id
    			// extra.
    			myIntent.putExtra("com.android.browser.application_id", context.getPackageName());
    			context.startActivity(myIntent);
    		}
    	}
    }

    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        // Keeps the link colour set by ClickableSpan but removes its underline.
        ds.setUnderlineText(false);
    }
    
    private boolean isWeiboAccountLink(String url) {
    	if(TextUtils.isEmpty(url))
    		return false;
    	
    	return url.startsWith("http://weibo.com/u/");
    }
    
    private String getIdFromWeiboAccountLink(String url)
    {
    	int startIdx = "http://weibo.com/u/".length();
    	url = url.substring(startIdx);
    	url = url.replace("/", "");
    	return url;
    }
    
    /**
     * True for a link with the site root prefix, no '?', and exactly three slashes once one
     * trailing slash is dropped: two from the scheme and one after the host. So root plus 'name'
     * or 'name/' passes, while 'name/more' has four slashes and fails.
     */
    private boolean isWeiboAccountDomainLink(String url) {
    	if(TextUtils.isEmpty(url))
    		return false;
    	
    	boolean isDomainLink = false;
    	isDomainLink = url.startsWith("http://weibo.com/");
    	isDomainLink &= !url.contains("?");
    	int count = 0;
    	
    	if(url.endsWith("/"))
    		url = url.substring(0,url.lastIndexOf("/"));
    	
    	char[] chArray = url.toCharArray();
    	for(char ch : chArray)
    	{
    		if("/".equalsIgnoreCase(String.valueOf(ch)))
    			count++;
    	}
    	isDomainLink &= count==3;
    	return isDomainLink;
    }
    
    /**
     * Expects url to start with the site root prefix; a shorter string throws
     * StringIndexOutOfBoundsException. Returns the rest with all slashes removed, e.g. root plus
     * 'name/' gives 'name'.
     */
    public String getDomainFromWeiboAccountLink(String url)
    {
    	int startIdx = "http://weibo.com/".length();
    	url = url.substring(startIdx);
    	url = url.replace("/", "");
    	return url;
    }

    private String  mUrl = null;
    
    private final int SPANTYPEDID = 11;
}
