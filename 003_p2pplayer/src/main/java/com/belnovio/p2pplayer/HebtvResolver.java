/*
 * Resolves a page address into an HLS playlist URL in two requests. open clears url, stamps
 * startTime and runs a HebtvResolveTask on a new thread. resolve fetches the page with a fixed
 * mobile User-Agent and reads a channel id and an API server from it. It then asks that server for
 * a JSON CDN description, and parseM3u8Url builds the playlist URL from the reply. Each of the two
 * requests is retried once on failure. publish copies the result into parseInfo, and getHeaders
 * returns a fixed header set for playback.
 */
package com.belnovio.p2pplayer;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class HebtvResolver extends BaseP2PPlayer {

    String url = null;

    final void publish() {
        if (parseInfo != null) {
            parseInfo.endTime = System.currentTimeMillis() / 1000;
            parseInfo.playUrl = url;
            parseInfo.parserType = "_hebtv_web";
            parseInfo.parserName = HebtvResolver.class.getSimpleName();
        }
    }

    void resolve(String str) {
        if (TextUtils.isEmpty(str)) {
            url = "error://url=null";
            publish();
            return;
        }
        // Drops the eight-character prefix to get the page URL; the same header map is reused for
        // every request below.
        String referer = str.substring(8);
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("User-Agent", "Mozilla/5.0 (iPod touch; CPU iPhone OS 8_2 like Mac OS X) AppleWebKit/600.1.4 (KHTML, like Gecko) Version/8.0 Mobile/12D508 Safari/600.1.4");
        String htmlStr = HttpFetcher.fetch(referer, map, true);
        // channelId is the text between "Channel_ID=" and the next "&", apiServer the text between
        // "API_Server=" and the next double quote.
        String channelId = PlayerUtil.match(htmlStr, "Channel_ID=(.*?)&");
        String apiServer = PlayerUtil.match(htmlStr, "API_Server=(.*?)\"");
        if (TextUtils.isEmpty(channelId) || TextUtils.isEmpty(apiServer)) {
            htmlStr = HttpFetcher.fetch(referer, map, true);
            channelId = PlayerUtil.match(htmlStr, "Channel_ID=(.*?)&");
            apiServer = PlayerUtil.match(htmlStr, "API_Server=(.*?)\"");
        }
        if (TextUtils.isEmpty(channelId) || TextUtils.isEmpty(apiServer)) {
            url = "error://ApiServer&ChannelId=null";
            publish();
            return;
        }
        String m3u8Url = String.format("http://%s/api/getCDNByChannelId/%s", apiServer, channelId);
        // This local url shadows the field, so isReady stays false until the final assignment to
        // this.url.
        String url = parseM3u8Url(HttpFetcher.fetch(m3u8Url, map, true));
        if (TextUtils.isEmpty(url) || url.startsWith("error://")) {
            url = parseM3u8Url(HttpFetcher.fetch(m3u8Url, map, true));
            if (TextUtils.isEmpty(url)) {
                url = "error://M3U8Url=null";
            }
        }
        this.url = url;
        publish();
    }

    static String parseM3u8Url(String jsonStr) {
        if (TextUtils.isEmpty(jsonStr)) {
            return "error://jsonStr = null";
        }
        JSONObject json = null;
        try {
            json = new JSONObject(jsonStr);
        } catch (Exception e) {
        }
        if (json == null) {
            return "error://JsonError";
        }
        String channel_name = null;
        String customer_name = null;
        String cdnlist = null;
        try {
            channel_name = json.getString("channel_name");
            customer_name = json.getString("customer_name");
            // Only the first host in streams.2000k.cdnlist is used; an empty array throws here and
            // is reported as jsonDataError.
            cdnlist = json.getJSONObject("streams").getJSONObject("2000k").getJSONArray("cdnlist").getString(0);
        } catch (Exception e) {
        }
        if (TextUtils.isEmpty(channel_name) || TextUtils.isEmpty(customer_name) || TextUtils.isEmpty(cdnlist)) {
            return "error://jsonDataError";
        }
        // With cdnlist c, customer_name u and channel_name n, the part after the http scheme reads
        // c/channels/u/n/m3u8:2000k.
        String m3u8Url = String.format("http://%s/channels/%s/%s/m3u8:2000k", cdnlist, customer_name, channel_name);
        return m3u8Url;
    }

    @Override
    public final boolean isReady() {
        return url != null;
    }

    @Override
    public final boolean canHandle(String url) {
        return !TextUtils.isEmpty(url) && url.contains("hebtv://http://");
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
        parseInfo.startTime = System.currentTimeMillis() / 1000;
        Thread th = new Thread(new HebtvResolveTask(this, url));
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
        map.put("User-Agent", "Mozilla/5.0 (iPod touch; CPU iPhone OS 8_2 like Mac OS X) AppleWebKit/600.1.4 (KHTML, like Gecko) Version/8.0 Mobile/12D508 Safari/600.1.4");
        map.put("referer", "http://www.hebtv.com/wlzb/index.php");
        map.put("X-Playback-Session-Id", "795C1B49-5467-4EC2-807F-F901F843185D");
        return map;
    }
}
