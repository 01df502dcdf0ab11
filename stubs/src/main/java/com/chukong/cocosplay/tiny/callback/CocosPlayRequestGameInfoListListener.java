package com.chukong.cocosplay.tiny.callback;

import java.util.List;

/** Stand-in for the Cocos Play game engine SDK (see CocosPlayTiny.requestGameInfoList): the game list's answer. */
public interface CocosPlayRequestGameInfoListListener {
	/** gameInfoList holds CocosPlayGameInfo items. */
	void onSuccessOfRequestGameInfoList(List gameInfoList);

	void onFailureOfRequestGameInfoList();
}
