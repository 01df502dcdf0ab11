package com.belnovio.videoparser;

import java.util.List;

/**
 * A Kankan CDN answer: its servers, its check params and the gcid asked for.
 */
final class CdnInfo {
	public List<KankanCdnServer> servers;
	public CheckParams checkParams;
	public String gcid;

	final KankanParser owner;
	CdnInfo(KankanParser owner)
	{
		this.owner = owner;
	}
}
