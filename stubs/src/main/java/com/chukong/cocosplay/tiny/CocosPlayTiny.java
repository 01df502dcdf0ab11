package com.chukong.cocosplay.tiny;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;

import com.chukong.cocosplay.tiny.callback.CocosPlayRequestGameInfoListListener;
import com.chukong.cocosplay.tiny.callback.OnCocosPlaySDKDownloadListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Cocos Play game engine SDK (the engine and its game server can't be had).
 *
 * The game list is the file games.txt (GAME_LIST) in the root path given to init(): UTF-8 text, one
 * game a line, four fields separated by tabs: game key, game name, orientation (0 portrait, 1
 * landscape) and mode (TRY_FOR_2X or FULL_FOR_2X); blank lines and lines that start with # are
 * skipped. A missing or unreadable file fails the request.
 *
 * runGame runs no engine: it records the game it was asked to run, which tests read with
 * getRunningGame(); endRunningGame() ends it as a player would, through the listeners set here.
 * downloadGame fetches nothing: it makes the game's folder under the root path.
 */
public class CocosPlayTiny {
	public static final String GAME_LIST = "games.txt";

	/** Told when a trial game (TRY_FOR_2X) comes to its end. */
	public interface DemoGameEndedListener {
		void onDemoGameEnded(String gameKey);
	}

	/** Told when the player leaves a full game. */
	public interface OnGameExitListener {
		void onGameExit(String gameKey);
	}

	/** Told when runGame can't load the game: the SDK is not initialised or the key is not in the list. */
	public interface OnLoadingGameFailedListener {
		void onLoadingGameFailed(String gameKey);
	}

	// The stand-in downloads no game and runs on any device, so it has nothing to tell these four;
	// they are taken so that the hall can set them.
	public interface AnalyseDownloadListener {
	}

	public interface OnDownloadCancelListener {
	}

	public interface OnDownloadInMobileNetworkListener {
	}

	public interface OnIncompatibleListener {
	}

	private static volatile String rootPath;
	private static volatile boolean initialised;
	private static volatile CocosPlayGameInfo runningGame;
	private static DemoGameEndedListener demoGameEndedListener;
	private static OnGameExitListener gameExitListener;
	private static OnLoadingGameFailedListener loadingGameFailedListener;

	public static void init(Context app, String appId, String rootPath) {
		CocosPlayTiny.rootPath = rootPath;
	}

	/** The stand-in runs games in no process of their own. */
	public static boolean isCocosPlayProcess(Context context) {
		return false;
	}

	/** Gets the engine into the root path: the stand-in's engine is built in, so it only makes the folder. */
	public static void downloadSDK(OnCocosPlaySDKDownloadListener listener) {
		String path = rootPath;
		listener.onStart(path);
		File dir = path == null ? null : new File(path);
		if (dir != null && (dir.isDirectory() || dir.mkdirs()))
			listener.onSuccess(path);
		else
			listener.onFailed("no root path: " + path);
	}

	public static void initCocosPlaySDK(Context context) {
		initialised = true;
	}

	/** Answers, on the calling thread, with games start to start + count - 1 of the list. */
	public static void requestGameInfoList(int start, int count, CocosPlayRequestGameInfoListListener listener) {
		List<CocosPlayGameInfo> games = readGameList();
		if (games == null || start < 0 || count < 0) {
			listener.onFailureOfRequestGameInfoList();
			return;
		}
		int from = Math.min(start, games.size());
		int to = count > games.size() - from ? games.size() : from + count;
		listener.onSuccessOfRequestGameInfoList(new ArrayList<CocosPlayGameInfo>(games.subList(from, to)));
	}

	static List<CocosPlayGameInfo> readGameList() {
		if (rootPath == null)
			return null;
		List<CocosPlayGameInfo> games = new ArrayList<CocosPlayGameInfo>();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					new FileInputStream(new File(rootPath, GAME_LIST)), "UTF-8"));
			try {
				for (String line; (line = reader.readLine()) != null;) {
					if (line.trim().length() == 0 || line.startsWith("#"))
						continue;
					String[] fields = line.split("\t");
					CocosPlayGameInfo game = new CocosPlayGameInfo();
					game.mGameKey = fields[0];
					game.mGameName = fields[1];
					game.mOrientation = Integer.parseInt(fields[2].trim());
					game.mGameMode = CocosPlayGameModeEnum.valueOf(fields[3].trim());
					games.add(game);
				}
			} finally {
				reader.close();
			}
		} catch (Exception e) {
			return null;
		}
		return games;
	}

	/** Runs the game of that key: records it as the running game (the loading background is not shown). */
	public static void runGame(Activity activity, String gameKey, Drawable loadingBg) {
		CocosPlayGameInfo game = findGame(gameKey);
		if (game != null) {
			runningGame = game;
			return;
		}
		OnLoadingGameFailedListener listener = loadingGameFailedListener;
		if (listener != null)
			listener.onLoadingGameFailed(gameKey);
	}

	/** Downloads a game so that it starts at once: the stand-in makes the game's folder in the root path. */
	public static boolean downloadGame(String gameKey) {
		CocosPlayGameInfo game = findGame(gameKey);
		File dir = new File(rootPath, gameKey);
		return game != null && (dir.isDirectory() || dir.mkdirs());
	}

	/** The listed game of that key, or null (also before initCocosPlaySDK). */
	private static CocosPlayGameInfo findGame(String gameKey) {
		List<CocosPlayGameInfo> games = initialised ? readGameList() : null;
		if (games != null)
			for (CocosPlayGameInfo game : games)
				if (game.mGameKey.equals(gameKey))
					return game;
		return null;
	}

	/** For tests: the game runGame last started and that has not ended, or null. */
	public static CocosPlayGameInfo getRunningGame() {
		return runningGame;
	}

	/**
	 * For tests: the running game ends as a player ends it: a trial comes to its end
	 * (DemoGameEndedListener), a full game is left (OnGameExitListener).
	 */
	public static void endRunningGame() {
		CocosPlayGameInfo game = runningGame;
		runningGame = null;
		if (game == null)
			return;
		if (game.mGameMode == CocosPlayGameModeEnum.TRY_FOR_2X) {
			if (demoGameEndedListener != null)
				demoGameEndedListener.onDemoGameEnded(game.mGameKey);
		} else if (gameExitListener != null) {
			gameExitListener.onGameExit(game.mGameKey);
		}
	}

	/** Releases the engine: the running game ends without telling anyone and the listeners are dropped. */
	public static void destroy() {
		initialised = false;
		runningGame = null;
		demoGameEndedListener = null;
		gameExitListener = null;
		loadingGameFailedListener = null;
	}

	// The engine's pause, resume and loading-screen options have no engine to act on in the stand-in.
	public static void pause() {
	}

	public static void resume() {
	}

	public static void setLoadingMusicPlayEnabled(String gameKey, boolean enabled, String musicPath) {
	}

	public static void setLoadingBgShowEnabled(String gameKey, boolean enabled) {
	}

	public static void setAutoAddShortcutEnabled(boolean enabled) {
	}

	public static void setNetworkStatusPromptEnabled(boolean enabled) {
	}

	public static void setDemoGameEndedListener(DemoGameEndedListener listener) {
		demoGameEndedListener = listener;
	}

	public static void setOnGameExitListener(OnGameExitListener listener) {
		gameExitListener = listener;
	}

	public static void setOnLoadingGameFailedListener(OnLoadingGameFailedListener listener) {
		loadingGameFailedListener = listener;
	}

	public static void setAnalyseDownloadListener(AnalyseDownloadListener listener) {
	}

	public static void setOnDownloadCancelListener(OnDownloadCancelListener listener) {
	}

	public static void setOnDownloadInMobileNetworkListener(OnDownloadInMobileNetworkListener listener) {
	}

	public static void setOnIncompatibleListener(OnIncompatibleListener listener) {
	}
}
