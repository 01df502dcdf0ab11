/*
 * Resolves a video page address on the site into a map from VideoDefinition to playable URL,
 * trying several strategies in turn. parse first normalises mobile page addresses and finds the
 * page's source id through fetchPlayInfo, or fetchSourceInfo when that gives no id. When a site
 * config object exists, parse then calls a signed partner API through fetchYoukuSources, whose
 * token data feeds buildPlayUrl. If that yields nothing, resolveSources reads direct URLs from
 * fetchVideoInfo, then hands off to another parser chosen by source type, then tries
 * parseLetvSources and finally fetchAcfunSources. Requests in this class go through
 * getHttpClient(), and most failures are logged and swallowed so the next strategy can run; parse
 * throws only when every strategy and the cache leave it with no result.
 */
package com.belnovio.videoparser;

import android.net.Uri;
import android.os.Build;

import com.belnovio.android.model.VideoDefinition;
import com.belnovio.android.plugin.ParserException;
import com.belnovio.android.util.Utility;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Parser for the site's pages. It keeps no fields of its own: each parse call builds its own
 * result map and passes it down to the helper methods, which fill it in.
 */
public final class AcfunVideoParser extends BaseVideoParser {
    public AcfunVideoParser() {
        // Sets a desktop browser user agent on the shared client. The fetch calls below pass no
        // agent of their own, while the request calls each pass an explicit agent string.
        getHttpClient().setUserAgent("Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/30.0.1599.101 Safari/537.36");
    }

    // Builds the play address for one definition from the token data; empty when it can't be built.
    private static String buildPlayUrl(VideoSource vs, String definitionType, JSONObject jsonItem) {
        // Current Unix time in whole seconds. It is the first argument to the play URL format.
        long time = new Date().getTime() / 1000L;
        String keyValue = "";
        String encoded = "";
        // Both the config item and the token info are needed. Without either one, encoded stays
        // empty and the method returns "".
        if (jsonItem != null && vs.tokenInfo != null) {
            jsonItem.optString("key");
            String keyPair = jsonItem.optString("");
            if (!Utility.stringIsEmpty(keyPair)) {
                String[] parts = keyPair.split("=");
                // The value after "=" is kept only when the pair splits into exactly two parts and
                // vs.trial was set by fetchYoukuSources. Otherwise keyValue stays empty but the
                // URL is still built.
                if (parts.length == 2 && vs.trial) {
                    keyValue = parts[1];
                }
            }
            if (!Utility.stringIsEmpty("")) {
                // Encrypts the string sessionId + "_" + sourceId + "_" + token. For example,
                // session "s1", source "v9" and token "t" give "s1_v9_t" before encryption.
                encoded = CryptoUtil.encrypt(vs.tokenInfo.sessionId + "_" + vs.sourceId + "_"
                        + vs.tokenInfo.token, "");
                try {
                    // Percent-encodes the encrypted text so it can sit inside a query string. If
                    // the encoding exception is thrown, the unencoded encrypted value is kept.
                    encoded = URLEncoder.encode(encoded, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        // encoded is only set inside the null check above, so vs.tokenInfo is known to be non-null
        // when the format arguments dereference it.
        if (!Utility.stringIsEmpty(encoded)) {
            String playUrl = String.format("",
                    Long.valueOf(time), keyValue, vs.sourceId, definitionType, vs.tokenInfo.sessionId,
                    vs.tokenInfo.token, vs.tokenInfo.playKey, vs.playParam, encoded);
            // A formatted string that fails isValidUrl is dropped. Callers treat "" as meaning no
            // URL for this definition.
            if (AbstractVideoParser.isValidUrl(playUrl)) {
                return playUrl;
            }
        }
        return "";
    }

    /**
     * Calls the partner play API for vs.sourceId and decrypts the data field of the JSON reply.
     * From the decrypted reply it sets vs.trial and vs.tokenInfo, then builds one URL per wanted
     * definition through buildPlayUrl and puts each into data. Every exception inside the try is
     * logged and swallowed. Because of that, the final emptiness check decides the outcome, and it
     * throws even when data was empty only because an earlier step failed.
     */
    private void fetchYoukuSources(VideoSource vs, JSONObject jsonItem,
                                   HashMap data) {
        try {
            // A random UUID with its dashes removed, so 36 characters become 32 lowercase hex
            // digits. A new value is made on every call.
            String guidId = UUID.randomUUID().toString().trim()
                    .replaceAll("-", "").toLowerCase();
            String macId = AbstractVideoParser.getMacAddress();
            String driveId = UUID.randomUUID().toString().trim()
                    .replaceAll("-", "").toLowerCase();
            StringBuilder sUrl = new StringBuilder();
            sUrl.append("http://acfun.api.mobile.youku.com");
            // The offset is zero, so time is simply the current epoch seconds.
            Long guangchang = 0l;
            String time = String.valueOf(System.currentTimeMillis() / 1000l
                    + guangchang);
            // The signature covers "GET:/common/partner/play:" plus time. The same time string is
            // appended to the query, so the two must be computed from one value.
            String signature = AbstractVideoParser.sign("GET:" + "/common/partner/play"
                    + ":" + time + "");
            sUrl.append("/common/partner/play").append("?");
            sUrl.append("").append(time);
            sUrl.append("");
            sUrl.append("").append(signature);
            sUrl.append("&point=1");
            if (!Utility.stringIsEmpty(vs.sourceId))
                sUrl.append("").append(vs.sourceId);
            // local_time reads the clock again instead of reusing time, so the two can differ by a
            // second near a boundary.
            sUrl.append("&local_time=").append(
                    String.valueOf(System.currentTimeMillis() / 1000l));
            sUrl.append("&local_vid=").append(vs.sourceId);
            sUrl.append("&format=").append("1,5,6,7,8");
            sUrl.append("&did=").append(driveId);
            sUrl.append("&ctype=87");
            sUrl.append("&language=default&audiolang=1&local_point=0");
            sUrl.append("&pid=").append("");
            sUrl.append("&guid=").append(guidId);
            sUrl.append("&mac=").append(macId);
            sUrl.append("&imei=").append("");
            sUrl.append("&ver=").append("260");
            sUrl.append("&network=").append("WIFI");

            String signUrl = sUrl.toString();
            // The agent string carries the device's Android release and model from Build.
            String ua = "yk_acfun;4.7.1;Android;" + Build.VERSION.RELEASE + ";"
                    + Build.MODEL;
            String content = getHttpClient().request(signUrl, ua,
                    null, null, "utf-8", false);
            // A reply that is not JSON, or whose decrypted data is not JSON, throws JSONException,
            // which is caught below.
            JSONObject parseObj = new JSONObject(content);
            String aggnode = parseObj.optString("data");
            String deconten = CryptoUtil.decrypt(aggnode, "");
            Utility.LogD("", deconten);
            JSONObject jsonTemp2 = new JSONObject(deconten);
            String cc = jsonTemp2.optString("trial_str");
            // Any non-empty trial_str marks the source as trial. buildPlayUrl needs that flag
            // before it will use the key value.
            if (cc.length() > 0) {
                vs.trial = true;
            }
            JSONObject videoTemp = jsonTemp2.optJSONObject("");
            if (videoTemp != null) {
                // Token info is replaced only when the reply holds the object. Otherwise any
                // earlier vs.tokenInfo stays and is used.
                TokenInfo ti = new TokenInfo(this);
                ti.token = videoTemp.optString("token");
                ti.playKey = videoTemp.optString("");
                ti.sessionId = videoTemp.optString("");
                vs.tokenInfo = ti;
            }
            if (vs != null && vs.definitions != null
                    && vs.tokenInfo != null) {
                // Only SD, HD, HD2 and 1080P are handled, and other definitions in the list are
                // skipped. fetchPlayInfo and fetchSourceInfo add SD, HD and HD2.
                for (VideoDefinition mdefis : vs.definitions) {
                    if (mdefis == VideoDefinition.VideoDefinition_SD) {
                        String mUrl = buildPlayUrl(vs, "", jsonItem);
                        if (!Utility.stringIsEmpty(mUrl)) {
                            data.put(VideoDefinition.VideoDefinition_SD,
                                    mUrl);
                        }
                    } else if (mdefis == VideoDefinition.VideoDefinition_HD) {
                        String mUrl = buildPlayUrl(vs, "", jsonItem);
                        if (!Utility.stringIsEmpty(mUrl)) {
                            data.put(VideoDefinition.VideoDefinition_HD,
                                    mUrl);
                        }
                    } else if (mdefis == VideoDefinition.VideoDefinition_HD2) {
                        String mUrl = buildPlayUrl(vs, "", jsonItem);
                        if (!Utility.stringIsEmpty(mUrl)) {
                            data.put(VideoDefinition.VideoDefinition_HD2,
                                    mUrl);
                        }
                    } else if (mdefis == VideoDefinition.VideoDefinition_1080P) {
                        String mUrl = buildPlayUrl(vs, "", jsonItem);
                        if (!Utility.stringIsEmpty(mUrl)) {
                            data.put(VideoDefinition.VideoDefinition_1080P,
                                    mUrl);
                        }
                    }
                }
            }
        } catch (ParserException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // The only failure signal this method gives: an empty map after all steps, whatever the
        // cause.
        if (data.size() == 0) {
            throw new ParserException(6, "parseEncryptUrl android result null");
        }
    }

    /**
     * Asks the realSource endpoint for the stored video id and maps each entry of data.files to a
     * definition by its description. ParserExceptions for a missing data object or files array
     * escape to the caller, which catches them. JSON syntax errors are only logged, and an empty
     * reply adds nothing.
     */
    private void fetchAcfunSources(AcfunVideoInfo videoInfo, HashMap data) {
        String playUrl = String.format("http://api.aixifan.com/plays/%s/realSource", videoInfo.videoId);
        HashMap headerMap = new HashMap();
        headerMap.put("deviceType", "1");
        String content = getHttpClient().request(playUrl, "acvideo core", headerMap,
                null, "utf-8", false);
        if (!Utility.stringIsEmpty(content)) {
            try {
                JSONObject dataObj = new JSONObject(content).optJSONObject("data");
                if (dataObj == null) {
                    throw new ParserException(6, "data is null");
                }
                JSONArray files = dataObj.optJSONArray("files");
                if (files == null) {
                    throw new ParserException(6, "files is null");
                }
                for (int i = 0; i < files.length(); i++) {
                    JSONObject fileItem = files.optJSONObject(i);
                    if (fileItem != null) {
                        String description = fileItem.optString("description");
                        JSONArray urls = fileItem.optJSONArray("url");
                        if (urls != null) {
                            // Only the first URL of each file entry is used.
                            String fileUrl = urls.optString(0);
                            if (!Utility.stringIsEmpty(fileUrl) && fileUrl.contains("http://")) {
                                if (!Utility.stringIsEmpty(description) && !description.equals("")) {
                                    if (description.equals("")) {
                                        data.put(VideoDefinition.VideoDefinition_HD, fileUrl);
                                    } else if (description.equals("")) {
                                        data.put(VideoDefinition.VideoDefinition_HD2, fileUrl);
                                    } else if (description.equals("")) {
                                        data.put(VideoDefinition.VideoDefinition_720P, fileUrl);
                                    }
                                } else {
                                    // A file with an empty description is stored as SD. A later
                                    // file that maps to the same definition overwrites the earlier
                                    // one in the map.
                                    data.put(VideoDefinition.VideoDefinition_SD, fileUrl);
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the page, pulls the video id out of it, then asks the plays API for that id's sourceId
     * and source type. On success the returned VideoSource has its id, its type and the SD, HD and
     * HD2 definitions. A missing page or id throws. Request and JSON errors after that are only
     * logged, so the caller may get a source with an empty sourceId, which parse checks.
     */
    private VideoSource fetchPlayInfo(String videoUrl) {
        String pageContent = getHttpClient().fetch(videoUrl);
        if (Utility.stringIsEmpty(pageContent))
            throw new ParserException(8, "page source null");
        int idx = pageContent.indexOf("data-scode");
        String aid;
        if (idx > 0) {
            // The regex runs only on the 30 characters before the "data-scode" marker. For
            // example, a marker at index 1000 limits the search to indexes 970 to 999.
            String tmpStr = pageContent.substring(idx - 30, idx);
            // Group 1 of the match is the id.
            aid = RegexUtil.matchGroups("", tmpStr)[1];
        } else {
            aid = RegexUtil.matchGroups("", pageContent)[1];
        }
        if (Utility.stringIsEmpty(aid))
            throw new ParserException(8, "data vid is null");
        VideoSource source = new VideoSource(this);
        String playUrl = String.format("http://api.aixifan.com/plays/%s", aid);
        HashMap headerMap = new HashMap();
        headerMap.put("uid", "0");
        headerMap.put("market", "portal");
        headerMap.put("appVersion", "4.1.7");
        headerMap.put("deviceType", "1");
        // Unlike the ids in fetchYoukuSources, this UUID keeps its dashes, so it is 36 characters.
        String uuid = UUID.randomUUID().toString().trim().toLowerCase();
        headerMap.put("udid", uuid);
        String ua = "acvideo core";
        try {
            String content = getHttpClient().request(playUrl, ua, headerMap,
                    null, "utf-8", false);
            if (!Utility.stringIsEmpty(content)) {
                JSONObject jsonObj = new JSONObject(content);
                JSONObject dataObj = jsonObj.optJSONObject("data");
                if (dataObj != null) {
                    String sourceId = dataObj.optString("sourceId");
                    String sourceType = dataObj.optString("source");
                    if (!Utility.stringIsEmpty(sourceType)
                            && !Utility.stringIsEmpty(sourceId)) {
                        if (sourceType.contains("")
                                && !sourceId.contains("http://")) {
                            source.sourceId = sourceId;
                            source.sourceType = sourceType;
                            source.definitions.add(VideoDefinition.VideoDefinition_SD);
                            source.definitions.add(VideoDefinition.VideoDefinition_HD);
                            source.definitions.add(VideoDefinition.VideoDefinition_HD2);
                        }
                    }
                }
            }
        } catch (ParserException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return source;
    }

    /**
     * Second way to find the source, used by parse when fetchPlayInfo gives no sourceId. It reads
     * the same page id but queries getVideo.aspx and takes the type from the "player" key instead
     * of "source". It returns an empty VideoSource when no id is found, rather than throwing. A
     * JSON error becomes a ParserException with code 10 and the request URL.
     */
    private VideoSource fetchSourceInfo(String videoUrl) {
        VideoSource source = new VideoSource(this);
        String pageContent = getHttpClient().fetch(videoUrl);
        if (Utility.stringIsEmpty(pageContent))
            throw new ParserException(8, "page source null");
        int idx = pageContent.indexOf("data-scode");
        String aid;
        if (idx > 0) {
            String tmpStr = pageContent.substring(idx - 30, idx);
            aid = RegexUtil.matchGroups("", tmpStr)[1];
        } else {
            aid = RegexUtil.matchGroups("", pageContent)[1];
        }
        if (Utility.stringIsEmpty(aid))
            return source;
        String playUrl = "";
        if (!Utility.stringIsEmpty(aid))
            playUrl = String
                    .format("http://www.acfun.tv/video/getVideo.aspx?id=%s",
                            aid);
        // fetch is called whether or not the reply is later found empty. An empty reply leaves
        // source without a sourceId.
        String content = getHttpClient().fetch(playUrl);
        try {
            if (!Utility.stringIsEmpty(content)) {
                JSONObject jsonObj = new JSONObject(content);
                String sourceId = "";
                if (jsonObj.has("sourceId")) {
                    sourceId = jsonObj.optString("sourceId");
                }
                String sourceType = "";
                if (jsonObj.has("player")) {
                    sourceType = jsonObj.optString("player");
                }
                if (!Utility.stringIsEmpty(sourceType)
                        && !Utility.stringIsEmpty(sourceId)) {
                    if (sourceType.contains("")
                            && !sourceId.contains("http://")) {
                        source.sourceId = sourceId;
                        source.sourceType = sourceType;
                        source.definitions.add(VideoDefinition.VideoDefinition_SD);
                        source.definitions.add(VideoDefinition.VideoDefinition_HD);
                        source.definitions.add(VideoDefinition.VideoDefinition_HD2);
                    }
                }
            }
        } catch (JSONException e) {
            throw new ParserException(10, playUrl);
        }
        return source;
    }

    /**
     * Fallback chain used by parse, in order. First come direct URLs from fetchVideoInfo; if any
     * are valid they are returned at once. Next, source-type delegation to another parser. Then a
     * Letv lookup keyed by an id taken from the page URL. Last, fetchAcfunSources. It throws a
     * ParserException with code 10 if all stages leave the map empty.
     */
    private HashMap resolveSources(String videoUrl) {
        HashMap result = new HashMap();
        Uri videoUri = Uri.parse(videoUrl);
        AcfunVideoInfo videoInfo = null;
        try {
            // If fetchVideoInfo fails, videoInfo stays null. The direct-URL, delegation and final
            // fetchAcfunSources stages are then skipped, leaving only the Letv lookup by page URL.
            videoInfo = fetchVideoInfo(videoUri.toString());
        } catch (ParserException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (videoInfo != null) {
            // Each direct URL is kept only if it is non-empty and passes isValidUrl.
            if (!Utility.stringIsEmpty(videoInfo.sdUrl)
                    && AbstractVideoParser.isValidUrl(videoInfo.sdUrl)) {
                result.put(VideoDefinition.VideoDefinition_SD, videoInfo.sdUrl);
            }
            if (!Utility.stringIsEmpty(videoInfo.hdUrl)
                    && AbstractVideoParser.isValidUrl(videoInfo.hdUrl)) {
                result.put(VideoDefinition.VideoDefinition_HD, videoInfo.hdUrl);
            }
            if (!Utility.stringIsEmpty(videoInfo.hd2Url)
                    && AbstractVideoParser.isValidUrl(videoInfo.hd2Url)) {
                result.put(VideoDefinition.VideoDefinition_HD2, videoInfo.hd2Url);
            }
            if (!Utility.stringIsEmpty(videoInfo.url720p)
                    && AbstractVideoParser.isValidUrl(videoInfo.url720p)) {
                result.put(VideoDefinition.VideoDefinition_720P, videoInfo.url720p);
            }

            if (result != null && result.size() != 0) {
                return result;
            }
        }
        if (videoInfo != null && !Utility.stringIsEmpty(videoInfo.sourceId)
                && !Utility.stringIsEmpty(videoInfo.sourceType)) {
            // The type is compared in lower case, so for example "LeTV" and "letv" take the same
            // branch.
            if (videoInfo.sourceType.toLowerCase().equals("letv")) {
                LetvRequest letvRq = new LetvRequest("", videoInfo.sourceId);
                try {
                    // result is always empty here, because a non-empty result was returned above
                    // while videoInfo was non-null.
                    if (result.size() == 0)
                        parseLetvSources(letvRq, videoUri, result);
                } catch (ParserException pe) {
                    pe.printStackTrace();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            } else if (videoInfo.sourceType.toLowerCase().equals("")
                    || videoInfo.sourceType.toLowerCase().equals("")) {
                if (!Utility.stringIsEmpty(videoInfo.sourceUrl)
                        && videoInfo.sourceUrl.startsWith("http://")) {
                    Uri sourceUri = Uri.parse(videoInfo.sourceUrl);
                    DefaultSiteParser dp = new DefaultSiteParser();
                    // The delegate's map replaces result rather than merging into it, and the
                    // later checks allow for a null return.
                    result = dp.parse(sourceUri);
                } else {
                    Uri sourceUri = Uri.parse("" + videoInfo.sourceId
                            + ".html");
                    DefaultSiteParser dp = new DefaultSiteParser();
                    result = dp.parse(sourceUri);
                }
            } else if (videoInfo.sourceType.toLowerCase().equals("tudou")) {
                if (!Utility.stringIsEmpty(videoInfo.sourceUrl)
                        && videoInfo.sourceUrl.startsWith("http://")) {
                    Uri sourceUri = Uri.parse(videoInfo.sourceUrl);
                    TudouParser pp = new TudouParser();
                    result = pp.parse(sourceUri);
                } else {
                    // With no usable sourceUrl, the item info is looked up by sourceId, and its
                    // albumurl is handed to TudouParser. JSON errors leave result unchanged.
                    String curl = String
                            .format("http://www.tudou.com/tvp/getItemInfo.action?ic=%s",
                                    videoInfo.sourceId);
                    String content = getHttpClient().fetch(curl);
                    if (!Utility.stringIsEmpty(content)) {
                        try {
                            JSONObject jsonObj = new JSONObject(content);
                            String albumurl = jsonObj.optString("albumurl");
                            if (!Utility.stringIsEmpty(albumurl)) {
                                Uri sourceUri = Uri.parse(albumurl);
                                TudouParser pp = new TudouParser();
                                result = pp.parse(sourceUri);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else if (videoInfo.sourceType.toLowerCase().equals("qq")) {
                if (!Utility.stringIsEmpty(videoInfo.sourceUrl)
                        && videoInfo.sourceUrl.startsWith("http://")) {
                    Uri sourceUri = Uri.parse(videoInfo.sourceUrl);
                    QqParser qq = new QqParser();
                    result = qq.parse(sourceUri);
                } else {
                    Uri sourceUri = Uri.parse("" + videoInfo.sourceId
                            + ".html");
                    QqParser qq = new QqParser();
                    result = qq.parse(sourceUri);
                }

            } else if (videoInfo.sourceType.toLowerCase().equals("")) {
                if (!Utility.stringIsEmpty(videoInfo.sourceUrl)
                        && videoInfo.sourceUrl.startsWith("http://")) {
                    Uri sourceUri = Uri.parse(videoInfo.sourceUrl);
                    JsonUrlParser jup = new JsonUrlParser();
                    result = jup.parse(sourceUri);
                } else {

                    // The sourceId is formatted into a lookup address, and the "url" field of the
                    // JSON reply is parsed by JsonUrlParser.
                    String curl = String
                            .format("",
                                    videoInfo.sourceId);
                    String content = getHttpClient().fetch(curl);
                    if (!Utility.stringIsEmpty(content)) {
                        try {
                            JSONObject jsonObj = new JSONObject(content);
                            String albumurl = jsonObj.optString("url");
                            if (!Utility.stringIsEmpty(albumurl)) {
                                Uri sourceUri = Uri.parse(albumurl);
                                JsonUrlParser jup = new JsonUrlParser();
                                result = jup.parse(sourceUri);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else if (videoInfo.sourceType.toLowerCase().equals("")) {
                if (!Utility.stringIsEmpty(videoInfo.sourceUrl)
                        && videoInfo.sourceUrl.startsWith("http://")) {
                    Uri sourceUri = Uri.parse(videoInfo.sourceUrl);
                    PageUrlParser pup = new PageUrlParser();
                    result = pup.parse(sourceUri);
                } else {
                    // Group 1 of a regex match on sourceId supplies the id for the page address.
                    String aid = RegexUtil.matchGroups("", videoInfo.sourceId)[1];
                    Uri sourceUri = Uri.parse("" + aid
                            + ".html");
                    PageUrlParser pup = new PageUrlParser();
                    result = pup.parse(sourceUri);
                }
            }
        }

        if (result == null || result.size() == 0) {
            // This id comes from the original video URL, not from videoInfo, so this stage can run
            // even when fetchVideoInfo failed.
            String vid = RegexUtil.matchGroups("", videoUri.toString())[1];
            if (!Utility.stringIsEmpty(vid)) {
                LetvRequest letvRq = new LetvRequest("", vid);
                try {
                    parseLetvSources(letvRq, videoUri, result);
                    if (result != null && result.size() != 0) {
                        return result;
                    }
                } catch (ParserException pe) {
                    pe.printStackTrace();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
        // Last stage. It needs a videoId, which fetchVideoInfo sets from the page.
        if ((result == null || result.size() == 0) && videoInfo != null
                && !Utility.stringIsEmpty(videoInfo.videoId)) {
            try {
                fetchAcfunSources(videoInfo, result);
                if (result != null && result.size() != 0) {
                    return result;
                }
            } catch (ParserException pe) {
                pe.printStackTrace();
            }
        }
        if (result == null || result.size() == 0) {
            throw new ParserException(10,
                    " result is zero");
        }
        return result;
    }

    /**
     * Reads the page id, stores it as videoId and fetches getVideo.aspx for it. From the reply's
     * videoList it fills sdUrl, hdUrl, hd2Url and url720p, and it copies sourceId, sourceType,
     * sourceUrl and player when present. It throws a ParserException with code 8 when the page is
     * empty and code 10 when no id is found or the reply is not valid JSON.
     */
    private AcfunVideoInfo fetchVideoInfo(String videoUrl) {
        AcfunVideoInfo info = new AcfunVideoInfo(this);
        String pageContent = getHttpClient().fetch(videoUrl);
        if (Utility.stringIsEmpty(pageContent))
            throw new ParserException(8, "page source null");
        int idx = pageContent.indexOf("data-scode");
        // Uses the same 30-character window before "data-scode" as fetchPlayInfo, or the whole
        // page when the marker is absent or at index 0.
        String aid = RegexUtil.matchGroups("", idx > 0 ? pageContent.substring(idx - 30, idx) : pageContent)[1];
        if (!Utility.stringIsEmpty(aid)) {
            info.videoId = aid;
        }
        String playUrl = "";
        if (!Utility.stringIsEmpty(aid))
            playUrl = String.format("http://www.acfun.tv/video/getVideo.aspx?id=%s", aid);
        if (Utility.stringIsEmpty(playUrl))
            throw new ParserException(10, "videoAspxUrl is empty");
        String content = getHttpClient().fetch(playUrl);
        try {
            // An empty reply returns info with only videoId set.
            if (!Utility.stringIsEmpty(content)) {
                JSONObject jsonObj = new JSONObject(content);
                JSONArray videoList = jsonObj.optJSONArray("videoList");
                if (videoList != null && videoList.length() > 0) {
                    // Entries are read in order, so a later entry with the same bit rate
                    // overwrites an earlier URL. A non-empty rate outside 1 to 4, such as "5", is
                    // dropped.
                    for (int i = 0; i < videoList.length(); i++) {
                        JSONObject videoItem = videoList.optJSONObject(i);
                        if (videoItem != null) {
                            String bitRate = videoItem.optString("bitRate");
                            String itemUrl = videoItem.optString("playUrl");
                            if (!Utility.stringIsEmpty(itemUrl) && itemUrl.startsWith("http://")) {
                                // bit rate 1 (or none) is SD, 2 HD, 3 HD2, 4 720P
                                if (!bitRate.equals("1") && !Utility.stringIsEmpty(bitRate)) {
                                    if (bitRate.equals("2")) {
                                        info.hdUrl = itemUrl;
                                    } else if (bitRate.equals("3")) {
                                        info.hd2Url = itemUrl;
                                    } else if (bitRate.equals("4")) {
                                        info.url720p = itemUrl;
                                    }
                                } else {
                                    info.sdUrl = itemUrl;
                                }
                            }
                        }
                    }
                }
                // has() guards leave fields unset when the key is absent, which resolveSources
                // treats as empty.
                if (jsonObj.has("sourceId")) {
                    info.sourceId = jsonObj.optString("sourceId");
                }
                if (jsonObj.has("sourceType")) {
                    info.sourceType = jsonObj.optString("sourceType");
                }
                if (jsonObj.has("sourceUrl")) {
                    info.sourceUrl = jsonObj.optString("sourceUrl");
                }
                if (jsonObj.has("player")) {
                    info.player = jsonObj.optString("player");
                }
            }
            return info;
        } catch (JSONException e) {
            throw new ParserException(10, playUrl);
        }
    }

    /**
     * Queries the Letv cloud JSONP endpoint for the request's user and video id, sending the page
     * as Referer and an iPad user agent. It strips the callback wrapper and walks data.video_list
     * for every key in definitionKeys. Each entry found adds one URL under the definition given by
     * toDefinition. A JSON error is logged and rethrown as a ParserException with code 9 and the
     * request URL.
     */
    @Override
    protected final void parseLetvSources(LetvRequest videoRequest, Uri sourceUri, HashMap data) {
        int i = 0;
        // The callback name fn plus the current milliseconds changes on every call.
        String millis = "&callback=fn" + new Date().getTime();
        String sign = "signxxxxx";
        String playUrl = "http://api.letvcloud.com/gpc.php?page_url=http%3a%2f%2fwww.acfun.tv%2f&&cf=ios&sign="
                + sign
                + "&ver=2.0&format=jsonp"
                + millis
                + ""
                + videoRequest.userId
                + ""
                + videoRequest.videoId;
        HashMap headerMap = new HashMap();
        headerMap.put("Referer", sourceUri.toString());
        String ua = "Mozilla/5.0 (iPad; CPU OS 7_1_1 like Mac OS X) "
                + "AppleWebKit/537.51.2 (KHTML, like Gecko) Version/7.0 Mobile/11D201 Safari/9537.53";
        String content = getHttpClient().request(playUrl, ua,
                headerMap, null, "utf-8", false);
        if (!Utility.stringIsEmpty(content)) {
            // strip the jsonp callback around the JSON body
            int startIndex = content.indexOf("{");
            int endIndex = content.lastIndexOf("}");
            // startIndex must be above zero, so a reply that begins directly with "{" is not
            // parsed. A reply with no braces is skipped silently.
            if (startIndex > 0 && endIndex > 0) {
                // substring excludes its end index, so the index is moved past the last "}". For
                // "fn1({...})" with "{" at 4 and "}" at 9, this gives substring(4, 10).
                endIndex++;
                String jsonString = content.substring(startIndex, endIndex);
                try {
                    JSONObject jsonObj = (JSONObject) new JSONTokener(jsonString).nextValue();
                    jsonObj = jsonObj.optJSONObject("data");
                    if (jsonObj != null) {
                        JSONObject videoList = jsonObj
                                .optJSONObject("video_list");
                        if (videoList != null) {

                            String[] keys;
                            // i starts at 0, from its declaration at the top of the method.
                            int j = (keys = definitionKeys).length;
                            for (; i < j; i++) {
                                String definition = keys[i];
                                JSONObject videoItem = videoList
                                        .optJSONObject(definition);
                                if (videoItem != null) {
                                    videoItem.optInt("");
                                    int videoType = videoItem.optInt("");
                                    String playUrlTemp = decodeUrl(videoItem
                                            .optString("backup_url_3"));
                                    VideoDefinition vd = toDefinition(videoType);
                                    // backup_url_3 is preferred. Otherwise the decoded main_url is
                                    // stored without an emptiness check.
                                    if (!Utility.stringIsEmpty(playUrlTemp))
                                        data.put(vd, playUrlTemp);
                                    else {
                                        playUrlTemp = videoItem
                                                .optString("main_url");
                                        playUrlTemp = decodeUrl(playUrlTemp);
                                        data.put(vd, playUrlTemp);
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException jsone) {
                    jsone.printStackTrace();
                    throw new ParserException(9, playUrl);
                }
            }
        }
    }

    @Override
    public final boolean canParse(Uri sourceUri) {
        String host = sourceUri.getHost().toLowerCase();
        return (host.indexOf("acfun.tv") >= 0)
                || (host.indexOf("acfun.tudou.com") >= 0);
    }

    /**
     * Entry point. It normalises mobile addresses, finds the source via fetchPlayInfo or
     * fetchSourceInfo, and tries fetchYoukuSources when a site config exists, falling back to
     * resolveSources if the map is still empty. A result whose URLs contain no numeric IP host is
     * cached and returned. With no result it falls back to the cache, then throws the last
     * recorded ParserException, or a new one with code 10 if none was recorded.
     */
    @Override
    public final HashMap parse(Uri sourceUri) {
        HashMap result = new HashMap();
        ResultCache cache = new ResultCache();
        ParserException pe = null;
        String videoUrl = sourceUri.toString();
        if (!Utility.stringIsEmpty(videoUrl) && videoUrl.startsWith("http://m.acfun.tv")) {
            videoUrl = videoUrl.replace("http://m.acfun.tv/v/?", "http://www.acfun.tv/v/");
            videoUrl = videoUrl.replace("=", "");
            if (videoUrl.contains("&"))
                videoUrl = videoUrl.substring(0, videoUrl.indexOf("&"));
        }

        try {
            JSONObject youkuAppKey;
            VideoSource videoSource;

            // If fetchPlayInfo throws, control jumps to the outer catch, so fetchSourceInfo and
            // the signed API are skipped and only resolveSources is tried.
            videoSource = fetchPlayInfo(videoUrl);
            if (videoSource == null
                    || Utility.stringIsEmpty(videoSource.sourceId)) {
                videoSource = fetchSourceInfo(videoUrl);
            }
            if (videoSource == null
                    || Utility.stringIsEmpty(videoSource.sourceId)) {
                throw new ParserException(
                        8,
                        "vSourceId is zero");
            }

            // The signed API stage runs only when a config object is returned. That object becomes
            // the jsonItem that buildPlayUrl reads.
            youkuAppKey = getSiteConfig("");
            if (youkuAppKey != null) {
                try {
                    fetchYoukuSources(videoSource,
                            youkuAppKey, result);
                } catch (ParserException e) {
                    e.printStackTrace();
                }
            }
        } catch (ParserException e) {
            e.printStackTrace();
            // pe keeps the most recent failure, so it can be rethrown at the end if every stage
            // comes up empty.
            pe = e;
        }
        if (result==null || result.size() == 0) {
            try {
                // resolveSources replaces result rather than adding to it.
                result = resolveSources(videoUrl);
            } catch (ParserException e) {
                e.printStackTrace();
                pe = e;
            }
        }


        // 如果结果里面有IP
        if (result != null && result.size() != 0) {
            // 先匹配 这样效率高
            Pattern pattern = Pattern.compile("http://([0-9]+)\\.([0-9]+)\\.([0-9]+)\\.([0-9]+)");
            boolean found = false;
            String lastUrl = "";
            // HashMap iteration order is unspecified. lastUrl ends as the first IP-host URL met,
            // or else the last entry visited.
            for (Iterator localIterator = result.entrySet().iterator(); localIterator.hasNext();) {
                lastUrl = (String) ((Map.Entry) localIterator.next()).getValue();
                if (pattern.matcher(lastUrl).find()) {
                    found = true;
                    break;
                }
            }
            // Results with no IP-host URL are cached for 3600 seconds, unless lastUrl, the last
            // entry visited, contains "pplive". A result that has an IP-host URL skips the cache
            // and is returned by the final return below.
            if (!found)
            {
                if (!lastUrl.contains("pplive"))// 可能过期，缓存 60 分钟
                    cache.put(sourceUri.toString(), result,
                            3600);
                return result;
            }
        } else {
            // The cache is consulted only when every live strategy produced nothing.
            result = cache.get(sourceUri);
        }
        if (result == null || result.size() == 0) {
            // Rethrows the recorded failure when there is one, so the caller sees its code and
            // message.
            if (pe != null) {
                throw pe;
            } else {
                throw new ParserException(10, " result zero");
            }
        }
        return result;
    }

    @Override
    protected final LetvRequest createSource(String vId) {
        return null;
    }

}
