package com.chukong.cocosplay.tiny;

/** Stand-in for the Cocos Play game engine SDK (see CocosPlayTiny): one game of the game list. */
public class CocosPlayGameInfo {
	public String mGameKey;
	public String mGameName;
	/** 0 portrait, else landscape. */
	public int mOrientation;
	public CocosPlayGameModeEnum mGameMode;
}
