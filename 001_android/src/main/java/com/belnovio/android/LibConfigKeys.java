package com.belnovio.android;

/**
 * The setting names under which the installed versions of downloadable libraries are kept, as
 * BaseConst.CONFIG_LUALIB_VERSION ("mlua_version") is for the Lua library.
 */
public class LibConfigKeys {
	public static String getKey(String libName) {
		return libName + "_version";
	}

	/** The names follow from the library names, so there is nothing to bring up to date. */
	public static void sync() {
	}
}
