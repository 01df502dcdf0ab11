package com.belnovio.videoparser;

import android.util.Base64;

import com.belnovio.android.common.ErrorCode;
import com.belnovio.android.plugin.ParserException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with the given key, the cipher text in base64.
 */
final class CryptoUtil {
	static String encrypt(String text, String key) {
		return Base64.encodeToString(run(Cipher.ENCRYPT_MODE, text.getBytes(), key), Base64.NO_WRAP);
	}

	static String decrypt(String base64, String key) {
		return new String(run(Cipher.DECRYPT_MODE, Base64.decode(base64, Base64.DEFAULT), key));
	}

	private static byte[] run(int mode, byte[] data, String key) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(key.getBytes(), "AES"));
			return cipher.doFinal(data);
		} catch (Exception e) {
			throw new ParserException(ErrorCode.kJavaException, "crypto: " + e.getMessage());
		}
	}
}
