/*
 * Stand-in for the native Lua engine libmlua behind com.belnovio.android.util.LuaEngine's native
 * methods, which the JVM can't load. A Robolectric shadow (robolectric.properties) that hands on to
 * luaj (org.luaj:luaj-jse): each handle is one luaj Globals; a chunk that is loaded waits for
 * pcall; the result is the last call's first value as text, or its error message. Lua packages
 * added with addZip are searched by require before the file system.
 */
package stubs.lua;

import com.belnovio.android.util.LuaEngine;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.ResourceFinder;
import org.luaj.vm2.lib.jse.JsePlatform;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LuaEngine.class)
public class ShadowLuaEngine {
	private static final Map<Integer, State> engines = new HashMap<Integer, State>();
	private static final List<String> zips = new CopyOnWriteArrayList<String>();
	private static int lastHandle = 0;

	private static class State {
		final Globals globals = JsePlatform.standardGlobals();
		LuaValue loaded;
		String result = "";
	}

	@Implementation
	protected static void initCrashReport(String path) {
	}

	@Implementation
	protected static synchronized int openEngine() {
		State state = new State();
		final ResourceFinder files = state.globals.finder;
		state.globals.finder = new ResourceFinder() {
			public InputStream findResource(String name) {
				for (String zip : zips) {
					try (ZipFile file = new ZipFile(zip)) {
						ZipEntry entry = file.getEntry(name);
						if (entry != null)
							return new ByteArrayInputStream(file.getInputStream(entry).readAllBytes());
					} catch (IOException e) {
					}
				}
				return files.findResource(name);
			}
		};
		engines.put(++lastHandle, state);
		return lastHandle;
	}

	@Implementation
	protected static synchronized void closeEngine(int handler) {
		engines.remove(handler);
	}

	private static synchronized State state(int handler) {
		return engines.get(handler);
	}

	@Implementation
	protected static int loadInputStream(int handler, Object luascript, String codename) {
		State state = state(handler);
		try {
			state.loaded = state.globals.load((InputStream) luascript, codename, "bt", state.globals);
			state.result = "";
			return LuaEngine.LUA_OK;
		} catch (LuaError e) {
			state.result = e.getMessage();
			return LuaEngine.LUA_ERRSYNTAX;
		}
	}

	@Implementation
	protected static int loadBuffer(int handler, byte[] data, int offset, int length) {
		return loadInputStream(handler, new ByteArrayInputStream(data, offset, length), "buffer");
	}

	@Implementation
	protected static int pcall(int handler) {
		State state = state(handler);
		return call(state, state.loaded, LuaValue.NONE);
	}

	@Implementation
	protected static int pcallFunction(int handler, String funcName, String params) {
		State state = state(handler);
		return call(state, state.globals.get(funcName), LuaValue.valueOf(params));
	}

	@Implementation
	protected static int doFile(int handler, String scriptPath) {
		try (InputStream in = new FileInputStream(scriptPath)) {
			int status = loadInputStream(handler, in, "@" + scriptPath);
			return status == LuaEngine.LUA_OK ? pcall(handler) : status;
		} catch (IOException e) {
			state(handler).result = e.getMessage();
			return LuaEngine.LUA_ERRERR;
		}
	}

	private static int call(State state, LuaValue function, Varargs args) {
		try {
			Varargs values = function.invoke(args);
			state.result = values.narg() == 0 || values.arg1().isnil() ? "" : values.arg1().tojstring();
			return LuaEngine.LUA_OK;
		} catch (LuaError e) {
			state.result = e.getMessage();
			return LuaEngine.LUA_ERRRUN;
		}
	}

	@Implementation
	protected static String getResult(int handler) {
		return state(handler).result;
	}

	@Implementation
	protected static boolean addZip(String fullPath) {
		try (ZipFile file = new ZipFile(fullPath)) {
			zips.add(fullPath);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Implementation
	protected static void removeZip(String fullPath) {
		zips.remove(fullPath);
	}
}
