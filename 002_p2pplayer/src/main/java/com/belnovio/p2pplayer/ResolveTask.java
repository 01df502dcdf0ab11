package com.belnovio.p2pplayer;

import com.belnovio.android.net.util.HttpRequest;

/**
 * Runs the same lookup as the task in PptvSource.startChannel against the owner's fields.
 * owner.channelId must be set before run, and it is overwritten for video ids. Completion is
 * delivered to owner.onComplete.
 */
final class ResolveTask implements Runnable {
	final PptvSource owner;
	ResolveTask(PptvSource p)
	{
		owner = p;
	}
	@Override
	public final void run() {
		boolean isVId = false;
		try
		{
			Integer.parseInt(owner.channelId);
			isVId = true;
		}
		catch(NumberFormatException e)
		{
			
		}
		catch(Exception e)
		{
			
		}
		if(isVId == true)
		{
			String vidInfo = HttpRequest.httpRequestString("http://web-play.pptv.com/web-m3u8-" + owner.channelId + ".m3u8");
			if(vidInfo != null && vidInfo.indexOf("http://") >= 0)
			{
				String vidStr = NativeLibLoader.extractBetween(vidInfo, "http://", ".m3u8");
				String segment = PptvSource.lastSegment(vidStr);
				if(segment != null)
				{
					owner.channelId = segment.substring(1);
				}
			}
			owner.parseInfo.sourceType = "pptv_vid";
		}
		else
		{
			owner.parseInfo.sourceType = "pptv_live_api";
		}
		String htmlInfo = HttpRequest.httpRequestString("http://m.pptv.com/show/h1G4Np4EdLIVkics.html");
		if(htmlInfo != null && htmlInfo.indexOf("\"kk\":\"") >= 0)
		{
			owner.token = NativeLibLoader.extractBetween(htmlInfo, "\"kk\":\"", "\"");
		}
		HttpRequest.asyncRequest("http://jump.synacast.com/live2/" + owner.channelId, null,owner);
	}
}
