/*
 * Turns a prefixed page address into a playback URL without any network request. open clears url
 * and runs a HenantvResolveTask on a new thread. resolve strips the prefix and appends the current
 * time in milliseconds as the query, and publish records the result in parseInfo. isReady turns
 * true once url is set, and getHeaders always returns the same Referer and X-Requested-With pair.
 */
package com.belnovio.p2pplayer;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class HenantvResolver extends BaseP2PPlayer {

    String url = null;

    final void publish() {
        if (parseInfo != null) {
            parseInfo.endTime = System.currentTimeMillis() / 1000;
            parseInfo.playUrl = url;
            parseInfo.parserType = "_henantv_web";
            parseInfo.parserName = HenantvResolver.class.getSimpleName();
        }
    }

    void resolve(String str) {
        if (TextUtils.isEmpty(str)) {
            url = "error://url=null";
            publish();
            return;
        }
        // Strip the "HENantv://" prefix and append a timestamp
        String referer = str.substring(10);
        // An input of the prefix plus P yields "P?t", with t the current millisecond count, so
        // each resolve produces a different URL.
        url = String.format("%s?%s", referer, String.valueOf(System.currentTimeMillis()));
        publish();
    }

    @Override
    public final boolean isReady() {
        return url != null;
    }

    @Override
    public final boolean canHandle(String url) {
        return !TextUtils.isEmpty(url) && url.contains("HENantv://http://");
    }

    @Override
    public final String getUrl(String url) {
        return this.url;
    }

    @Override
    public final void open(final String url) {
        super.open(url);
        if (this.url != null) {
            this.url = null;
        }
        Thread th = new Thread(new HenantvResolveTask(this, url));
        th.start();
    }

    @Override
    public final void close(String url) {
        super.close(url);
        this.url = null;
    }

    @Override
    public final Map getHeaders(String url) {
        HashMap<String, String> map = new HashMap<String, String>(2);
        map.put("Referer", "http://www.hntv.tv/live.shtml");
        map.put("X-Requested-With", "ShockwaveFlash/17.0.0.134");
        return map;
    }
}
