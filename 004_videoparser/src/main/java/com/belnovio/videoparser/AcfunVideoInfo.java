package com.belnovio.videoparser;

/**
 * What an Acfun video page and its getVideo answer tell: stream URLs by definition, or the
 * outside site that hosts the video.
 */
final class AcfunVideoInfo {
	public String videoId;
	public String sdUrl;
	public String hdUrl;
	public String hd2Url;
	public String url720p;
	public String sourceId;
	public String sourceType;
	public String sourceUrl;
	public String player;

	final AcfunVideoParser owner;
	AcfunVideoInfo(AcfunVideoParser owner)
	{
		this.owner = owner;
	}
}
