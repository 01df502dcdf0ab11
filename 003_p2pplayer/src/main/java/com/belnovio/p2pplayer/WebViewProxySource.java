package com.belnovio.p2pplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebView;

import com.belnovio.android.common.BaseSetting;
import com.belnovio.android.util.Utility;

import java.util.Map;

public class WebViewProxySource extends BaseP2PPlayer {

   String resultUrl = null;
   WebView webView = null;
   /**
    * Bound to the main looper so the delayed stopTask runs on the thread that created the WebView.
    */
   Handler handler = new Handler(Looper.getMainLooper());
   /**
    * The same instance is posted and removed, so removeCallbacks can cancel a pending timer.
    */
   Runnable stopTask = new StopWebViewTask(this);

   final void stopWebView() {
      if (webView != null) {
         webView.stopLoading();
         webView.destroy();
         webView = null;
      }
   }

   final void loadPage(String url) {
      if (!TextUtils.isEmpty(url)){
         Context context = Utility.getCurrentContext();
         // Does nothing if a WebView already exists or no context is available; callers destroy
         // the old view first.
         if (context != null && webView == null) {
            webView = new WebView(context);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadUrl(url);
         }
      }
   }

   /**
    * Each early exit sets a distinct error code, so isReady still becomes true.
    */
   void fetchProxyUrl(String paramStr) {
      if (TextUtils.isEmpty(paramStr)) {
         resultUrl = "error://url=null";
         return;
      }
      boolean isCIBN = P2PPlayerDelegate.isCIBN();
      if (isCIBN) {
         resultUrl = "error://NoMoliApp";
         return;
      }
      String serverDomain = BaseSetting.getConfig("config_p2pparse_proxyurl");
      if (TextUtils.isEmpty(serverDomain))
         serverDomain = "http://" + BaseSetting.getConfig("serverdomain", "api.example") + "/v20/tv/LetvRedis.aspx";
      Map params = PlayerUtil.parseParams(paramStr);
      String type = (String) params.get("type");
      String streamid = (String) params.get("streamid");
      if (TextUtils.isEmpty(type) || TextUtils.isEmpty(streamid)) {
         resultUrl = "error://type&streamid=null";
         return;
      }
      // Example: type=a, streamid=b gives "<server>?method=get&type=a&streamid=b", with values
      // inserted as parsed.
      String url = String.format("%s?method=get&type=%s&streamid=%s", serverDomain, type, streamid);
      String htmlStr = HttpFetcher.fetch(url, null, false);
      // One retry on an empty response; otherwise the trimmed body itself becomes the play URL.
      if (TextUtils.isEmpty(htmlStr)){
         htmlStr = HttpFetcher.fetch(url, null, false);
         if (TextUtils.isEmpty(htmlStr)) {
            resultUrl = "error://htmlStr=null";
            return;
         }
      }
      resultUrl = htmlStr.trim();
   }

   void reportStats() {
      if (stats != null) {
         stats.endTime = System.currentTimeMillis() / 1000;
         stats.result = resultUrl;
         stats.tag = "_moli_proxy";
         stats.parserName = WebViewProxySource.class.getSimpleName();
      }
   }

   @Override
   public final boolean isReady() {
      // Null means the fetch is still running; any error code counts as ready.
      return resultUrl != null;
   }

   @Override
   public final boolean isSupportedUrl(String url) {
      return !(TextUtils.isEmpty(url) || !url.startsWith("moli-recommend://type="));
   }

   @Override
   public final String getPlayUrl(String url) {
      return resultUrl;
   }

   @Override
   public final void start(String url) {
      super.start(url);
      resultUrl = null;
      if (TextUtils.isEmpty(url) || !url.startsWith("moli-recommend://type="))
         resultUrl = "error://url=null";
      else {
         // Failures around the statistics page are swallowed so they never prevent the fetch.
         try {
            Map params = PlayerUtil.parseParams(url);
            String statistic = (String) params.get("statistic");
            String statisticurl = Uri.decode((String) params.get("statisticurl"));
            if (!TextUtils.isEmpty(statistic) && !TextUtils.isEmpty(statisticurl)
                  && "1".equals(statistic))
               Utility.runInUIThread(new LoadPageTask(this, statisticurl));
         } catch (Throwable t) {}
         stats.startTime = System.currentTimeMillis() / 1000;
         new Thread(new FetchProxyTask(this, url)).start();
      }
   }

   @Override
   public final void stop(String url) {
      super.stop(url);
      resultUrl = null;
      Utility.runInUIThread(new StopTask(this));
   }
}
