package com.belnovio.videoparser;

/**
 * A video on the Letv cloud: its owner's user id and the video id.
 */
final class LetvRequest {
	public String userId;
	public String videoId;

	LetvRequest(String userId, String videoId) {
		this.userId = userId;
		this.videoId = videoId;
	}
}
