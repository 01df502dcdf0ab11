package com.belnovio.videoparser;

/**
 * The fields of a Hunan TV page's window.VIDEOINFO, and the page itself.
 */
final class VideoInfo {
	public String type;
	public String year;
	public String site;
	public String path;
	public String vid;
	public String cid;
	public String playerTid;
	public String playerCid;
	public String playerFid;
	public String definition;
	public String code;
	public String file;
	public String limitRate;
	public String nextUrl;
	public String pageUrl;

	final HunanTvParser owner;
	VideoInfo(HunanTvParser owner)
	{
		this.owner = owner;
	}
}
