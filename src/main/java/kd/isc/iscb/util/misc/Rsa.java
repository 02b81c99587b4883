/*
 * Decrypts data with an RSA public key using raw modular exponentiation. The key string is split
 * into a modulus and an exponent, and the ciphertext is decoded from hex or Base64. It is then cut
 * into blocks the size of the modulus, and each block is raised to the exponent, stripped of its
 * padding and appended. The public decrypt turns any IscBizException from the block stage into an
 * empty string. A key that is not two comma-separated parts still throws, and non-numeric parts
 * throw NumberFormatException from BigInteger.
 */
package kd.isc.iscb.util.misc;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import kd.isc.iscb.util.except.IscBizException;

/**
 * RSA 公钥解密（验证用私钥加密的签名、许可等内容）。
 * <p>
 * 公钥为“模数,指数”（十进制）。密文为十六进制串（或 Base64），按模数的字节长度分块，
 * 每块 m = c^e mod n，去掉 PKCS#1 类型 1 填充（00 01 FF..FF 00）后按 UTF-8 拼接为明文。
 * 内容不是用对应私钥加密的（格式、长度或填充不对），解出的只会是乱码或空串，调用者比对后视为签名无效。
 */
public final class Rsa {

	private Rsa() {
	}

	public static String decrypt(String data, String publicKey) {
		String[] parts = publicKey.split(",");
		if (parts.length != 2) {
			throw new IscBizException("RSA公钥格式不正确。");
		}
		BigInteger n = new BigInteger(parts[0].trim());
		BigInteger e = new BigInteger(parts[1].trim());
		try {
			return decrypt(data, n, e);
		} catch (IscBizException ex) {
			return "";
		}
	}

	private static String decrypt(String data, BigInteger n, BigInteger e) {
		// The block size is the modulus bit length rounded up to whole bytes. For example, a
		// 1024-bit modulus gives (1024 + 7) / 8 = 128 bytes.
		int blockLength = (n.bitLength() + 7) / 8;
		byte[] cipher = decode(data.trim());
		// The ciphertext must be non-empty and a whole number of blocks. Otherwise it is rejected,
		// which the public method reports as an empty string.
		if (cipher.length == 0 || cipher.length % blockLength != 0) {
			throw new IscBizException("RSA密文长度不正确。");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(cipher.length);
		for (int i = 0; i < cipher.length; i += blockLength) {
			byte[] block = new byte[blockLength];
			System.arraycopy(cipher, i, block, 0, blockLength);
			BigInteger c = new BigInteger(1, block);
			// A block whose value is at or above the modulus is rejected rather than reduced.
			if (c.compareTo(n) >= 0) {
				throw new IscBizException("RSA密文不正确。");
			}
			// The result of modPow can be shorter than a block, because leading zeros are dropped,
			// or one byte longer, because of a sign byte. It is normalized to the block length
			// before the padding is read.
			byte[] m = unpad(toFixedBytes(c.modPow(e, n), blockLength));
			out.write(m, 0, m.length);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private static byte[] decode(String s) {
		// Text is treated as hex only if it is all hex digits and has an even length. Anything
		// else goes to the Base64 decoder.
		if (s.matches("[0-9a-fA-F]+") && s.length() % 2 == 0) {
			return kd.isc.iscb.util.dt.i.Hex.decode(s);
		}
		try {
			return java.util.Base64.getDecoder().decode(s);
		} catch (IllegalArgumentException ex) {
			throw new IscBizException("RSA密文格式不正确。", ex);
		}
	}

	private static byte[] toFixedBytes(BigInteger v, int length) {
		byte[] bs = v.toByteArray();
		if (bs.length == length) {
			return bs;
		}
		byte[] fixed = new byte[length];
		// A longer array drops its leading bytes, such as the sign byte toByteArray adds when the
		// top bit is set. A shorter one is left-padded with zeros.
		if (bs.length > length) {
			System.arraycopy(bs, bs.length - length, fixed, 0, length);
		} else {
			System.arraycopy(bs, 0, fixed, length - bs.length, bs.length);
		}
		return fixed;
	}

	/** 去掉 PKCS#1 类型 1 填充；没有填充时去掉前导零字节 */
	private static byte[] unpad(byte[] block) {
		int i = 0;
		// Type 1 padding is 00 01, then a run of FF bytes, then a 00 separator. A missing
		// separator rejects the block.
		if (block.length > 2 && block[0] == 0 && block[1] == 1) {
			i = 2;
			while (i < block.length && block[i] == (byte) 0xff) {
				i++;
			}
			if (i >= block.length || block[i] != 0) {
				throw new IscBizException("RSA填充不正确。");
			}
			i++;
		} else {
			// Without that header, only the leading zero bytes are dropped and the rest is kept as
			// message bytes.
			while (i < block.length && block[i] == 0) {
				i++;
			}
		}
		byte[] m = new byte[block.length - i];
		System.arraycopy(block, i, m, 0, m.length);
		return m;
	}
}
