/*
 * Common contract for mapping columns, each reporting its name and a category constant.
 */
package sse.ngts.val2legacy.data.mapping;

public interface IColumn
{
	public static final int COLUMN_CATEGORY_VALUES_FIELD = 1;
	public static final int COLUMN_CATEGORY_PARTY = 2;
	public static final int COLUMN_CATEGORY_LEGACY = 3;
	
	public abstract int getColumnCategory();
	public abstract String getName();
}
