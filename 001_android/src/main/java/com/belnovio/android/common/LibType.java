/*
 * Library variant constants, with Unknown first at ordinal zero.
 */
package com.belnovio.android.common;

public enum LibType {
	Unknown,
	Libv7aneon,
	Libv7avfpv3,
	Libv7a,
	Libv6vfp,
	Libv6,
	Libv5tevfp,
	Libv5te
}
