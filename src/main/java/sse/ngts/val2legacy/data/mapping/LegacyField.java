/*
 * Base class for legacy template fields, holding a name, a type code, a source code and a default
 * value, while subclasses supply the field length. FieldMapping switches on the source to find the
 * raw value and on the type to choose a formatter. Status and remark types are distinguished only
 * when reject lists are built, and there they override the source.
 */
package sse.ngts.val2legacy.data.mapping;

public abstract class LegacyField implements IColumn
{
	/**
	 * Type codes; only the string, numerical and binary types have subclasses with formatters.
	 */
	public static final int LEGACY_TYPE_STRING = 1;
	public static final int LEGACY_TYPE_STATUS = 2;
	public static final int LEGACY_TYPE_REMARK = 3;
	public static final int LEGACY_TYPE_NUMERICAL = 4;
	public static final int LEGACY_TYPE_BINARY = 5;
	
	public static final int FROM_VALUES = 1;
	public static final int FROM_DEFAULT = 2;
	public static final int FROM_REQ = 3;
	public static final int FROM_NULL = 4;
	public static final int FROM_TIME = 5;
	public static final int FROM_EXCH_DATE = 6;
	
	/**
	 * Short text codes, one for each integer source constant above.
	 */
	public static final String FROM_VALUES_STR = "V";
	public static final String FROM_DEFAULT_STR = "D";
	public static final String FROM_REQ_STR = "R";
	public static final String FROM_NULL_STR = "N";
	public static final String FROM_TIME_STR = "T";
	public static final String FROM_EXCH_DATE_STR = "ED";

	private String mName = null; // column Name.
	private int mType = -1; // column value Type.
	private String mDefault = null; // default column value.
	private int mFrom = -1; // from where to get the value.
	
	public LegacyField(String name, int type, int from, String def)
	{
		mName = name;
		mType = type;
		mFrom = from;
		mDefault = def;
	}

	public final int getColumnCategory()
	{
		return IColumn.COLUMN_CATEGORY_LEGACY;
	}

	public String getName()
	{
		return mName;
	}

	public int getFieldType()
	{
		return mType;
	}	

	public String getDefault()
	{
		return mDefault;
	}

	public int getFrom()
	{
		return mFrom;
	}

	public abstract int getFieldLength();
}
