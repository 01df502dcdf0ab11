/*
 * Holds a video parse result: the url given at construction, an optional definition, and the parse
 * duration, which reads -1 until setParsDuration is called.
 */
package com.belnovio.android.plugin;

import com.belnovio.android.model.VideoDefinition;

public class ParseResultImp implements IParseResult {
	private long mParserDur = -1;
	private VideoDefinition mVideoDefine;
	private String mVideoUrl;
	public ParseResultImp(String resUrl){
		mVideoUrl = resUrl;
	}
	@Override
	public String getVideoUrl() {
		return mVideoUrl;
	}
	@Override
	public long getParseDuration() {
		return mParserDur;
	}
	public void setParsDuration(long dur){
		mParserDur = dur;
	}
	public void setVideoDefinition(VideoDefinition def){
		mVideoDefine = def;
	}
	@Override
	public VideoDefinition getDefine() {
		return mVideoDefine;
	}
}
