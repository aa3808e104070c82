package sse.ngts.val2legacy.data.mapping;

import java.util.Arrays;

/**
 * Fixed-width text field of cnt bytes, left-aligned and padded with spaces.
 */
public class ValuesStringField extends ValuesField {

	private int length = -1;

	public ValuesStringField(String name, int cnt) {
		super(name, FIELD_TYPE_STRING);
		length = cnt;
	}

	/**
	 * Always exactly length bytes in the platform default charset: null gives all spaces, a short
	 * value is padded with spaces on the right and a long one keeps its first length bytes, e.g.
	 * "AB" in 4 gives "AB  " and "ABCDEF" gives "ABCD".
	 */
	public String getFieldString(String piece) {
		byte[] b = new byte[length];
		Arrays.fill(b, (byte) ' ');
		if (piece != null) {
			byte[] src = piece.getBytes();
			System.arraycopy(src, 0, b, 0, Math.min(src.length, length));
		}
		return new String(b);
	}

	@Override
	public int getFieldLength() {
		return length;
	}
}
