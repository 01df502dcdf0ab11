/*
 * Cancels the pending 30-second stop timer and destroys the owner's WebView immediately; posted
 * when the source stops.
 */
package com.belnovio.p2pplayer;

final class StopTask implements Runnable {
   final WebViewProxySource owner;

   StopTask(WebViewProxySource owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      owner.handler.removeCallbacks(owner.stopTask);
      owner.stopWebView();
   }
}
