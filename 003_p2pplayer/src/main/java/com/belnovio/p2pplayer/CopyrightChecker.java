/*
 * Decides whether a play source is a live stream on a channel listed in config and, if so, asks a
 * remote status service whether that channel is available, caching each channel's answer.
 * isCopyrightChannelLive drives the check: isLiveSource needs a non-empty originalUrl and context
 * value "st" equal to "live", isCopyrightChannel matches context "cid" against the config list,
 * and only then is the cache or the network consulted. The cache is a static map shared by all
 * callers, keyed by channel id.
 */
package com.belnovio.p2pplayer;

import android.text.TextUtils;

import com.belnovio.android.common.BaseSetting;
import com.belnovio.android.player.BasePlaySource;

import java.util.HashMap;
import java.util.Map;

public final class CopyrightChecker {
   /**
    * Maps channel id to a StatusEntry holding the last fetched availability and when it was
    * fetched; entries are replaced on refresh, never removed.
    */
   private static Map statusCache = new HashMap();

   public static boolean isLiveSource(BasePlaySource source) {
      boolean ret = false;
      if (source != null && !TextUtils.isEmpty(source.originalUrl)) {
         Object st = source.getContextValue("st");
         // instanceof already rejects null, so any missing or non-String "st" yields false.
         ret = st != null && st instanceof String && TextUtils.equals("live", (String) st);
      }
      return ret;
   }

   /**
    * Matches the id exactly against comma-separated entries with no trimming, so "a, b" does not
    * match "b"; a list without a comma must equal the id as a whole. Empty config or empty id
    * gives false.
    */
   private static boolean isCopyrightChannel(String channelId) {
      String copyrightChannels = BaseSetting.getConfig("config_p2pparse_check_copyright_channel");
      if (TextUtils.isEmpty(copyrightChannels) || TextUtils.isEmpty(channelId)) {
         return false;
      } else {
         boolean ret = false;
         if (copyrightChannels.contains(",")) {
            String[] list = copyrightChannels.split(",");
            int n = list.length;
            for (int i = 0; i < n; ++i) {
               String chId = list[i];
               if (TextUtils.equals(chId, channelId)) {
                  ret = true;
                  break;
               }
            }
         } else
            ret = TextUtils.equals(copyrightChannels, channelId);
         return ret;
      }
   }

   /**
    * Returns false for non-live sources, a missing or non-String cid, or channels not in config;
    * only listed channels get a cached or freshly fetched answer.
    */
   public static boolean isCopyrightChannelLive(BasePlaySource source) {
      boolean ret = false;
      if (isLiveSource(source)) {
         Object ch = source.getContextValue("cid");
         if (ch != null && ch instanceof String) {
            String channelId = (String) ch;
            if (isCopyrightChannel(channelId)) {
               StatusEntry status = (StatusEntry) statusCache.get(channelId);
               // Example: checked at 100, a call at 159 reuses the cached answer, a call at 160
               // refetches.
               long time = TimeUtil.currentTime();
               // cached status is reused for 60 time units
               if (status == null || time - status.checkedAt >= 60) {
                  String url = "http://api-status.example/v20/tv/live/ChannelStatus.aspx?" + "channel" + "=" + channelId;
                  ret = false;
                  // Available only if the body contains the exact text {"status":1}; an empty or
                  // failed fetch caches false for the same period.
                  String result = HttpFetcher.fetch(url, null, false);
                  if (!TextUtils.isEmpty(result) && result.contains("{\"status\":1}"))
                     ret = true;
                  status = new StatusEntry(ret, time);
                  statusCache.put(channelId, status);
               } else
                  ret = status.available;
            }
         }
      }
      return ret;
   }
}
