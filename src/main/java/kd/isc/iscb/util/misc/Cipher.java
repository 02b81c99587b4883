package kd.isc.iscb.util.misc;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kd.isc.iscb.util.except.IscBizException;

/**
 * 对称加解密（AES/CBC/PKCS5Padding），用于与集成代理（EAS、苍穹等）之间传递参数。
 * 密钥由密钥串的 SHA-256 前 16 字节导出；密文为“随机 IV + 密文”的 URL 安全 Base64（无填充），可直接放入 URL。
 */
public final class Cipher {

	/** 未设置密码时使用的默认密钥串 */
	public static final String DEFAULT_KEY = "kd.isc.iscb.default.cipher.key";

	private static final String ALGORITHM = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;
	private static final SecureRandom RANDOM = new SecureRandom();

	private Cipher() {
	}

	public static String encrypt(String text) {
		return encrypt(text, DEFAULT_KEY);
	}

	public static String encrypt(String text, String key) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			RANDOM.nextBytes(iv);
			javax.crypto.Cipher c = javax.crypto.Cipher.getInstance(ALGORITHM);
			c.init(javax.crypto.Cipher.ENCRYPT_MODE, toKey(key), new IvParameterSpec(iv));
			byte[] body = c.doFinal(text.getBytes(StandardCharsets.UTF_8));
			byte[] all = new byte[iv.length + body.length];
			System.arraycopy(iv, 0, all, 0, iv.length);
			System.arraycopy(body, 0, all, iv.length, body.length);
			return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(all);
		} catch (GeneralSecurityException e) {
			throw new IscBizException("加密失败：" + e.getMessage(), e);
		}
	}

	public static String decrypt(String text) {
		return decrypt(text, DEFAULT_KEY);
	}

	public static String decrypt(String text, String key) {
		try {
			byte[] all = java.util.Base64.getUrlDecoder().decode(text.trim());
			if (all.length <= IV_LENGTH) {
				throw new IscBizException("密文不完整。");
			}
			javax.crypto.Cipher c = javax.crypto.Cipher.getInstance(ALGORITHM);
			c.init(javax.crypto.Cipher.DECRYPT_MODE, toKey(key),
					new IvParameterSpec(Arrays.copyOfRange(all, 0, IV_LENGTH)));
			byte[] body = c.doFinal(all, IV_LENGTH, all.length - IV_LENGTH);
			return new String(body, StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new IscBizException("解密失败：" + e.getMessage(), e);
		}
	}

	private static SecretKeySpec toKey(String key) throws GeneralSecurityException {
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
	}
}
