/*
 * Named table that maps each key to an inner string-to-string map; getMap returns the live outer
 * map.
 */
package sse.ngts.val2legacy.data.mapping;

import java.util.HashMap;

/**
 * Table mapping a key to a map of string values
 */
public class ToLegacyMapTable {

	private String mName;

	private HashMap<String, HashMap<String, String>> mFieldList;

	public ToLegacyMapTable(String name) {
		mName = name;
		mFieldList = new HashMap<String, HashMap<String, String>>();
	}

	public int getTableType() {
		return ITable.TABLE_TYPE_MAP_TO_LEGACY;
	}

	public String getName() {
		return mName;
	}

	public HashMap<String, HashMap<String, String>> getMap() {
		return mFieldList;
	}

	/**
	 * Adding a key that already exists replaces its whole inner map rather than merging the
	 * entries.
	 */
	public void addField(String key, HashMap<String, String> value) {
		mFieldList.put(key, value);
	}

}
