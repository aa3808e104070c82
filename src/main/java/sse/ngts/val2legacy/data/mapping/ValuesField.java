/*
 * Abstract base for values-record fields: it holds a name and a type code (one of the three
 * FIELD_TYPE constants), reports every instance under the values-field column category, and leaves
 * the byte width to subclasses.
 */
package sse.ngts.val2legacy.data.mapping;

public abstract class ValuesField implements IColumn {
	public static final int FIELD_TYPE_STRING = 1;
	public static final int FIELD_TYPE_NUMERIC = 2;
	public static final int FIELD_TYPE_BINARY = 3;

	private String mName;
	private int mType;

	public ValuesField(String name, int type) {
		mName = name;
		mType = type;
	}

	@Override
	public final int getColumnCategory() {
		return COLUMN_CATEGORY_VALUES_FIELD;
	}

	@Override
	public String getName() {
		return mName;
	}

	public int getFieldType() {
		return mType;
	}

	public abstract int getFieldLength();
}
