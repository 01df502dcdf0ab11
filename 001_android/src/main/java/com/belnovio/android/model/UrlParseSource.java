/*
 * Wraps a page URL as a parse source that reports the URL as its source and no particular
 * resolution.
 */
package com.belnovio.android.model;

import com.belnovio.android.plugin.IParseSource;

public class UrlParseSource implements IParseSource{
    private String _pageUrl = null;

    public UrlParseSource(String url) {
        _pageUrl = url;
    }

    @Override
    public String getParseSource() {
        return _pageUrl;
    }

    @Override
    public VideoDefinition getParseResolution() {
        return VideoDefinition.VideoDefinition_None;
    }

    /**
     * Matches a String or another UrlParseSource by comparing URLs while ignoring case. A null URL
     * never matches. Any other type falls back to Object.equals, which is identity.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = true;
        if (o == null)
            result = false;
        else if (o instanceof String) {
            if (_pageUrl == null|| !_pageUrl.equalsIgnoreCase((String)o))
                result = false;
        }
        else if (o instanceof UrlParseSource) {
            if (_pageUrl == null || !_pageUrl.equalsIgnoreCase(((UrlParseSource)o).getParseSource()))
                result = false;
        }
        else
            result = super.equals(o);
        return result;
    }
}
