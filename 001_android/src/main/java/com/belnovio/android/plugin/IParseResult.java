/*
 * Read-only view of one parsed video: its definition, playable URL and parse time.
 */
package com.belnovio.android.plugin;

import com.belnovio.android.model.VideoDefinition;

/**
 * <p>Description: video parser parse result</p>
 */
public interface IParseResult {
	public VideoDefinition getDefine();
	public String getVideoUrl();
	public long getParseDuration();
}
