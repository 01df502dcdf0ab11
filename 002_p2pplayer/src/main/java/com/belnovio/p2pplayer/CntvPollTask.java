package com.belnovio.p2pplayer;

/**
 * Asks the core again every 300 ms until the channel is ready.
 */
/*package-private*/final class CntvPollTask implements Runnable {
	final CntvPlayer owner;

	CntvPollTask(CntvPlayer owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		if (!owner.isReady() && CntvPlayer.handler != null)
			CntvPlayer.handler.postDelayed(this, 300);
	}
}
