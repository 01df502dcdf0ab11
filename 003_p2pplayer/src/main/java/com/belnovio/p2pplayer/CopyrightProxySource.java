package com.belnovio.p2pplayer;

import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public final class CopyrightProxySource extends BaseP2PPlayer {
   
   String resultUrl = null, url = null;
   
   /**
    * paramStr is the text after the scheme, such as "url=...&start=...&end="; the url value is
    * URL-decoded before use.
    */
   void parseUrl(String paramStr) {
      Map params = PlayerUtil.parseParams(paramStr);
      String mPlayUrl = Uri.decode((String) params.get("url"));
      url = mPlayUrl;
      boolean  isCP = false;
      // Missing or non-numeric start/end throw and are swallowed, so the address is then not
      // blocked. Example: start=100, end=200 blocks at time 150 but not at 200, since both bounds
      // are strict.
      try {
         long start = Long.valueOf((String) params.get("start"));
         long end = Long.valueOf((String) params.get("end"));
         long time = TimeUtil.currentTime();
         // playback is blocked while the current time lies inside (start, end)
         if (start < time && end > time) isCP = true;
      } catch (Exception e) {}
      if (isCP) {
         resultUrl = "error://MoliCopyright";
         return;
      }
      P2PPlayerDelegate p2pPlayerDelegate = P2PPlayerDelegate.getInstance();
      if (p2pPlayerDelegate != null && !TextUtils.isEmpty(mPlayUrl) && p2pPlayerDelegate.isP2PUrl(mPlayUrl)) {
         p2pPlayerDelegate.startChannel(mPlayUrl);
      } else {
         resultUrl = TextUtils.isEmpty(mPlayUrl) ? "error://proxy=null" : mPlayUrl;
         // Clearing url keeps isReady, getPlayUrl, getHeaders and stop from consulting the
         // delegate for this address.
         url = null;
      }
   }

   @Override
   public final boolean isReady() {
      // True as soon as a final answer exists; otherwise only when the delegate reports the P2P
      // URL ready.
      boolean ret = false;
      if (!TextUtils.isEmpty(resultUrl)) {
         ret = true;
      } else{
         P2PPlayerDelegate p2pPlayerDelegate = P2PPlayerDelegate.getInstance();
         if (p2pPlayerDelegate != null && !TextUtils.isEmpty(url)) {
            if (p2pPlayerDelegate.isP2PUrl(url)) {
               ret = p2pPlayerDelegate.isP2PUrlReady(url);
            }
         }
      }
      return ret;
   }
   
   @Override
   public final boolean isSupportedUrl(String url) {
      return !(TextUtils.isEmpty(url) || !url.startsWith("moli-copyright://url="));
   }

   @Override
   public final String getPlayUrl(String url) {
      // Returned when there is neither a final answer nor a P2P URL the delegate accepts.
      String ret = "error://P2PUrlError";
      if (!TextUtils.isEmpty(resultUrl)) {
         ret = resultUrl;
      } else{
         P2PPlayerDelegate p2pPlayerDelegate = P2PPlayerDelegate.getInstance();
         if (p2pPlayerDelegate != null && !TextUtils.isEmpty(this.url)) {
            if (p2pPlayerDelegate.isP2PUrl(this.url)) {
               ret = p2pPlayerDelegate.getP2PUrl(this.url);
            }
         }
      }
      return ret;
   }

   @Override
   public final void start(String url) {
      super.start(url);
      // Reset before parsing so a previous session's answer is not reported; the prefix check
      // repeats isSupportedUrl.
      resultUrl = null;
      this.url = null;
      if (TextUtils.isEmpty(url) || !url.startsWith("moli-copyright://url="))
         resultUrl = "error://url=null";
      else {
         stats.startTime = System.currentTimeMillis() / 1000;
         // Parsing may start a P2P channel, so it runs off the calling thread; callers poll
         // isReady.
         new Thread(new CopyrightStartTask(this, url)).start();
      }
   }

   public final void reportStats() {
      if (stats != null) {
         stats.endTime = System.currentTimeMillis() / 1000;
         stats.result = resultUrl;
         stats.tag = "_moli_copyright";
         stats.parserName = WebViewProxySource.class.getSimpleName();
      }
   }

   @Override
   public final void stop(String url) {
      super.stop(url);
      // Stops a delegate channel only when parseUrl handed it a P2P URL.
      P2PPlayerDelegate p2pPlayerDelegate = P2PPlayerDelegate.getInstance();
      if (p2pPlayerDelegate != null && !TextUtils.isEmpty(this.url))
         if (p2pPlayerDelegate.isP2PUrl(this.url))
            p2pPlayerDelegate.stopChannel(this.url);
      resultUrl = null;
      this.url = null;
   }

   @Override
   public final Map getHeaders(String url) {
      Map ret = null;
      // For a blocked address, start and end from the same parameters are formatted as HH:mm and
      // filled into the decoded template as start, end, end under "errorMessage"; a parse failure
      // leaves null.
      if (TextUtils.equals("error://MoliCopyright", resultUrl)) {
         //解析错误信息
         Map params = PlayerUtil.parseParams(url);
         try {
            long start = Long.valueOf((String) params.get("start"));
            long end = Long.valueOf((String) params.get("end"));
            String str_start = TimeUtil.formatTime(start,"HH:mm");
            String str_end = TimeUtil.formatTime(end, "HH:mm");
            String errorMsg = Uri.decode("%E5%BA%94%E7%89%88%E6%9D%83%E6%96%B9%E8%A6%81%E6%B1%82%EF%BC%8C%E8%AF%A5%E9%A2%91%E9%81%93%E4%BB%8E%25%73%E5%88%B0%25%73%E6%9A%82%E5%81%9C%E6%92%AD%E6%94%BE%EF%BC%8C%E6%95%AC%E8%AF%B7%25%73%E4%B9%8B%E5%90%8E%E7%BB%A7%E7%BB%AD%E8%A7%82%E7%9C%8B%EF%BC%81");
            errorMsg = String.format(errorMsg, str_start, str_end, str_end);
            ret = new HashMap(1);
            ret.put("errorMessage", errorMsg);
         } catch (Exception e) {}
      } else if(TextUtils.isEmpty(resultUrl)){
         P2PPlayerDelegate p2pPlayerDelegate = P2PPlayerDelegate.getInstance();
         if (p2pPlayerDelegate != null && !TextUtils.isEmpty(this.url))
            if (p2pPlayerDelegate.isP2PUrl(this.url))
               ret = p2pPlayerDelegate.getHttpHeader(this.url);
      }
      return ret;
   }
}
