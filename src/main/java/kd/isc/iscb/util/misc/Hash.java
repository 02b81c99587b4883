package kd.isc.iscb.util.misc;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import kd.isc.iscb.util.dt.i.Hex;
import kd.isc.iscb.util.err.CommonError;

/**
 * 哈希工具：MurmurHash3（32 位与 128 位）和 MD5。
 * <p>
 * 以 Object... 为参数的方法把各参数的字符串形式以换行连接（null 为空串）后计算哈希，
 * 返回字符串的方法名中的数字为结果的字符数（mur32 为 32 位十六进制字符，即完整的 128 位哈希）。
 */
public final class Hash {

	private static final String MD5 = "MD5";

	private static final char[] DIGITAL32 = "0123456789abcdefghijklmnopqrstuv".toCharArray();

	private Hash() {
	}

	/** 32 位 MurmurHash3 */
	public static int mur32(byte[] data) {
		return murmur32(data, 0);
	}

	/** 128 位 MurmurHash3 的十六进制串（32 个字符） */
	public static String mur32(Object... values) {
		return Hex.encode(murmur128(toBytes(values)));
	}

	/** 128 位 MurmurHash3 十六进制串的前 24 个字符 */
	public static String mur24(Object... values) {
		return mur32(values).substring(0, 24);
	}

	/** 128 位 MurmurHash3 十六进制串的前 16 个字符 */
	public static String mur16(Object... values) {
		return mur32(values).substring(0, 16);
	}

	/** 128 位 MurmurHash3 的前 64 位 */
	public static long mur64(byte[] data) {
		return toLong(murmur128(data), 0);
	}

	/** 参数的 64 位哈希 */
	public static long mur(Object... values) {
		return mur64(toBytes(values));
	}

	/** 128 位 MurmurHash3 的 Base64（URL 安全、无填充，22 个字符） */
	public static String mur2base64(Object... values) {
		return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(murmur128(toBytes(values)));
	}

	/** 64 位哈希的 32 进制表示 */
	public static String mur2digital32(Object... values) {
		return longToDigital32(mur(values));
	}

	/** long 按无符号数转为 32 进制串（0-9a-v） */
	public static String longToDigital32(long value) {
		char[] buf = new char[13];
		int pos = buf.length;
		long v = value;
		do {
			buf[--pos] = DIGITAL32[(int) (v & 31)];
			v >>>= 5;
		} while (v != 0);
		return new String(buf, pos, buf.length - pos);
	}

	public static byte[] md5(byte[] data) {
		try {
			return MessageDigest.getInstance(MD5).digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw CommonError.NO_SUCH_HASH_ALGO.create(e, MD5);
		}
	}

	/** 字符串（UTF-8）MD5 的十六进制小写串 */
	public static String md5(String s) {
		return Hex.encode(md5(s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8)));
	}

	/** MD5 的前 64 位 */
	public static long md5i64(byte[] data) {
		return toLong(md5(data), 0);
	}

	private static byte[] toBytes(Object[] values) {
		if (values == null) {
			return new byte[0];
		}
		if (values.length == 1 && values[0] instanceof byte[]) {
			return (byte[]) values[0];
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				sb.append('\n');
			}
			if (values[i] != null) {
				sb.append(values[i]);
			}
		}
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static long toLong(byte[] bs, int offset) {
		long v = 0;
		for (int i = 0; i < 8; i++) {
			v = (v << 8) | (bs[offset + i] & 0xffL);
		}
		return v;
	}

	private static int murmur32(byte[] data, int seed) {
		final int c1 = 0xcc9e2d51;
		final int c2 = 0x1b873593;
		int len = data.length;
		int h = seed;
		int blocks = len / 4;
		for (int i = 0; i < blocks; i++) {
			int j = i * 4;
			int k = (data[j] & 0xff) | ((data[j + 1] & 0xff) << 8) | ((data[j + 2] & 0xff) << 16)
					| ((data[j + 3] & 0xff) << 24);
			k *= c1;
			k = Integer.rotateLeft(k, 15);
			k *= c2;
			h ^= k;
			h = Integer.rotateLeft(h, 13);
			h = h * 5 + 0xe6546b64;
		}
		int tail = blocks * 4;
		int k1 = 0;
		switch (len & 3) {
		case 3:
			k1 ^= (data[tail + 2] & 0xff) << 16;
		case 2:
			k1 ^= (data[tail + 1] & 0xff) << 8;
		case 1:
			k1 ^= data[tail] & 0xff;
			k1 *= c1;
			k1 = Integer.rotateLeft(k1, 15);
			k1 *= c2;
			h ^= k1;
		default:
			break;
		}
		h ^= len;
		h ^= h >>> 16;
		h *= 0x85ebca6b;
		h ^= h >>> 13;
		h *= 0xc2b2ae35;
		h ^= h >>> 16;
		return h;
	}

	private static byte[] murmur128(byte[] data) {
		final long c1 = 0x87c37b91114253d5L;
		final long c2 = 0x4cf5ad432745937fL;
		int len = data.length;
		long h1 = 0;
		long h2 = 0;
		int blocks = len / 16;
		for (int i = 0; i < blocks; i++) {
			long k1 = littleLong(data, i * 16);
			long k2 = littleLong(data, i * 16 + 8);
			k1 *= c1;
			k1 = Long.rotateLeft(k1, 31);
			k1 *= c2;
			h1 ^= k1;
			h1 = Long.rotateLeft(h1, 27);
			h1 += h2;
			h1 = h1 * 5 + 0x52dce729;
			k2 *= c2;
			k2 = Long.rotateLeft(k2, 33);
			k2 *= c1;
			h2 ^= k2;
			h2 = Long.rotateLeft(h2, 31);
			h2 += h1;
			h2 = h2 * 5 + 0x38495ab5;
		}
		int tail = blocks * 16;
		int rest = len & 15;
		long k1 = 0;
		long k2 = 0;
		for (int i = rest - 1; i >= 8; i--) {
			k2 ^= (data[tail + i] & 0xffL) << ((i - 8) * 8);
		}
		if (rest > 8) {
			k2 *= c2;
			k2 = Long.rotateLeft(k2, 33);
			k2 *= c1;
			h2 ^= k2;
		}
		for (int i = Math.min(rest, 8) - 1; i >= 0; i--) {
			k1 ^= (data[tail + i] & 0xffL) << (i * 8);
		}
		if (rest > 0) {
			k1 *= c1;
			k1 = Long.rotateLeft(k1, 31);
			k1 *= c2;
			h1 ^= k1;
		}
		h1 ^= len;
		h2 ^= len;
		h1 += h2;
		h2 += h1;
		h1 = fmix64(h1);
		h2 = fmix64(h2);
		h1 += h2;
		h2 += h1;
		byte[] out = new byte[16];
		for (int i = 0; i < 8; i++) {
			out[i] = (byte) (h1 >>> (56 - i * 8));
			out[8 + i] = (byte) (h2 >>> (56 - i * 8));
		}
		return out;
	}

	private static long littleLong(byte[] data, int offset) {
		long v = 0;
		for (int i = 7; i >= 0; i--) {
			v = (v << 8) | (data[offset + i] & 0xffL);
		}
		return v;
	}

	private static long fmix64(long k) {
		k ^= k >>> 33;
		k *= 0xff51afd7ed558ccdL;
		k ^= k >>> 33;
		k *= 0xc4ceb9fe1a85ec53L;
		k ^= k >>> 33;
		return k;
	}
}
