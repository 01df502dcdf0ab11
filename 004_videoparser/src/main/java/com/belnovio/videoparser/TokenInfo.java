package com.belnovio.videoparser;

/**
 * The play token a video host answers with.
 */
final class TokenInfo {
	public String token;
	public String playKey;
	public String sessionId;

	final AcfunVideoParser owner;
	TokenInfo(AcfunVideoParser owner)
	{
		this.owner = owner;
	}
}
