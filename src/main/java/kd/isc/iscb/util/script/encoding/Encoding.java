/*
 * Byte-to-byte encodings selected by constant: BASE64 uses the JDK codecs, and HEX goes through
 * Hex and US-ASCII text.
 */
package kd.isc.iscb.util.script.encoding;

import java.util.Base64;

/**
 * 二进制编码。
 */
public enum Encoding {
	BASE64 {
		@Override
		public byte[] encode(byte[] bytes) {
			return Base64.getEncoder().encode(bytes);
		}

		@Override
		public byte[] decode(byte[] bytes) {
			// The MIME decoder skips line breaks and other characters outside the Base64 alphabet,
			// so wrapped input also decodes.
			return Base64.getMimeDecoder().decode(bytes);
		}
	},
	HEX {
		@Override
		public byte[] encode(byte[] bytes) {
			// Produces two lowercase hex digits per input byte; for example, the single byte 0x0A
			// becomes the bytes of "0a".
			return Hex.encode(bytes).getBytes(java.nio.charset.StandardCharsets.US_ASCII);
		}

		@Override
		public byte[] decode(byte[] bytes) {
			return Hex.decode(new String(bytes, java.nio.charset.StandardCharsets.US_ASCII));
		}
	};

	public abstract byte[] encode(byte[] bytes);

	public abstract byte[] decode(byte[] bytes);
}
