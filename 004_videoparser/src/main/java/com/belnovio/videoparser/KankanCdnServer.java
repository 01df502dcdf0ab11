package com.belnovio.videoparser;

/**
 * One cdnlist1 entry. A field missing from the JSON stays null.
 */
final class KankanCdnServer {
	public String ip;
	public String port;
	public String path;
	
	final KankanParser owner;
	KankanCdnServer(KankanParser owner)
	{
		this.owner = owner;
	}
}
