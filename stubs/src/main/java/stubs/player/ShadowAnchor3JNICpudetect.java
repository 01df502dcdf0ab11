/*
 * Stand-in for the native CPU detection behind com.belnovio.android.player.Anchor3JNICpudetect, which
 * the JVM can't load: a Robolectric shadow (robolectric.properties) that describes the CPU of the
 * device Robolectric emulates, from its first ABI (Build.SUPPORTED_ABIS): "armeabi-v7a" is an ARMv7
 * with VFPv3 and NEON, "armeabi" an ARMv5TE, "arm64-v8a" an ARMv8.
 */
package stubs.player;

import android.os.Build;

import com.belnovio.android.player.Anchor3JNICpudetect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Anchor3JNICpudetect.class)
public class ShadowAnchor3JNICpudetect {
	private static String abi() {
		return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : Build.CPU_ABI;
	}

	private static int armVersion() {
		String abi = abi();
		return abi.startsWith("arm64") ? 8 : abi.equals("armeabi-v7a") ? 7 : abi.equals("armeabi") ? 5 : 0;
	}

	@Implementation
	protected String getCPUArch() {
		return armVersion() > 0 ? String.valueOf(armVersion()) : abi();
	}

	@Implementation
	protected String getCPUFamily() {
		return armVersion() > 0 ? "ARM" : abi().startsWith("x86") ? "X86" : abi().toUpperCase();
	}

	@Implementation
	protected String getCPUProcessor() {
		return armVersion() > 0 ? "ARMv" + armVersion() + " Processor (v" + armVersion() + "l)" : abi();
	}

	@Implementation
	protected boolean isSupportNeon() {
		return armVersion() >= 7;
	}

	@Implementation
	protected boolean isSupportVFP() {
		return armVersion() >= 6;
	}

	@Implementation
	protected boolean isSupportVFPV3() {
		return armVersion() >= 7;
	}
}
