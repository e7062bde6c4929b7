package jp.valdefen.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {

	// Placeholder: the real key is not part of this source.
	private static final String KEY_PLACEHOLDER = "CRYPTO_KEY_PLACEHOLDER";

	public static String encryptMD5(String text) throws Exception {
		return toHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
	}

	// AES of the text, hex encoded; the same text always gives the same result.
	public static String encrypt(String text) throws Exception {
		byte[] key = MessageDigest.getInstance("MD5").digest(KEY_PLACEHOLDER.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		return toHex(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
	}

	public static String getGuestSeed() {
		byte[] seed = new byte[16];
		new SecureRandom().nextBytes(seed);
		return toHex(seed);
	}

	private static String toHex(byte[] bytes) {
		StringBuilder builder = new StringBuilder();
		for (byte b : bytes) {
			builder.append(String.format("%02x", b & 0xff));
		}
		return builder.toString();
	}
}
