package com.belnovio.videoparser;

/**
 * Kankan's jsCheckOutObj: the two values that key a play URL.
 */
final class CheckParams {
	public String param1;
	public String param2;

	final KankanParser owner;
	CheckParams(KankanParser owner)
	{
		this.owner = owner;
	}
}
