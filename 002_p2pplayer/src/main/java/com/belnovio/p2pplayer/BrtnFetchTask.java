package com.belnovio.p2pplayer;

/*package-private*/final class BrtnFetchTask implements Runnable {
	final BrtnPlayer owner;
	final String channelUrl;

	BrtnFetchTask(BrtnPlayer owner, String url) {
		this.owner = owner;
		this.channelUrl = url;
	}

	@Override
	public final void run() {
		owner.resolveChannel(channelUrl);
	}
}
