/*
 * Contract for serializable mapping tables, each reporting its name and one of five table-type
 * constants covering the main map, Values, legacy and both mapping directions.
 */
package sse.ngts.val2legacy.data.mapping;

import java.io.Serializable;

public interface ITable extends Serializable
{
	public static final int TABLE_TYPE_MAIN_MAP = 1;
	public static final int TABLE_TYPE_VALUES = 2;
	public static final int TABLE_TYPE_LEGACY = 3;
	public static final int TABLE_TYPE_MAP_TO_VALUES = 4;
	public static final int TABLE_TYPE_MAP_TO_LEGACY = 5;
	
	public abstract int getTableType();
	public abstract String getName();
}
