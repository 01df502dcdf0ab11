/*
 * Parses a byte buffer holding JSON into a list of subtitle tracks, each with an index and a
 * language. getSubtitleTracks decodes the text, expects an object with a subtitletracks array and
 * converts each element through parseJsonString.
 */
package com.belnovio.android.player;

import android.text.TextUtils;

import com.belnovio.android.util.Utility;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubtitleTrack {
	public int    index;
	public String language;

	/**
	 * Returns null for null or empty bytes, for empty text, for text that is not a JSON object,
	 * and for an object without the array, because getJSONArray throws there and the catch
	 * swallows it. If a later element fails, the tracks parsed before it are returned.
	 */
	public static ArrayList<SubtitleTrack> getSubtitleTracks(byte[] data){
		if (data == null || data.length == 0)
			return null;
		
		String trackInfo = Utility.bytesToString(data);
		if (TextUtils.isEmpty(trackInfo))
			return null;
		
		ArrayList<SubtitleTrack> subtitleTracks = null;
		try{
			Object obj = Utility.parseJSONObject(trackInfo);
			if (obj == null || !(obj instanceof JSONObject))
				return subtitleTracks;
			
			JSONObject jsonObj = (JSONObject)obj;
			JSONArray  subtitletracks = jsonObj.getJSONArray("subtitletracks");
			if (subtitletracks != null)
			{
				subtitleTracks = new ArrayList<SubtitleTrack>();
				for (int i = 0; i < subtitletracks.length(); i++)
				{
					JSONObject item = subtitletracks.getJSONObject(i);
					SubtitleTrack track = parseJsonString(item);
					if (track != null)
						subtitleTracks.add(track);
				}
			}
			
		}catch(JSONException ex){
		} catch (Exception e){
		}
		return subtitleTracks;
	}

	/**
	 * A missing key keeps the default, index 0 or language null. A value that cannot be read as
	 * the expected type ends parsing there, but the track is still returned.
	 */
	private static SubtitleTrack parseJsonString(JSONObject jsonObject){
		SubtitleTrack track = null;
		if (jsonObject != null){
			track = new SubtitleTrack();
			try{
				if (jsonObject.has("index")){
					track.index = jsonObject.getInt("index");
				}
				if (jsonObject.has("language"))
					track.language = jsonObject.getString("language");
			} catch (JSONException e){

			}
		}
		return track;
	}
}
