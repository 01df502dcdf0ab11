package com.belnovio.p2pplayer;

final class FetchProxyTask implements Runnable {
   final WebViewProxySource owner;
   final String url;

   FetchProxyTask(WebViewProxySource owner, String url) {
      this.owner = owner;
      this.url = url;
   }

   @Override
   public final void run() {
      try {
         // strip only the scheme; the parameters start with "type="
         owner.fetchProxyUrl(url.substring("moli-recommend://".length()));
         owner.reportStats();
      } catch (Throwable t) {
         t.printStackTrace();
         owner.resultUrl = "error://Throwable";
      }
   }
}
