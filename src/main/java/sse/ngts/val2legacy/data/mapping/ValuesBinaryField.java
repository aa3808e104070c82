/*
 * Converts between decimal text and fixed-width two's-complement integers of 1, 2, 4 or 8 bytes,
 * in either byte order, for one field of a values record. getFieldArray encodes a string into a
 * new array of exactly length bytes. getValue decodes length bytes at an offset in a record back
 * to decimal text. Byte order matters only for widths above 1.
 */
package sse.ngts.val2legacy.data.mapping;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ValuesBinaryField extends ValuesField {

	/**
	 * Starts at -1, but the constructor always overwrites it with the configured width, which is
	 * also the field's size in the record.
	 */
	private int length = -1;
	private boolean isBigEndian = true; // tcp/ip is BigEndian

	public ValuesBinaryField(String name, final int length,
			final boolean isBigEndian) {
		super(name, FIELD_TYPE_BINARY);
		this.length = length;
		this.isBigEndian = isBigEndian;
	}

	/**
	 * A null or empty value, or a width other than 1, 2, 4 or 8, gives an all-zero array of the
	 * field width. Text that is not a number throws NumberFormatException. Example: width 2, "258"
	 * gives {0x01, 0x02} big-endian and {0x02, 0x01} little-endian.
	 */
	public byte[] getFieldArray(final String value) {
		if (value == null || value.equals("")) {
			return new byte[length];
		}

		if (length == 1) { // byte
			// Byte.parseByte accepts only -128..127, so "200" throws rather than wrapping.
			final byte b[] = { Byte.parseByte(value) };
			return b;
		} else if (length == 2) { // short
			// The value is parsed as an int and then narrowed, so "65535" is stored as the bytes
			// of -1 instead of failing.
			final short val = (short) Integer.parseInt(value);
			final ByteBuffer buf = ByteBuffer.allocate(length);
			if (isBigEndian) {
				buf.order(ByteOrder.BIG_ENDIAN);
			} else {
				buf.order(ByteOrder.LITTLE_ENDIAN);
			}
			buf.putShort(val);
			// Rewinds after the put so that get copies the bytes from the start of the buffer.
			buf.position(0);
			final byte b[] = new byte[length];
			buf.get(b);
			return b;
		} else if (length == 4) { // int
			// The value is parsed as a long and then narrowed, so "4294967295" is stored as the
			// bytes of -1.
			final int val = (int) Long.parseLong(value);
			final ByteBuffer buf = ByteBuffer.allocate(length);
			if (isBigEndian) {
				buf.order(ByteOrder.BIG_ENDIAN);
			} else {
				buf.order(ByteOrder.LITTLE_ENDIAN);
			}
			buf.putInt(val);
			buf.position(0);
			final byte b[] = new byte[length];
			buf.get(b);
			return b;
		} else if (length == 8) { // long
			final long val = Long.parseLong(value);
			final ByteBuffer buf = ByteBuffer.allocate(length);
			if (isBigEndian) {
				buf.order(ByteOrder.BIG_ENDIAN);
			} else {
				buf.order(ByteOrder.LITTLE_ENDIAN);
			}
			buf.putLong(val);
			buf.position(0);
			final byte b[] = new byte[length];
			buf.get(b);
			return b;
		}

		return new byte[length];
	}

	/**
	 * Returns null for a null or empty array, or for an unsupported width. Bytes are read as
	 * signed, so a single 0xFF gives "-1". It throws if fewer than length bytes follow offset.
	 */
	public String getValue(final byte[] val, final int offset) {
		if (val == null || val.length == 0) {
			return null;
		}

		if (length == 1) {
			return val[offset] + "";
		} else {
			final ByteBuffer buf = ByteBuffer.allocate(length);
			// Copies the field's bytes first and then rewinds. The order set afterwards governs
			// getShort, getInt and getLong.
			buf.put(val, offset, length);
			buf.position(0);
			if (isBigEndian) {
				buf.order(ByteOrder.BIG_ENDIAN);
			} else {
				buf.order(ByteOrder.LITTLE_ENDIAN);
			}

			if (length == 2) {
				return buf.getShort() + "";
			} else if (length == 4) {
				return buf.getInt() + "";
			} else if (length == 8) {
				return buf.getLong() + "";
			}
		}
		return null;
	}

	@Override
	public int getFieldLength() {
		return length;
	}
}
