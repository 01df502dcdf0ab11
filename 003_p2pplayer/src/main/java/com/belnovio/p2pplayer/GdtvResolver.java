package com.belnovio.p2pplayer;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class GdtvResolver extends BaseP2PPlayer {

    String url = null;
    String pageUrl = null;
    String swfUrl = null;

    final void publish() {
        if (parseInfo != null) {
            parseInfo.endTime = System.currentTimeMillis() / 1000;
            parseInfo.playUrl = url;
            parseInfo.parserType = "_gdtv_m3u8";
            parseInfo.parserName = GdtvResolver.class.getSimpleName();
        }
    }

    void resolve(String str) {
        if (TextUtils.isEmpty(str)) {
            url = "error://url=null";
            publish();
            return;
        }
        parseInfo.startTime = System.currentTimeMillis() / 1000;
        int idStart = str.indexOf("id=");
        // Takes everything after the first "id=", so "x?id=42&k=1" gives "42&k=1"; with no "id="
        // the id is empty and resolve stops with an error marker.
        String id = idStart < 0 ? "" : str.substring(idStart + 3);
        if (TextUtils.isEmpty(id)) {
            url = "error://url=null";
            publish();
            return;
        }
        pageUrl = String.format("http://v.gdtv.cn/option/com_content/ItemId/%s/", id);
        String html = HttpFetcher.fetch(pageUrl, null, true);
        if (TextUtils.isEmpty(html)) {
            url = "error://htmlStr=null";
            publish();
            return;
        }
        // swfUrl is left as whatever match returns; an empty result only means getHeaders omits
        // rtmp_swfurl.
        swfUrl = PlayerUtil.match(html, "var playerPath = \"(.*?)\";");
        // The stream URL is the input without its query string
        int index = str.indexOf('?');
        index = index < 0 ? str.length() : index;
        url = str.substring(0, index);
        publish();
    }

    @Override
    public final boolean isReady() {
        return url != null;
    }

    @Override
    public final boolean canHandle(String url) {
        return !TextUtils.isEmpty(url) && url.contains("rtmp://v2.gdtv.cn:1935") && url.contains("host=gdtv");
    }

    @Override
    public final String getUrl(String url) {
        return this.url;
    }

    @Override
    public final void open(final String url) {
        super.open(url);
        this.url = null;
        pageUrl = null;
        swfUrl = null;
        Thread th = new Thread(new GdtvResolveTask(this, url));
        th.start();
    }

    @Override
    public final void close(String url) {
        super.close(url);
        this.url = null;
    }

    @Override
    public final Map getHeaders(String url) {
        HashMap<String, String> map = new HashMap<String, String>();
        if (!TextUtils.isEmpty(pageUrl))
            map.put("rtmp_pageurl", pageUrl);
        if (!TextUtils.isEmpty(swfUrl))
            map.put("rtmp_swfurl", swfUrl);
        return map;
    }
}
