/*
 * Wraps a native Lua interpreter that is reached through an int handle, where 0 means no engine is
 * open. globalInitial must load the native library first; until it succeeds, open and addPkg
 * return false. getCurrent hands each thread its own engine, opening it on first use and keeping
 * it in a ThreadLocal, and tryRemoveCurrent closes it and drops it. The run methods load code,
 * call it with pcall when loading succeeds, and then read back the native result string through
 * getResult.
 */
package com.belnovio.android.util;

import com.belnovio.android.plugin.LuaLibManager;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class LuaEngine {
	/**
	 * Names of packages whose zip was added through addZip. It is only touched inside the
	 * synchronized addPkg, so each name is recorded at most once.
	 */
	private static final List<String> kLoadedPkg = new ArrayList<String>();
	private static boolean _nativeLibLoaded = false;
	private static ThreadLocal<LuaEngine> _localThreadData = new ThreadLocal<LuaEngine>();
	private int mLuaHandler = 0;
	
	/**
	 * Only a successful load is cached. A false return or an UnsatisfiedLinkError leaves the flag
	 * false, so a later call tries to load again.
	 */
	public synchronized static boolean globalInitial() {
		if(!LuaEngine._nativeLibLoaded) {
			try {
				LuaEngine._nativeLibLoaded = LuaLibManager.loadLib();
			}catch(UnsatisfiedLinkError e) {
				LuaEngine._nativeLibLoaded = false;
			}
		}
		return LuaEngine._nativeLibLoaded;
	}
	
	/**
	 * When open fails, null is returned and nothing is stored, so the next call on the same thread
	 * tries again.
	 */
	public synchronized static LuaEngine getCurrent() {
		LuaEngine engine = _localThreadData.get();
		if(engine == null) {
			engine = new LuaEngine();
			if(engine.open()) {
				_localThreadData.set(engine);
			}else {
				engine = null;
			}
		}
		return engine;
	}
	
	public synchronized static void tryRemoveCurrent() {
		LuaEngine engine = _localThreadData.get();
		if(engine != null) {
			engine.close();
			_localThreadData.remove();
		}
	}
	
	private static boolean preLoadCheck() {
		return LuaEngine._nativeLibLoaded;
	}
	
	public boolean isOpened() {
		return mLuaHandler != 0;
	}
	
	/**
	 * openEngine signals failure by returning 0, which isOpened then reports as false.
	 */
	public boolean open() {
		boolean bRet = false;
		if(!LuaEngine.preLoadCheck()) {
			bRet = false;
		}else {
			mLuaHandler = openEngine();
			bRet = this.isOpened();
		}
		return bRet;
	}
	
	/**
	 * Resetting the handle to 0 means an explicit close followed by finalize calls closeEngine
	 * only once.
	 */
	public void close() {
		if(mLuaHandler != 0) {
			closeEngine(mLuaHandler);
			mLuaHandler = 0;
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		this.close();
		super.finalize();
	}
	
	/* Lua return status code */
	public final static int LUA_OK = 0;
	public final static int LUA_YIELD = 1;
	public final static int LUA_ERRRUN = 2;
	public final static int LUA_ERRSYNTAX = 3;
	public final static int LUA_ERRMEM = 4;
	public final static int LUA_ERRERR = 5;
	
	public class RunResult {
		/**
		 * These defaults stay in place when execInputStream is given a null stream.
		 */
		public int status = LUA_ERRERR;
		public String result = "";
		public boolean ok() {
			return status == LuaEngine.LUA_OK;
		}
	}
	
	public RunResult eval(String script) {
		
		if(!this.isOpened()) {
			throw new IllegalStateException("must open engine first.");
		}
		RunResult ret = new RunResult();
		// getBytes uses the platform default charset.
		byte[] data = script.getBytes();
		ret.status = loadBuffer(mLuaHandler, data, 0, data.length);
		// pcall runs only after a clean load. Otherwise the load status, for example LUA_ERRSYNTAX
		// (3), is what gets returned.
		if(ret.status == LUA_OK) {	// success
			ret.status = pcall(mLuaHandler);
		}
		// 得到当前调用栈结果
		ret.result = LuaEngine.getResult(mLuaHandler);
		return ret;
	}
	
	public RunResult callFunction(String funcName, String params)
	{
		if(!this.isOpened()) {
			throw new IllegalStateException("must open engine first.");
		}
		RunResult ret = new RunResult();
		ret.status = pcallFunction(mLuaHandler, funcName, params);
		ret.result = LuaEngine.getResult(mLuaHandler);
		
		return ret;
	}
	
	/**
	 * Loads the code without running it and returns the raw status code.
	 */
	public int loadStream(InputStream luaCode, String codeName)
	{
		if(!this.isOpened()) {
			throw new IllegalStateException("must open engine first.");
		}
		
		return loadInputStream(mLuaHandler, luaCode, codeName);
	}
	
	public RunResult execInputStream(InputStream luaCode, String codeName) {
		if(!this.isOpened()) {
			throw new IllegalStateException("must open engine first.");
		}
		RunResult ret = new RunResult();
		// A null stream makes no native call and returns status LUA_ERRERR (5) with an empty
		// result.
		if(luaCode != null) {
			ret.status = loadInputStream(mLuaHandler, luaCode, codeName);
			if(ret.status == LUA_OK) {	// success
				ret.status = pcall(mLuaHandler);
			}
			// 得到当前调用栈结果
			ret.result = LuaEngine.getResult(mLuaHandler);
		}
		return ret;
	}
	
	public RunResult execFile(File scriptFile) {
		if(!this.isOpened()) {
			throw new IllegalStateException("must open engine first.");
		}
		RunResult ret = new RunResult();
		// No separate pcall is made here, so the status is whatever doFile returns.
		ret.status = doFile(mLuaHandler, scriptFile.getAbsolutePath());
		// 得到当前调用栈结果
		ret.result = LuaEngine.getResult(mLuaHandler);
		return ret;
	}
	
	public native static void initCrashReport(String path);
	
	public native static int loadInputStream(int handler, Object luascript, String codename);
	private native static int loadBuffer(int handler, byte[] data, int offset, int length);
	
	/* Path functions */
	public synchronized static boolean addPkg(String pkgName, String pkgPath) {
		boolean bRet = false;
		if(!LuaEngine.preLoadCheck()) {
			bRet = false;
		}else if(!kLoadedPkg.contains(pkgName)) {
			bRet = addZip(pkgPath);
			if(bRet) {
				kLoadedPkg.add(pkgName);
			}
		}else {
			bRet = true;
		}
		return bRet;
	}
	public native static boolean addZip(String fullPath);
	public native static void removeZip(String fullPath);
	
	private native static int openEngine();
	private native static void closeEngine(int handler);
	private native static int pcall(int handler);
	private native static int pcallFunction(int handler, String funcName, String params);
	
	private native static String getResult(int handler);
	private native static int doFile(int handler, String scriptPath);
	

}
