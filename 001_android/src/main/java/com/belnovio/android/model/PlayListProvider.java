package com.belnovio.android.model;

/**
 * Items a player steps through: the next and previous item move the current position.
 */
public interface PlayListProvider {
	public PlayItem getItem(int pos);

	public void setCurrentPos(int pos);

	public PlayItem getNext();

	public PlayItem getPreview();
}
