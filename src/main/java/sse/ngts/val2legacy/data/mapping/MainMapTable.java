/*
 * Holds, under a name, a hash map from funcKey to MainMapElement and a separate ordered list of
 * key field names; both getters return the live collections, not copies.
 */
package sse.ngts.val2legacy.data.mapping;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The table contains the map between funcKey and the corresponding
 * MainMapElement.
 */

public class MainMapTable {
	private String mName;
	private HashMap<String, MainMapElement> mFieldList;
	private ArrayList<String> mKeyFieldList;

	public MainMapTable(String name) {
		mName = name;
		mFieldList = new HashMap<String, MainMapElement>();
		mKeyFieldList = new ArrayList<String>();
	}

	public int getTableType() {
		return ITable.TABLE_TYPE_MAIN_MAP;
	}

	public String getName() {
		return mName;
	}

	public HashMap<String, MainMapElement> getMap() {
		return mFieldList;
	}

	public ArrayList<String> getKeyFieldList() {
		return mKeyFieldList;
	}

	/**
	 * Putting a key that is already present replaces its earlier element.
	 */
	public void addField(String key, MainMapElement value) {
		mFieldList.put(key, value);
	}

	/**
	 * Duplicates are kept, and the list order is the order of the calls.
	 */
	public void addKeyField(String value) {
		mKeyFieldList.add(value);
	}
}
