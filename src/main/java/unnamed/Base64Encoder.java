package unnamed;

/**
 * Standard Base64 (RFC 4648) with padding, for the phone, which has none.
 */
public class Base64Encoder {
	private static final char[] ALPHABET =
		"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

	/**
	 * @param data the bytes to encode; a length that is a multiple of 3 gives no padding,
	 * so such chunks join into one Base64 text
	 * @return the Base64 text
	 */
	public static String encode(byte[] data) {
		StringBuffer out = new StringBuffer(((data.length + 2) / 3) * 4);
		for (int i = 0; i < data.length; i += 3) {
			int n = (data[i] & 0xff) << 16;
			if (i + 1 < data.length) n |= (data[i + 1] & 0xff) << 8;
			if (i + 2 < data.length) n |= data[i + 2] & 0xff;
			out.append(ALPHABET[(n >> 18) & 63]);
			out.append(ALPHABET[(n >> 12) & 63]);
			out.append(i + 1 < data.length ? ALPHABET[(n >> 6) & 63] : '=');
			out.append(i + 2 < data.length ? ALPHABET[n & 63] : '=');
		}
		return out.toString();
	}
}
