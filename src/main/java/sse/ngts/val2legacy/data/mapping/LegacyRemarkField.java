/*
 * Remark-type legacy field; the superclass keeps the name, start position and default, and this
 * class keeps the length.
 */
package sse.ngts.val2legacy.data.mapping;

public class LegacyRemarkField extends LegacyField {
	private int length = -1;

	public LegacyRemarkField(String name, int length, int from, String def) {
		// The length is stored only here.
		super(name, LegacyField.LEGACY_TYPE_REMARK, from, def);
		this.length = length;

	}

	public int getFieldLength() {
		return length;
	}
}
