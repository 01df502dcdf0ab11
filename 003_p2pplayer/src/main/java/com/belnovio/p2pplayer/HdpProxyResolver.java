/*
 * Resolves a proxy address into a stream URL read from a JSON reply. open checks the scheme
 * itself: a matching address stamps startTime and starts a ProxyResolveTask. Anything else sets an
 * error marker at once, so isReady is true immediately. resolve fetches the address it is given,
 * up to twice, and takes the JSON "url" field. publish is called by ProxyResolveTask after resolve
 * returns, not by resolve.
 */
package com.belnovio.p2pplayer;

import android.text.TextUtils;

import org.json.JSONObject;

public final class HdpProxyResolver extends BaseP2PPlayer {

    String url = null;

    void publish() {
        if (parseInfo != null) {
            parseInfo.endTime = System.currentTimeMillis() / 1000;
            parseInfo.playUrl = url;
            parseInfo.parserType = "_hdp_proxy";
            parseInfo.parserName = HdpProxyResolver.class.getSimpleName();
        }
    }

    void resolve(String hash) {
        if (TextUtils.isEmpty(hash)) {
            url = "error://url=null";
            return;
        }
        String jsonStr = HttpFetcher.fetch(hash, null, false);
        if (TextUtils.isEmpty(jsonStr)) {
            jsonStr = HttpFetcher.fetch(hash, null, false);
            if (TextUtils.isEmpty(jsonStr)) {
                url = "error://htmlStr=null";
            }
        }
        try {
            url = new JSONObject(jsonStr).getString("url");
        } catch (Exception e) {
            e.printStackTrace();
        }
        url = TextUtils.isEmpty(url) ? "error://proxy=null" : url;
    }

    @Override
    public final boolean isReady() {
        return url != null;
    }

    @Override
    public final boolean canHandle(String url) {
        return !TextUtils.isEmpty(url) && url.startsWith("moli-proxy-hdp://");
    }

    @Override
    public final String getUrl(String url) {
        return this.url;
    }

    @Override
    public final void open(final String url) {
        super.open(url);
        this.url = null;
        if (!TextUtils.isEmpty(url) && url.startsWith("moli-proxy-hdp://")) {
            parseInfo.startTime = System.currentTimeMillis() / 1000;
            new Thread(new ProxyResolveTask(this, url)).start();
        } else {
            this.url = "error://url=null";
        }
    }

    @Override
    public final void close(String url) {
        super.close(url);
        this.url = null;
    }
}
