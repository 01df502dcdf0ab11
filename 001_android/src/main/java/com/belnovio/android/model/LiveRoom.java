/*
 * Plain data holder for one live room; it has no behavior.
 */
package com.belnovio.android.model;

public class LiveRoom {
	public int type;
	public String posterImage;
	public int audienceNum;
	public long roomId;
	public String starName;

}
