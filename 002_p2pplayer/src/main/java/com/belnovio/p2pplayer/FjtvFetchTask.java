package com.belnovio.p2pplayer;

/*package-private*/final class FjtvFetchTask implements Runnable {
	final FjtvPlayer owner;
	final String channelUrl;

	FjtvFetchTask(FjtvPlayer owner, String url) {
		this.owner = owner;
		this.channelUrl = url;
	}

	@Override
	public final void run() {
		owner.resolveChannel(channelUrl);
	}
}
