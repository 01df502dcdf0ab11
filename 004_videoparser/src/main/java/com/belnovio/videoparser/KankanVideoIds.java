package com.belnovio.videoparser;

/**
 * The movie id and sub-movie id read from a Kankan page.
 */
final class KankanVideoIds {
	public String vid;
	public String subVid;

	final KankanParser owner;
	KankanVideoIds(KankanParser owner)
	{
		this.owner = owner;
	}
}
