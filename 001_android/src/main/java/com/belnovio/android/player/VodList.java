/*
 * Holds one segment's url with its start and duration values, as filled by the native lookup.
 */
package com.belnovio.android.player;

public class VodList {
	public String url;
	public double i_duration;
	public double i_start;

	public VodList() {

	}

	public VodList(String url,double start,double duration) {
		this.url = url;
		this.i_start = start;
		this.i_duration = duration;
	}
}
