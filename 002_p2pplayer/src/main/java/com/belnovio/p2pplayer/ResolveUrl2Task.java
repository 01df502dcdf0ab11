package com.belnovio.p2pplayer;

/*package-private*/final class ResolveUrl2Task implements Runnable {
	final VstLiveSource owner;
	final String sourceUrl;

	ResolveUrl2Task(VstLiveSource owner, String url) {
		this.owner = owner;
		this.sourceUrl = url;
	}

	@Override
	public final void run() {
		owner.resolveUrl2(sourceUrl);
	}
}
