package com.belnovio.videoparser;

import com.belnovio.android.model.VideoDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * An Acfun video's source on its host site, with the definitions asked for and the play token.
 */
final class VideoSource {
	public String sourceId;
	public String sourceType;
	public List<VideoDefinition> definitions = new ArrayList<VideoDefinition>();
	public boolean trial;
	public TokenInfo tokenInfo;
	public String playParam;

	final AcfunVideoParser owner;
	VideoSource(AcfunVideoParser owner)
	{
		this.owner = owner;
	}
}
