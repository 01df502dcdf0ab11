/*
 * Destroys the owner's WebView when the delayed timer scheduled by LoadPageTask fires.
 */
package com.belnovio.p2pplayer;

final class StopWebViewTask implements Runnable {
   final WebViewProxySource owner;

   StopWebViewTask(WebViewProxySource owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      owner.stopWebView();
   }
}
