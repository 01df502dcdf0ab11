/*
 * Holds host names as string constants in two parallel sets, the unsuffixed ones and a matching
 * set ending in _CIBN, where each name has a counterpart with the same role in the other set. The
 * class has no methods and no state besides these compile-time constants.
 */
package com.belnovio.android.common;

public class DomainConst {
    public static final String DOMAIN_SERVER = "api.player.example";
    public static final String DOMAIN_AD = "ad.player.example";
    public static final String DOMAIN_BIND = "user.player.example";
    public static final String DOMAIN_USER = "my.player.example";
    public static final String DOMAIN_CDN = "dla.cdn.player.example";
    public static final String DOMAIN_IMAGE = "img.player.example";
    public static final String DOMAIN_MOBILE = "m.player.example";
    public static final String DOMAIN_PROXY = "proxy.player.example";
    public static final String DOMAIN_DOWNLOAD = "download.player.example";
    public static final String DOMAIN_LOG = "log.player.example";

    /**
     * The log and track hosts carry their port after the colon, so callers use them as host:port
     * and must not append a port of their own.
     */
    public static final String DOMAIN_LOG1 = "log1.player.example:9312";


    public static final String DOMAIN_LOG2 = "log2.player.example:9315";
    public static final String DOMAIN_LOG3 = "log3.player.example:9312";
    public static final String DOMAIN_TRACKLOG = "track.player.example:9312";

    public static final String DOMAIN_USER_CIBN = "my.partner.example";
    public static final String DOMAIN_BIND_CIBN = "user.partner.example";
    public static final String DOMAIN_AD_CIBN = "ad.partner.example";
    public static final String DOMAIN_SERVER_CIBN = "api.partner.example";
    public static final String DOMAIN_LOG_CIBN = "log.partner.example";
    public static final String DOMAIN_PROXY_CIBN = "proxy.partner.example";
    public static final String DOMAIN_DOWNLOAD_CIBN = "download.partner.example";
    public static final String DOMAIN_MOBILE_CIBN = "m.partner.example";

    /**
     * Unlike the rest of the _CIBN set, this value is the same host as DOMAIN_CDN.
     */
    public static final String DOMAIN_CDN_CIBN = "dla.cdn.player.example";
    public static final String DOMAIN_IMAGE_CIBN = "img.partner.example";


    /**
     * These four share one host and differ only by port: 9312, 9315, 9316 and 9317.
     */
    public static final String DOMAIN_LOG1_CIBN="qos.partner.example:9312";
    public static final String DOMAIN_LOG2_CIBN="qos.partner.example:9315";
    public static final String DOMAIN_LOG3_CIBN="qos.partner.example:9316";
    public static final String DOMAIN_TRACKLOG_CIBN="qos.partner.example:9317";
}
