package com.belnovio.p2pplayer;

final class CopyrightStartTask implements Runnable {
   final CopyrightProxySource owner;
   final String url;

   CopyrightStartTask(CopyrightProxySource owner, String url) {
      this.owner = owner;
      this.url = url;
   }

   @Override
   public final void run() {
      try {
         // strip only the scheme; the parameters start with "url="
         owner.parseUrl(url.substring("moli-copyright://".length()));
         owner.reportStats();
      } catch (Throwable t) {
         t.printStackTrace();
         owner.resultUrl = "error://Throwable";
      }
   }
}
