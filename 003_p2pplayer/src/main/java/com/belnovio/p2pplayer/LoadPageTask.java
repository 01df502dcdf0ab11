/*
 * On the UI thread, cancels any pending stop timer, replaces the existing WebView with one loading
 * the page, then schedules its destruction after 30 seconds.
 */
package com.belnovio.p2pplayer;

final class LoadPageTask implements Runnable {
   final WebViewProxySource owner;
   final String url;

   LoadPageTask(WebViewProxySource owner, String url) {
      this.owner = owner;
      this.url = url;
   }

   @Override
   public final void run() {
      owner.handler.removeCallbacks(owner.stopTask);
      owner.stopWebView();
      owner.loadPage(url);
      owner.handler.postDelayed(owner.stopTask, 30000);
   }
}
