/*
 * Status-type legacy field; the superclass keeps the name, start position and default, and this
 * class keeps the length passed in.
 */
package sse.ngts.val2legacy.data.mapping;

public class LegacyStatusField extends LegacyField {

	public static final String BACK_END_ERR = "F";
	public static final String FRONT_END_ERR = "E";

	private int length = -1;

	public LegacyStatusField(String name, int length, int from, String def) {
		super(name, LegacyField.LEGACY_TYPE_STATUS, from, def);
		this.length = length;

	}

	public int getFieldLength() {
		return length;
	}
}
