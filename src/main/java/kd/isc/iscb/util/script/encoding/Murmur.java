/*
 * Computes non-cryptographic hashes of byte data: calc32 hashes UTF-8 text into an 8-digit hex
 * string through hash32, and calc gives a 64-bit value. Both read bytes little-endian in
 * fixed-size blocks, mix any tail shorter than a block separately, then scramble the whole state.
 */
package kd.isc.iscb.util.script.encoding;

import java.nio.charset.StandardCharsets;

/**
 * MurmurHash：calc32 为 MurmurHash3 x86_32（种子 0），calc 为 MurmurHash64A（种子 0）。
 */
public final class Murmur {
	private Murmur() {
	}

	/**
	 * 文本（UTF-8）的 32 位哈希，8 位小写十六进制串
	 */
	public static String calc32(CharSequence s) {
		int h = hash32(s.toString().getBytes(StandardCharsets.UTF_8), 0);
		String hex = Integer.toHexString(h);
		// Integer.toHexString drops leading zeros, so a hash of 0x00ab12cd prints as "ab12cd" and
		// is padded back to "00ab12cd".
		while (hex.length() < 8) {
			hex = "0" + hex;
		}
		return hex;
	}

	public static int hash32(byte[] data, int seed) {
		final int c1 = 0xcc9e2d51;
		final int c2 = 0x1b873593;
		int h = seed;
		// The length is rounded down to a multiple of 4. For 7 bytes, n is 4, giving one full
		// block with 3 tail bytes left over.
		int n = data.length & ~3;
		for (int i = 0; i < n; i += 4) {
			// The top byte needs no mask, because shifting by 24 discards the sign-extended bits.
			int k = (data[i] & 0xff) | ((data[i + 1] & 0xff) << 8) | ((data[i + 2] & 0xff) << 16) | (data[i + 3] << 24);
			k *= c1;
			k = Integer.rotateLeft(k, 15);
			k *= c2;
			h ^= k;
			h = Integer.rotateLeft(h, 13);
			h = h * 5 + 0xe6546b64;
		}
		int k = 0;
		// The cases fall through so that a 3-byte tail combines all three bytes. The tail is mixed
		// into h without the rotate-and-multiply step used for full blocks.
		switch (data.length & 3) {
		case 3:
			k = (data[n + 2] & 0xff) << 16;
			// fall through
		case 2:
			k |= (data[n + 1] & 0xff) << 8;
			// fall through
		case 1:
			k |= data[n] & 0xff;
			k *= c1;
			k = Integer.rotateLeft(k, 15);
			k *= c2;
			h ^= k;
			break;
		default:
			break;
		}
		// Mixing in the length makes inputs that differ only by trailing zero bytes hash
		// differently; for example, an empty array and a single zero byte.
		h ^= data.length;
		// Final mix: xor-shifts and multiplications spread each bit across the whole word.
		h ^= h >>> 16;
		h *= 0x85ebca6b;
		h ^= h >>> 13;
		h *= 0xc2b2ae35;
		h ^= h >>> 16;
		return h;
	}

	/**
	 * 64 位哈希
	 */
	public static long calc(byte[] data) {
		final long m = 0xc6a4a7935bd1e995L;
		final int r = 47;
		// The starting state is the length times m, so the length enters from the start.
		long h = (data.length * m);
		// Uses 8-byte blocks. For 10 bytes, n is 1 and rest below is 2.
		int n = data.length / 8;
		for (int i = 0; i < n; i++) {
			int o = i * 8;
			long k = (data[o] & 0xffL) | ((data[o + 1] & 0xffL) << 8) | ((data[o + 2] & 0xffL) << 16)
					| ((data[o + 3] & 0xffL) << 24) | ((data[o + 4] & 0xffL) << 32) | ((data[o + 5] & 0xffL) << 40)
					| ((data[o + 6] & 0xffL) << 48) | ((data[o + 7] & 0xffL) << 56);
			k *= m;
			k ^= k >>> r;
			k *= m;
			h ^= k;
			h *= m;
		}
		int rest = data.length & 7;
		int o = n * 8;
		if (rest > 0) {
			// Tail bytes are xored in at their little-endian position (byte i shifted by 8*i),
			// followed by one multiply. With no tail, this step is skipped.
			for (int i = rest - 1; i >= 0; i--) {
				h ^= (data[o + i] & 0xffL) << (8 * i);
			}
			h *= m;
		}
		h ^= h >>> r;
		h *= m;
		h ^= h >>> r;
		return h;
	}
}
