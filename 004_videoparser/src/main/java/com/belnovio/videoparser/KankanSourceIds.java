package com.belnovio.videoparser;

public final class KankanSourceIds {
	public String mainGcid;
	public String backupGcid;
	
	final KankanParser owner;
	/**
	 * Gcids start as "", so an empty string means not found and is never null.
	 */
	public KankanSourceIds(KankanParser owner)
	{
		this.owner = owner;
		this.mainGcid = "";
		this.backupGcid = "";
	}
}
