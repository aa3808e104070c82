package sse.ngts.val2legacy.data.mapping;

public class LegacyRemarkField extends LegacyField {
	private int length = -1;

	public LegacyRemarkField(String name, int length, int from, String def) {
		// Passes the fixed 3 to LegacyField; the length is stored only here.
		super(name, 3, from, def);
		this.length = length;

	}

	public int getFieldLength() {
		return length;
	}
}
