package com.belnovio.p2pplayer;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class GxtvResolver extends BaseP2PPlayer {

    String url = null;
    String referer = null;

    final void publish() {
        if (parseInfo != null) {
            parseInfo.endTime = System.currentTimeMillis() / 1000;
            parseInfo.playUrl = url;
            parseInfo.parserType = "_gxtv_m3u8";
            parseInfo.parserName = GxtvResolver.class.getSimpleName();
        }
    }

    void resolve(String str) {
        if (TextUtils.isEmpty(str)) {
            url = "error://url=null";
            publish();
            return;
        }
        parseInfo.startTime = System.currentTimeMillis() / 1000;
        // Strip the "gxtv://" prefix; the page URL also serves as the Referer
        referer = str.substring(7);
        String htmlStr = HttpFetcher.fetch(referer, null, true);
        String flvName = PlayerUtil.match(htmlStr, "var Video_Fluent = \"(.*?)\";");
        String wsSecret = PlayerUtil.match(htmlStr, "var WsSecret = \"(.*?)\";");
        String wsTime = PlayerUtil.match(htmlStr, "var WsTime = \"(.*?)\";");
        // One refetch is tried when any of the three values is missing; if the second page still
        // lacks one, url becomes an error marker rather than a partial address.
        if (TextUtils.isEmpty(flvName) || TextUtils.isEmpty(wsSecret) || TextUtils.isEmpty(wsTime)) {
            htmlStr = HttpFetcher.fetch(referer, null, true);
            flvName = PlayerUtil.match(htmlStr, "var Video_Fluent = \"(.*?)\";");
            wsSecret = PlayerUtil.match(htmlStr, "var WsSecret = \"(.*?)\";");
            wsTime = PlayerUtil.match(htmlStr, "var WsTime = \"(.*?)\";");
        }
        if (TextUtils.isEmpty(flvName) || TextUtils.isEmpty(wsSecret) || TextUtils.isEmpty(wsTime)) {
            url = "error://htmlStr";
        } else {
            url = String.format("http://zb.gxtv.cn/live/nn_live%s.flv?wsSecret=%s&wsTime=%s", flvName, wsSecret, wsTime);
        }
        publish();
    }

    @Override
    public final boolean isReady() {
        return url != null;
    }

    @Override
    public final boolean canHandle(String url) {
        return !TextUtils.isEmpty(url) && url.contains("gxtv://http://");
    }

    @Override
    public final String getUrl(String url) {
        return this.url;
    }

    @Override
    public final void open(final String url) {
        super.open(url);
        this.referer = null;
        this.url = null;
        Thread th = new Thread(new GxtvResolveTask(this, url));
        th.start();
    }

    @Override
    public final void close(String url) {
        super.close(url);
        // referer is not cleared here, so getHeaders keeps returning the last Referer after close
        // until the next open resets it.
        this.url = null;
    }

    @Override
    public final Map getHeaders(String url) {
        HashMap<String, String> map = new HashMap<String, String>(1);

        if (!TextUtils.isEmpty(referer))
            map.put("Referer", referer);
        return map;
    }
}
