package com.belnovio.p2pplayer;

final class ProxyResolveTask implements Runnable {
    ProxyResolveTask(HdpProxyResolver owner, String url) {
        this.owner = owner;
        this.url = url;
    }

    final HdpProxyResolver owner;
    final String url;

    @Override
    public final void run() {
        try {
            // Strip the "moli-proxy-hdp://" prefix
            owner.resolve(url.substring(17));
            owner.publish();
        } catch (Throwable e) {
            owner.url = "error://Throwable";
        }
    }
}
