package com.chukong.cocosplay.tiny;

/** Stand-in for the Cocos Play game engine SDK (see CocosPlayTiny): how a game may be played. */
public enum CocosPlayGameModeEnum {
	/** A trial: it ends by itself (DemoGameEndedListener). */
	TRY_FOR_2X,
	/** The full game. */
	FULL_FOR_2X
}
