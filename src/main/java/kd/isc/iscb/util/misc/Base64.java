package kd.isc.iscb.util.misc;

/**
 * Base64 编码（标准字母表，带填充）
 */
public final class Base64 {

	private Base64() {
	}

	public static byte[] encode(byte[] data) {
		return java.util.Base64.getEncoder().encode(data);
	}
}
