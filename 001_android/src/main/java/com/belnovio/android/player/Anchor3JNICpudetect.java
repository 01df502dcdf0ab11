package com.belnovio.android.player;

/**
 * Bridge to the native CPU detection: the device CPU's architecture ("7" for ARMv7), family,
 * processor line and floating point features, which choose the player core's library build.
 */
public class Anchor3JNICpudetect {
	public native String getCPUArch();
	public native String getCPUFamily();
	public native String getCPUProcessor();
	public native boolean isSupportNeon();
	public native boolean isSupportVFP();
	public native boolean isSupportVFPV3();
}
